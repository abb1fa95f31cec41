// Stand-in for the Facebook SDK 3 for Android, which no registry serves. The button shows
// "Log in with Facebook" but logs nobody in: a tap only says so. Like the real button with no
// open session, it reports "no user" (null) to its callback when it is attached to a window.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.model.GraphUser;

public class LoginButton extends Button {
	private static final String LOGIN_TEXT = "Log in with Facebook";
	private static final String UNAVAILABLE_TEXT = "Facebook login is not available";

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private UserInfoChangedCallback user_info_changed_callback;

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setText(LOGIN_TEXT);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), UNAVAILABLE_TEXT, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		user_info_changed_callback = callback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (user_info_changed_callback != null)
			user_info_changed_callback.onUserInfoFetched(null);
	}
}
