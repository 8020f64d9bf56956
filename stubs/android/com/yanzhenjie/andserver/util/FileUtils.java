// Stand-in for AndServer 1.1's class com.yanzhenjie.andserver.util.FileUtils, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.util;

import android.webkit.MimeTypeMap;

import java.net.URLConnection;
import java.util.Locale;

public class FileUtils {
    /** 按扩展名给出 MIME 类型，认不出时为 application/octet-stream */
    public static String getMimeType(String path) {
        String mime = null;
        int dot = path.lastIndexOf('.');
        if (dot >= 0 && dot > path.lastIndexOf('/')) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US));
        }
        if (mime == null) mime = URLConnection.guessContentTypeFromName(path);
        return mime == null ? "application/octet-stream" : mime;
    }
}
