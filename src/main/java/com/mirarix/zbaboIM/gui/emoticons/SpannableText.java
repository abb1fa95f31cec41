package com.mirarix.zbaboIM.gui.emoticons;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.mirarix.zbaboIM.R;

/**
 * Draws emoticon codes as pictures. The codes stay in the text, since they are what is sent; only
 * their display changes.
 */
public class SpannableText {

	/**
	 * Codes and pictures by grid position, in the order EmoticonsItemClick maps positions to codes.
	 */
	static final String[] CODES = {
		":kiss:", ":cry:", ":smile:", ":sad:", ":wink_happy:",
		":angry:", ":annoyed:", ":angel:", ":devilish:", ":shocked:",
		":hiding:", ":silly:", ":onebrow:", ":santa:", ":pirate:",
		":cool:", ":what:", ":supersmile:", ":laugh:", ":ninja:"
	};
	static final int[] DRAWABLES = {
		R.drawable.emo_kiss, R.drawable.emo_cry, R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink_happy,
		R.drawable.emo_angry, R.drawable.emo_annoyed, R.drawable.emo_angel, R.drawable.emo_devilish, R.drawable.emo_shocked,
		R.drawable.emo_hiding, R.drawable.emo_silly, R.drawable.emo_onebrow, R.drawable.emo_santa, R.drawable.emo_pirate,
		R.drawable.emo_cool, R.drawable.emo_what, R.drawable.emo_supersmile, R.drawable.emo_laugh, R.drawable.emo_ninja
	};

	/**
	 * Copies the text with its spans and puts an ImageSpan over every code. Null gives an empty
	 * Spannable.
	 */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		String plain = builder.toString();
		int i = 0;
		// One pass from the left, so spans never overlap.
		while (i < plain.length()) {
			int matched = -1;
			for (int code = 0; code < CODES.length; code++) {
				if (plain.startsWith(CODES[code], i)) {
					matched = code;
					break;
				}
			}
			if (matched == -1) {
				i++;
				continue;
			}
			int end = i + CODES[matched].length();
			builder.setSpan(new ImageSpan(context, DRAWABLES[matched], ImageSpan.ALIGN_BOTTOM),
					i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			i = end;
		}
		return builder;
	}
}
