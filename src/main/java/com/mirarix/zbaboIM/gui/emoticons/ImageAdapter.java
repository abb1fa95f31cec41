/*
 * Feeds the emoticon grid from SpannableText.DRAWABLES alone: the count, the item and the picture
 * at each position all index that one array. The item id is the position itself, so a clicked
 * position can be used directly as an index into SpannableText's arrays.
 */
package com.mirarix.zbaboIM.gui.emoticons;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * The emoticon grid: one picture per code, in SpannableText's order.
 */
public class ImageAdapter extends BaseAdapter {
	private static final int CELL_DP = 40;
	private static final int PADDING_DP = 4;

	private Context context;

	public ImageAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return SpannableText.DRAWABLES.length;
	}

	@Override
	public Object getItem(int position) {
		return SpannableText.DRAWABLES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		// A recycled cell keeps its size and padding, and only its picture is replaced. A new cell
		// is sized from the screen density: at density 1.5, 40 dp gives a 60 px square with 6 px
		// padding.
		if (convertView instanceof ImageView) {
			image = (ImageView) convertView;
		} else {
			float density = context.getResources().getDisplayMetrics().density;
			int cell = (int) (CELL_DP * density);
			int padding = (int) (PADDING_DP * density);
			image = new ImageView(context);
			image.setLayoutParams(new AbsListView.LayoutParams(cell, cell));
			image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			image.setPadding(padding, padding, padding, padding);
		}
		image.setImageResource(SpannableText.DRAWABLES[position]);
		return image;
	}
}
