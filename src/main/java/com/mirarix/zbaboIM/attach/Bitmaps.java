/*
 * Helpers that decode image bytes into bitmaps and put them, or fixed background resources, onto
 * ImageViews.
 */
package com.mirarix.zbaboIM.attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.mirarix.zbaboIM.R;

public class Bitmaps {

	/**
	 * Leaves the view's current image in place when the bytes are null or can't be decoded.
	 */
	public static void setImage(ImageView image_view, byte[] img) {
		if (img!=null) {
			Bitmap bitmap = Bitmaps.getBitmap(img);
			if (bitmap!=null) image_view.setImageBitmap(bitmap);
		}
	}

	public static void setTransparentBackground(ImageView image_view) {
		image_view.setBackgroundResource(R.color.transparent);		
	}
	
	public static void setButtonPressBackground(ImageView image_view) {
		image_view.setBackgroundResource(R.drawable.button_press);		
	}
	
	public static Bitmap getBitmap(byte[] bitmap) {
		if (bitmap == null) return null;
		// decodeByteArray returns null for bytes it can't decode.
		return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
	}
}
