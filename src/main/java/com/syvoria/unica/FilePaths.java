package com.syvoria.unica;

import java.io.File;

/** Where the app keeps its own files for each device; MainActivity sets the root folder. */
public class FilePaths {
    /** The kinds of per-device files. */
    public enum FileKind { DHAppLogo }

    static File root = new File(".");

    /** The path of the file of the given kind for device deviceId, in the app's own folder. */
    public static String getFilePath(FileKind kind, String deviceId) {
        // DHAppLogo with deviceId 42 gives root/DHAppLogo_42; a null id gives "DHAppLogo_null".
        return new File(root, kind.name() + "_" + deviceId).getAbsolutePath();
    }
}
