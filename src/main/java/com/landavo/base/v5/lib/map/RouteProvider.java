/*
 * Builds a directions URL on the app server, fetches it over HttpURLConnection with blocking I/O,
 * and checks both the HTTP code and the JSON status. It then turns the first route into a Route
 * with decoded points and the first leg's metres and seconds. Because getRoute blocks, callers
 * must run it off the main thread.
 */
package com.landavo.base.v5.lib.map;

import com.google.android.gms.maps.model.LatLng;
import com.landavo.api.client.BccApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Driving routes from the directions service, which is reached through the app's server.
 */
public class RouteProvider {

	public static String getUrl(double fromLat, double fromLng, double toLat, double toLng, boolean alternatives) {
		// Locale.US makes %f use a dot separator on any device locale, and %f prints six decimals,
		// such as -33.868800. The alternatives flag is only passed on, since getRoute reads route
		// 0.
		return BccApiClient.BccApiServerOption.PRODUCTION1.url + String.format(Locale.US,
				"maps/api/directions/json?origin=%f,%f&destination=%f,%f&alternatives=%b&mode=driving",
				fromLat, fromLng, toLat, toLng, alternatives);
	}

	/**
	 * The first route of the reply to a URL from getUrl. A reply whose status is not "OK" throws
	 * an IOException with that status.
	 */
	public static Route getRoute(String url) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// The timeouts must be set before getResponseCode, which opens the connection.
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Directions error " + connection.getResponseCode());
			}
			JSONObject reply = new JSONObject(read(connection.getInputStream()));
			if (!"OK".equals(reply.optString("status"))) {
				throw new IOException(reply.optString("status"));
			}
			// An empty routes or legs array throws JSONException. With no waypoints in the URL
			// there is one leg, so its totals cover the whole route.
			JSONObject route = reply.getJSONArray("routes").getJSONObject(0);
			JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
			return new Route(decodePolyline(route.getJSONObject("overview_polyline").getString("points")),
					leg.getJSONObject("distance").getInt("value"), leg.getJSONObject("duration").getInt("value"));
		} finally {
			connection.disconnect();
		}
	}

	/** Decodes the encoded polyline format: 1e-5 degree steps, 5 bits a character. */
	private static List<LatLng> decodePolyline(String encoded) {
		List<LatLng> points = new ArrayList<>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int i = 0; i < 2; i++) {
				int shift = 0;
				int result = 0;
				int b;
				do {
					// Each character minus 63 gives six bits. The low five bits carry data, and
					// 0x20 means another chunk follows.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The low bit marks a negative value. For example, result 4 gives 2, and result 3
				// gives ~1, which is -2.
				delta[i] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			// Deltas add up to running totals in 1e-5 degree steps, so 3386880 becomes 33.8688.
			points.add(new LatLng(lat / 1e5, lng / 1e5));
		}
		return points;
	}

	private static String read(InputStream in) throws IOException {
		// try-with-resources closes the response stream even if reading fails.
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = stream.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
