package com.mirarix.zbaboIM.gui;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Tab content is an empty view of no size; the ViewPager shows the real pages.
 */
public class TabFactory implements TabHost.TabContentFactory {

	private final Context context;

	public TabFactory(Context context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		View view = new View(context);
		view.setMinimumWidth(0);
		view.setMinimumHeight(0);
		return view;
	}
}
