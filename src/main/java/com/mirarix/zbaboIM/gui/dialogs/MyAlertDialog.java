/*
 * Builds and shows alert dialogs for a given Context. The titled createBasicAlertDialog returns a
 * themed builder with a custom title view and a Cancel button that only closes the dialog;
 * showDialogOptionsOk adds an OK button to it and shows it. inputBox builds a plain dialog with a
 * prefilled text field and passes the typed text to the caller's listener on OK.
 */
package com.mirarix.zbaboIM.gui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.settings.ProfileSettingsActivity;

public class MyAlertDialog {
 
    private Context ctx;
    
    public MyAlertDialog(Context ctx) {
    	this.ctx = ctx;
    }
    
    public AlertDialog.Builder createBasicAlertDialog(String dialog_title){
    	
    	// Wrapping the context applies the alert_dialog_custom style to the dialog built from it.
    	ContextThemeWrapper ctw = new ContextThemeWrapper(this.ctx, R.style.alert_dialog_custom);
		AlertDialog.Builder ab = new AlertDialog.Builder(ctw);
		
		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The title_back layout is reused as the dialog title; its back button is hidden so only
		// the title text shows.
		View view = mInflater.inflate(R.layout.title_back, null);
		ImageButton back_btn = (ImageButton)view.findViewById(R.id.back_btn);
		back_btn.setVisibility(View.GONE);
		
		ImageView img = (ImageView)view.findViewById(R.id.img);
		TextView title = (TextView)view.findViewById(R.id.title_back);
		title.setText(dialog_title);

		ab.setCustomTitle(view);
		
		// Set a Negative Button for the dialog
		ab.setNegativeButton(ctx.getText(R.string.cancel_btn), new DialogInterface.OnClickListener() {
			// An empty listener still gives the dialog a Cancel button; clicking any dialog button
			// dismisses the dialog.
			public void onClick(DialogInterface dialog, int whichButton) {
				// DO NOTHING
			}
		});
		
		return ab;
    }
    
    @SuppressLint("NewApi")
	public AlertDialog.Builder createBasicAlertDialog(){
    	
    	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
    	
    	// The two-argument Builder constructor exists from API 11 (Honeycomb), hence the version
    	// check and the NewApi suppression; older devices get the default theme.
    	if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB){
    		builder = new AlertDialog.Builder(this.ctx, AlertDialog.THEME_HOLO_LIGHT);
        } else {
        	builder = new AlertDialog.Builder(this.ctx);
        }
    	
    	return builder;
    }
    
    public void showDialogOptionsOk(int dialog_id, String dialog_title, DialogInterface.OnClickListener ok_listener) {
    	AlertDialog.Builder ab = createBasicAlertDialog(dialog_title);
    	
    	ab.setPositiveButton(ctx.getString(R.string.ok_btn), ok_listener);
    	
    	ab.show();
	}
    
    public void inputBox(String title, String message, String default_str, final ProfileSettingsActivity.InputOkListener ok_listener) {
    	AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

    	alert.setTitle(title);
    	alert.setMessage(message);
    	
    	// Set an EditText view to get user input 
    	final EditText input_txt = new EditText(ctx);
    	input_txt.setText(default_str);
    	
    	alert.setView(input_txt);

    	// The EditText is read when OK is pressed, so the caller gets the edited text rather than
    	// default_str; Cancel ends without calling ok_listener.
    	alert.setPositiveButton(ctx.getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
	    	  // call caller ok_btn OnClickListener
    		  ok_listener.onClick(input_txt.getText().toString());
    	  }
    	});

    	alert.setNegativeButton(ctx.getString(R.string.cancel_btn),
    	  new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int whichButton) {
    	      // Canceled.
    	    }
    	  });

    	alert.show();
    }
}
