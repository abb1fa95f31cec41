/*
 * Lets the user tick contacts to add, up to a given number of free places, and returns the ticked
 * ones to the starting activity. The intent must carry a user list under USER_ARR and a place
 * count under PEOPLE_LEFT. Each non-null user becomes an unticked Participant shown through
 * ParticipantsAdapter, which writes ticks back into the same participants list. The Done button
 * reads that list and either reports too many choices or finishes with the chosen users.
 */
package com.mirarix.zbaboIM.gui.select;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.dialogs.MyToast;
import com.mirarix.zbaboIM.users.User;

import java.util.ArrayList;
import java.util.Locale;

public class SelectUsers extends Activity implements View.OnClickListener {
	public static final String USER_ARR = "USER_ARR";
	public static final String PEOPLE_LEFT = "PEOPLE_LEFT";
	private static final String LOG_CAT_TAG = "Zbabo";
	private Locale locale = Locale.ENGLISH;
	private ArrayList<Participant> participants = new ArrayList<Participant>();
	/**
	 * -1 means no count was given.
	 */
	private int people_left = -1;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
		// initTitle runs first because requestWindowFeature must be called before setContentView,
		// which it calls.
		initTitle();
		analyzeIntentParams();
		initListView();
    }
	
	private void initTitle() {
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_users);
		Window window = getWindow();
		window.setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_btn_txt_back);
		 
		ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	// No result is set, so the caller receives RESULT_CANCELED.
		    	finish();
		    }
		});

		TextView name_text = (TextView) window.findViewById(R.id.title_btn_back_name);
		name_text.setText(getString(R.string.title_select_users));	

		Button any_btn = (Button) window.findViewById(R.id.any_btn);
		any_btn.setText(R.string.done_btn, TextView.BufferType.NORMAL);
		any_btn.setOnClickListener(this);
	}

	private void analyzeIntentParams() {
		Intent intent = getIntent();
		ArrayList<User> users = intent.getParcelableArrayListExtra(USER_ARR);
		if (users == null) {
			// finish does not stop onCreate, so initListView still runs, with an empty
			// participants list.
			finish();
			return;
		}
		for (User user : users) {
            if (user != null) {
                this.participants.add(new Participant(user, false));
            }
        }

		// A missing count reads as -1 and closes the activity, as a missing list does.
		this.people_left = intent.getIntExtra(PEOPLE_LEFT, -1);
		if (this.people_left == -1) {
			finish();
		}
	}

	private void initListView() {
		ParticipantsAdapter adapter = new ParticipantsAdapter(this, R.layout.row_listview, this.participants, this.locale);
		ListView users_listview = (ListView) findViewById(R.id.users_listview);
		users_listview.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View view) {
	    switch (view.getId()) {
        case R.id.any_btn:
            ArrayList<User> current_users = new ArrayList<User>();
            // Users are collected in list order, not in the order they were ticked.
            for (Participant participant : participants) {
                if (participant.isChecked()) {
                    current_users.add(participant.getUser());
                    Log.e(LOG_CAT_TAG, "user-" + participant.getUser().getName());
                }
            }
            int add_count = current_users.size();
            // Example: with 3 places left and 4 ticked, the toast reads "Only 3 places left, you
            // are trying to add 4" and the screen stays open so the choice can be changed. Ticking
            // none with 0 or more places left returns an empty list.
            if (add_count > this.people_left) {
                String msg = "Only " + this.people_left + " places left, you are trying to add " + add_count;
                MyToast.show(this, R.drawable.main_logo, msg, Toast.LENGTH_LONG);
                for (User user : current_users) {
                    Log.d("user", "user-" + user.getName());
                }
            } else {
                Parcelable[] users = current_users.toArray(new Parcelable[current_users.size()]);
                for (Parcelable user: users) {
                    Log.e(LOG_CAT_TAG, "The User Is:" + ((User)user).getName());
                }

                Intent result_intent = new Intent();
                // The chosen users go back under USER_ARR, the same key the input used.
                result_intent.putParcelableArrayListExtra(USER_ARR, current_users);
                setResult(RESULT_OK, result_intent);
                finish();
            }
            break;
        default:
            break;
        }
	}
}
