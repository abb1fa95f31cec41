// Stand-in for Google Analytics v3 for Android (libGoogleAnalyticsServices), which no registry
// serves. It builds the hit parameter map the way the real one does; the map goes nowhere.
package com.google.analytics.tracking.android;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new HashMap<String, String>();

	public MapBuilder() {
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public MapBuilder setAll(Map<String, String> params) {
		if (params != null)
			fields.putAll(params);
		return this;
	}

	/**
	 * Copies the utm_* campaign parameters (and gclid) of the URL's query into their hit fields.
	 */
	public MapBuilder setCampaignParamsFromUrl(String url) {
		if (url == null)
			return this;
		int query_start = url.indexOf('?');
		String query = query_start == -1 ? url : url.substring(query_start + 1);
		int fragment_start = query.indexOf('#');
		if (fragment_start != -1)
			query = query.substring(0, fragment_start);
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals <= 0)
				continue;
			String key = decode(pair.substring(0, equals));
			String value = decode(pair.substring(equals + 1));
			String field = campaignField(key);
			if (field != null)
				fields.put(field, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}

	private static String campaignField(String param) {
		if ("utm_source".equals(param)) return "&cs";
		if ("utm_medium".equals(param)) return "&cm";
		if ("utm_campaign".equals(param)) return "&cn";
		if ("utm_term".equals(param)) return "&ck";
		if ("utm_content".equals(param)) return "&cc";
		if ("utm_id".equals(param)) return "&ci";
		if ("gclid".equals(param)) return "&gclid";
		return null;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
