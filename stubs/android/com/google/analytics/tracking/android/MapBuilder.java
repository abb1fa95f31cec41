// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. It keeps the hit fields set on it; campaign parameters are not parsed, and the map goes
// nowhere.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		fields.putAll(params);
		return this;
	}

	public MapBuilder setCampaignParamsFromUrl(String url) {
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
