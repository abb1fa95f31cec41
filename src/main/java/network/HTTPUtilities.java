/*
 * Two blocking network helpers: one posts a form and returns the reply body as text, the other
 * reports whether the ConnectivityManager has a connected active network. HttpPostResponse runs
 * entirely on the calling thread.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HTTPUtilities {

	/**
	 * Posts the fields form-encoded and blocks until the whole body is read. Any failure gives "",
	 * never null.
	 */
	public static String HttpPostResponse(String url, Map<String, String> fields) {
		List<NameValuePair> name_values = new ArrayList<NameValuePair>();
		// A null fields map throws here, before the try, so unlike a network failure it is not
		// turned into "".
		for (Map.Entry<String, String> field : fields.entrySet()) {
			name_values.add(new BasicNameValuePair(field.getKey(), field.getValue()));
		}
		try {
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(name_values, "utf-8"));
			// Every call builds a new DefaultHttpClient. The body is decoded as UTF-8, whatever
			// charset the server declares.
			return EntityUtils.toString(new DefaultHttpClient().execute(httppost).getEntity(), "utf-8");
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return false;
		NetworkInfo active_network = connectivity.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, gives false.
		return active_network != null && active_network.isConnected();
	}
}
