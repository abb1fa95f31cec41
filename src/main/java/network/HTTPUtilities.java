package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HTTPUtilities {
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 60000;

	/**
	 * Posts the fields form-encoded and blocks until the whole body is read. Any failure gives "",
	 * never null.
	 */
	public static String HttpPostResponse(String url, Map<String, String> fields) {
		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			if (fields != null) {
				for (Map.Entry<String, String> field : fields.entrySet()) {
					if (form.length() > 0)
						form.append('&');
					form.append(URLEncoder.encode(field.getKey(), CHARSET));
					form.append('=');
					String value = field.getValue();
					form.append(URLEncoder.encode(value == null ? "" : value, CHARSET));
				}
			}
			byte[] body = form.toString().getBytes(CHARSET);

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			// An error status still carries a body, which is read from the error stream.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			if (in == null)
				return "";
			try {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1)
					response.write(buffer, 0, read);
				return response.toString(CHARSET);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return false;
		NetworkInfo active_network = connectivity.getActiveNetworkInfo();
		return active_network != null && active_network.isConnected();
	}
}
