#!/bin/bash
# Unpacks the aar dependencies (classes.jar into target/classes, res/ beside it) and runs aapt:
# R for the app and every library package, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
RES_ARGS=()
PACKAGES=()
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "target/aar/$name"
  if [ -f "target/aar/$name/classes.jar" ]; then
    unzip -q -o "target/aar/$name/classes.jar" -d target/classes -x 'META-INF/*'
  fi
  # aapt knows ids declared as <item type="id">, not the <id> tag newer libraries use
  if [ -f "target/aar/$name/res/values/values.xml" ]; then
    sed -i 's/<id name=/<item type="id" name=/g' "target/aar/$name/res/values/values.xml"
  fi
  if [ -d "target/aar/$name/res" ] && [ -n "$(ls -A "target/aar/$name/res")" ]; then
    RES_ARGS+=(-S "target/aar/$name/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "target/aar/$name/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$EXTRA"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
