/*
 * Client for the server's HTTP API. login, resetPassword and ingest each build a form-encoded POST
 * with the device id and a JSON device description, then pass it to requestAsync. requestAsync
 * runs the call on a background AsyncTask with the shared OkHttp client and returns the status and
 * parsed JSON to the main thread through Callback. The base URL and login come from Settings.
 */
package com.galdalio.iris;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.galdalio.broadcaster.GaldalioInternal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

final class IrisApi {

	private static final String DEVICE_ID_KEY = "device_id";
	private static final String DEVICE_INFO_KEY = "device_info";
	private static final String LOGTAG = "IrisApi";
	private static final String USERNAME_KEY = "username";
	static final MediaType URL_ENCODED = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * One shared client for all requests, with a 10 second limit each for connect, read and write.
	 */
	static final OkHttpClient sHttpClient = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.build();

	interface Callback {
		/**
		 * Called in the main thread when the request is done.
		 *
		 * @param status HTTP status or 0 if connection or timeout failure
		 * @param response JSON response or null in case of failure
		 */
		void onDone(int status, JSONObject response);
	}

	static boolean hasNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports both available and connected.
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}

	static String getDeviceId(Context context) {
		// Returns the ANDROID_ID secure setting for this device.
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	/**
	 * Builds the device description as a JSON string; it is sent as one form field.
	 */
	static String getDeviceInfo(Context context) {
		JSONObject deviceInfo = new JSONObject();
		try {
			deviceInfo.put("platform", "Android");
			deviceInfo.put("platform_version", String.valueOf(Build.VERSION.SDK_INT));
			deviceInfo.put("android_version", Build.VERSION.RELEASE);
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("device", Build.DEVICE);
			deviceInfo.put("client_version", GaldalioInternal.getClientVersion(context));
		} catch (JSONException ignored) {}
		return deviceInfo.toString();
	}

	/**
	 * Starts from the caller's JSON when it parses, otherwise from an empty object, then always
	 * sets device_id and username, overwriting those keys if the caller supplied them.
	 */
	static String createCustomData(Context context, String claimedCustomData) {
		JSONObject customData = new JSONObject();
		if (claimedCustomData != null && claimedCustomData.length() > 0) {
			try {
				customData = new JSONObject(claimedCustomData);
			} catch (JSONException ignored) {}
		}
		try {
			customData.put(DEVICE_ID_KEY, getDeviceId(context));
		} catch (JSONException ignored) {}
		try {
			customData.put(USERNAME_KEY, Settings.getInstance(context).getIrisLogin());
		} catch (JSONException ignored) {}
		return customData.toString();
	}

	/**
	 * @param callback is called in the main thread when the request is done
	 */
	static void login(Context context, String username, String password, Callback callback) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("username", username);
		parameters.put("password", password);
		parameters.put(DEVICE_ID_KEY, getDeviceId(context));
		parameters.put(DEVICE_INFO_KEY, getDeviceInfo(context));
		Request fullRequest = new Request.Builder()
				.url(Settings.getInstance(context).getApiBaseUrl() + "/api/client/login")
				.post(RequestBody.create(getEncodedQuery(parameters), URL_ENCODED))
				.build();
		// The callback receives the status and JSON body; the server's response format for login
		// is not defined in this class.
		requestAsync(fullRequest, callback);
	}

	/**
	 * @param callback is called in the main thread when the request is done
	 */
	static void resetPassword(Context context, String email, Callback callback) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put("email", email);
		parameters.put(DEVICE_ID_KEY, getDeviceId(context));
		parameters.put(DEVICE_INFO_KEY, getDeviceInfo(context));
		Request fullRequest = new Request.Builder()
				.url(Settings.getInstance(context).getApiBaseUrl() + "/api/auth/password/reset")
				.post(RequestBody.create(getEncodedQuery(parameters), URL_ENCODED))
				.build();
		requestAsync(fullRequest, callback);
	}

	/**
	 * @param callback is called in the main thread when the request is done
	 */
	static void ingest(Context context, String token, Callback callback) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(DEVICE_ID_KEY, getDeviceId(context));
		parameters.put(DEVICE_INFO_KEY, getDeviceInfo(context));
		parameters.put("tls_capable", "true");
		parameters.put("http_upgrade_capable", "true");
		Request fullRequest = new Request.Builder()
				.url(Settings.getInstance(context).getApiBaseUrl() + "/api/client/ingest_credentials")
				.addHeader("Authorization", "Token " + token)
				.post(RequestBody.create(getEncodedQuery(parameters), URL_ENCODED))
				.build();
		requestAsync(fullRequest, callback);
	}

	/**
	 * @param callback is called in the main thread when the request is done
	 */
	static void requestAsync(final Request request, final Callback callback) {
		new AsyncTask<Void, Void, Pair<Integer, JSONObject>>() {
			@Override
			protected Pair<Integer, JSONObject> doInBackground(Void... voids) {
				// Stays 0 when the call fails before a response, which matches the Callback
				// contract.
				int httpStatus = 0;
				JSONObject response = null;
				try {
					Response fullResponse = sHttpClient.newCall(request).execute();
					httpStatus = fullResponse.code();
					// The body is read fully as a string; an empty body gives a null response with
					// the real status.
					String responseStr = fullResponse.body().string();
					if (responseStr.length() > 0) {
						// A body that is not JSON throws after the status is recorded, so the
						// callback gets the status and null.
						response = new JSONObject(responseStr);
					}
				} catch (Exception e) {
					Log.w(LOGTAG, "exception in request: " + e);
				}
				return new Pair<>(httpStatus, response);
			}

			@Override
			protected void onPostExecute(Pair<Integer, JSONObject> result) {
				// Runs on the main thread, as Callback promises.
				callback.onDone(result.first, result.second);
			}
		}.execute();
	}

	/**
	 * Percent-encodes each pair into a form body through Uri.Builder. Example: {"email": "a b"}
	 * becomes "email=a%20b". Pair order follows HashMap iteration, so it is not fixed.
	 */
	static String getEncodedQuery(Map<String, String> parameters) {
		Uri.Builder builder = new Uri.Builder();
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().getEncodedQuery();
	}
}
