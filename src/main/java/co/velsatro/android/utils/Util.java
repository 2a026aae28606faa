/*
 * Encodes a bitmap as in-memory PNG bytes, optionally recycling it once the bytes are written.
 */
package co.velsatro.android.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for the share messages.
 */
public class Util {

	/**
	 * PNG bytes of the bitmap. With needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect on the output.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		// The bytes are already in the stream, so they stay valid after the bitmap is recycled.
		return output.toByteArray();
	}
}
