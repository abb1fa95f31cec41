package com.mirarix.zbaboIM.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled down by a power of two, so the result is no smaller than the
 * requested size in both directions.
 */
public class BitmapLoader {

	public static Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
		if (path == null)
			return null;
		try {
			// First pass reads only the size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;

			int sample_size = 1;
			if (reqWidth > 0 && reqHeight > 0) {
				int half_width = options.outWidth / 2;
				int half_height = options.outHeight / 2;
				while ((half_width / sample_size) >= reqWidth && (half_height / sample_size) >= reqHeight)
					sample_size *= 2;
			}

			options.inJustDecodeBounds = false;
			options.inSampleSize = sample_size;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
