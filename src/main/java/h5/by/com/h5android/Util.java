/*
 * Turns a bitmap into PNG bytes at full quality. With needRecycle true the bitmap is recycled
 * after compressing, so the caller must not use it afterwards.
 */
package h5.by.com.h5android;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    // 把图片压缩成字节数组，needRecycle 为 true 时回收图片
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
