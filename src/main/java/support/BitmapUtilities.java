package support;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtilities {
	private static final String IMAGE_DIR = "Zbabo/Attachments";
	private static final String IMAGE_PREFIX = "zbabo_";
	private static final String JPG_SUFFIX = ".jpg";
	private static final int JPG_QUALITY = 90;

	/**
	 * Scales to exactly width x height. A null bitmap or a size that is not positive gives the
	 * bitmap back unchanged.
	 */
	public static Bitmap getResizeBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0)
			return bitmap;
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Writes the bitmap as a JPEG under external storage and returns its path relative to
	 * Environment.getExternalStorageDirectory(). The name is returned even when writing failed, so
	 * the caller then finds no file there.
	 */
	public static String savingImage(Bitmap bitmap, Context context) {
		String img_name = IMAGE_DIR + "/" + IMAGE_PREFIX + System.currentTimeMillis() + JPG_SUFFIX;
		File file = new File(Environment.getExternalStorageDirectory(), img_name);
		if (bitmap == null)
			return img_name;
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return img_name;
	}
}
