// Stand-in for the camera vendor's device-add module (not served by any registry): the one member
// the app calls, resolving a picked image to a file path.
package com.mm.android.deviceaddmodule.p_inputsn.scanresult;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageUtil {
    /** The file path of an image picked through a file: or content: URI (null when none is known). */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        }
        return null;
    }
}
