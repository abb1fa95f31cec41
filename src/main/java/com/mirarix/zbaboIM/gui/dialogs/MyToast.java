package com.mirarix.zbaboIM.gui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast with an icon beside the text.
 */
public class MyToast {
	private static final String LOG_CAT_TAG = "Zbabo";
	private static final int PADDING_DP = 12;
	private static final int ICON_DP = 32;

	/**
	 * Never throws: a context that cannot show a toast (an Activity that was never started, or a
	 * thread without a Looper) only logs.
	 */
	public static void show(Context ctx, int icon_res_id, String text, int duration) {
		try {
			float density = ctx.getResources().getDisplayMetrics().density;
			int padding = (int) (PADDING_DP * density);
			int icon_size = (int) (ICON_DP * density);

			LinearLayout layout = new LinearLayout(ctx);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, padding, padding, padding);
			layout.setBackgroundColor(Color.argb(230, 51, 51, 51));

			ImageView icon = new ImageView(ctx);
			icon.setImageResource(icon_res_id);
			LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(icon_size, icon_size);
			icon_params.rightMargin = padding;
			layout.addView(icon, icon_params);

			TextView message = new TextView(ctx);
			message.setTextColor(Color.WHITE);
			message.setText(text);
			layout.addView(message);

			Toast toast = new Toast(ctx);
			// Anything but LENGTH_LONG (1) is shown short.
			toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		} catch (Exception e) {
			Log.e(LOG_CAT_TAG, "MyToast-show-" + e.toString());
		}
	}
}
