/*
 * Click listener for an emoticon grid: it maps the tapped position to a text code and appends that
 * code, as converted by SpannableText.getSmiledText, to the end of the message field.
 */
package com.mirarix.zbaboIM.gui.emoticons;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

public class EmoticonsItemClick implements AdapterView.OnItemClickListener {

	Context context;
	EditText line_text;
	
	public EmoticonsItemClick(Context context, EditText line_text) {
		this.context = context;
		this.line_text = line_text;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		CharSequence seq = null;
		
		// Positions are zero-based, so position 0 gives :kiss: and 19 gives :ninja:; any position
		// from 20 up leaves seq null and nothing is appended.
		switch(position+1) {
			case 1: seq = ":kiss:";
					break;
			case 2: seq = ":cry:";
					break;
			case 3: seq = ":smile:";
					break;
			case 4: seq = ":sad:";
					break;
			case 5: seq = ":wink_happy:";
					break;
			case 6: seq = ":angry:";
					break;
			case 7: seq = ":annoyed:";
					break;
			case 8: seq = ":angel:";
					break;
			case 9: seq = ":devilish:";
					break;
			case 10: seq = ":shocked:";
					break;
			case 11: seq = ":hiding:";
					break;
			case 12: seq = ":silly:";
					break;
			case 13: seq = ":onebrow:";
					break;
			case 14: seq = ":santa:";
					break;
			case 15: seq = ":pirate:";
					break;
			case 16: seq = ":cool:";
					break;
			case 17: seq = ":what:";
					break;
			case 18: seq = ":supersmile:";
					break;
			case 19: seq = ":laugh:";
					break;
			case 20: seq = ":ninja:";
					break;
		}
		
		if(seq != null) {
			Spannable smiled_line = SpannableText.getSmiledText(context, seq);
			// append always adds at the end of the text, not at the cursor.
			line_text.append(smiled_line);
		}
	}

}
