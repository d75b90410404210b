/*
 * Maps the extension at the end of a URL to its MIME type, giving null when Android knows none.
 */
package h5.by.com.h5android;

import android.webkit.MimeTypeMap;

public class MimeTypeMapUtils {

    // 根据链接的文件后缀取得 MIME 类型
    public static String getMimeTypeFromUrl(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
