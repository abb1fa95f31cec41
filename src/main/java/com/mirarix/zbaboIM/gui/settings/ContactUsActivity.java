/*
 * Lets the user type a problem report and send it with the Done button in the custom title.
 * onClick rejects empty or whitespace-only text with a message. Otherwise it passes the text to
 * UserManager.sendComplaint, shows a thank-you message and closes the screen.
 */
package com.mirarix.zbaboIM.gui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.users.UserManager;

public class ContactUsActivity extends Activity implements OnClickListener
{
	private UserManager UM;
	private TextView name_text;
	private Button any_btn;
	private EditText problem_txt;
	
	private void createManagers()
	{
		UM = new UserManager(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The title feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_contact_us);
        Window window = getWindow();
    	window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE,  R.layout.title_btn_txt_back); 
    	
    	// The Done button and the title text belong to the custom title layout, so they are found
    	// through the window.
    	any_btn = (Button)window.findViewById(R.id.any_btn);
        any_btn.setText(R.string.done_btn, TextView.BufferType.NORMAL);
		any_btn.setOnClickListener(this);
    	
		name_text = (TextView)window.findViewById(R.id.title_btn_back_name);
    	name_text.setText(getString(R.string.title_contact_us));
    	
    	problem_txt = (EditText)findViewById(R.id.problem_txt);
    	
    	// UM has to exist before the first Done click, which uses it to send the report.
    	createManagers();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.any_btn:
			{
				Editable edit_text = problem_txt.getText();
				// A null Editable makes the click do nothing.
				if(edit_text != null)
				{
					String complaint = edit_text.toString();
					// Trimming means input such as "   " counts as empty, so it shows the prompt
					// and the screen stays open.
					if((complaint == null) || (complaint.trim().length() <= 0))
						MyToast.show(this, R.drawable.main_logo, getString(R.string.notify_complaint_input), Toast.LENGTH_SHORT);
					else
					{
						UM.sendComplaint(complaint);
						MyToast.show(this, R.drawable.main_logo, getString(R.string.notify_complaint_thanks), Toast.LENGTH_SHORT);
						finish();
					}
				}
				break;
			}
		}
		
	}
}
