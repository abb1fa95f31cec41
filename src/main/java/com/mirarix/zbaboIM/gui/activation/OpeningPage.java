/*
 * Acts as the launch screen and picks where the user goes next: an owner already verified goes
 * straight to MainActivity, one who already consented goes to ActivationScreen, and anyone else
 * sees the agree button while the database tables are created in the background. Each start also
 * reports an app view to Google Analytics, with campaign fields taken from the launching intent's
 * URI.
 */
package com.mirarix.zbaboIM.gui.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;
import com.mirarix.zbaboIM.gui.Additions;
import com.mirarix.zbaboIM.gui.MainActivity;
import com.mirarix.zbaboIM.settings.SettingManager;
import com.mirarix.zbaboIM.users.UserManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Map;

import network.HTTPUtilities;

public class OpeningPage extends Activity {

	private SettingManager SM;
	private UserManager UM;
	private Context ctx;

	// Monitoring tools
	private static final String SCREEN_LABEL = "Home Screen";
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";

	private static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";

	/**
	 * Activity lifecycle
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opening_page);
		ctx = OpeningPage.this;
		UM = new UserManager(this);

		// Only the last branch stays on this screen; the other two finish it at once and drop the
		// managers they no longer need.
		if (UM.isOwnerVerified()) {
			UM = null;
			moveToMainScreen();
		} else {
			// get consent information from user
			SM = new SettingManager(this, UM.getOwnerRequesterInfo());
			if (SM.getIsLegalConsent()) {
				UM = null;
				SM = null;
				moveToActivationScreen();
			} else {
				// Tables are created off the UI thread while the user reads the consent text, and
				// only on this first-run path.
				new Thread(new Runnable() {
					@Override
					public void run() {
						UM.createAllDbTables();
					}
				}).start();
				guiInitialization();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Set custom dimension figuring ( application start ) 
		GoogleAnalytics.getInstance(this).getTracker(GA_PROPERTY_ID).set("&cd", SCREEN_LABEL);

		final Intent intent = getIntent();
		// The intent is read on the UI thread and captured; the URI parsing and analytics send run
		// on a background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Uri uri = intent.getData();
				if (uri != null) {
					Log.i("campaign", "campaign-referrer-onStart-" + uri.toString() + "," + uri.getQueryParameter("referrer") + 
							","+uri.getAuthority());
				}

				// Collect campaign parameters for an app view
				GoogleAnalytics.getInstance(ctx).getTracker(GA_PROPERTY_ID).send(MapBuilder.createAppView().setAll(getReferrerMapFromUri(uri)).build());
			}
		}).start();
	}

	/**
	 * Additional methods
	 */

	private void guiInitialization() {
		final Button btn_agree = (Button) findViewById(R.id.agree_btn);
		btn_agree.setOnClickListener(pageClickListner);
		Additions.getPrivacyLink(ctx, (TextView) findViewById(R.id.privacy_link));
	}

	private View.OnClickListener pageClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.agree_btn:
				continueButtonExecuter();
			}
		}

		private void continueButtonExecuter() {
			// Without a network connection the user gets an alert and stays here; activation needs
			// the network.
			if (!HTTPUtilities.isNetworkAvailable(ctx)) {
				Additions.networkProblemAlert(ctx);
			} else {
				moveToActivationScreen();
			}
		}
	};

	private void moveToActivationScreen() {
		Intent intent = new Intent(ctx, ActivationScreen.class);
		startActivity(intent);
		finish();
	}

	private void moveToMainScreen() {
		Intent intent = new Intent(ctx, MainActivity.class);
		startActivity(intent);
		finish();
	}

	// Campaign and Analytics service
	Map<String, String> getReferrerMapFromUri(Uri uri) {
		MapBuilder paramMap = new MapBuilder();

		if (uri == null) {
			return paramMap.build();
		}
        // Source is the only required campaign field. No need to continue if not
        // present.
        if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
            // MapBuilder.setCampaignParamsFromUrl parses Google Analytics campaign
            // ("UTM") parameters from a string URL into a Map that can be set on
            // a Tracker.
            paramMap.setCampaignParamsFromUrl(uri.toString());
        }
		else if (uri.getAuthority() != null){
			paramMap.set("&cm", "referral");  
			paramMap.set("&cs", uri.getAuthority()); 
		}
        return paramMap.build();
	}
}
