/*
 * Client for the theme store's server. init reads the base URL from resources, and each call
 * appends a method name to that URL and goes through HTTPMethodTasks. The catalogue call throws
 * its network and JSON errors. The POST calls turn those errors into a failure object, so the
 * SessionResponse and DownloadRequestResponse constructors always get a JSON object to read. The
 * later calls send the session token and nonce that a SessionResponse carries.
 */
package com.peldalia.weatherwise.iab.serverapi;

import android.content.Context;

import com.peldalia.weatherwise.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Blocking calls to the theme store's server; run them off the main thread. Each answer is a JSON
 * object with "success" and, on failure, "error".
 */
public class WWIABServerAPI {

	/**
	 * Stays null until init runs, so init must come before any request.
	 */
	private static String sServerURL = null;

	public static void init(Context context) {
		sServerURL = context.getString(R.string.lwstore_server_url);
	}

	public static class SessionResponse {
		private boolean mSuccess;
		private String mSessionToken;
		private String mNonce;
		private String mErrorMessage;

		/**
		 * A missing key reads as null rather than an empty string, and a missing "success" reads
		 * as false.
		 */
		SessionResponse(JSONObject answer) {
			mSuccess = answer.optBoolean("success");
			mSessionToken = answer.optString("session_token", null);
			mNonce = answer.optString("nonce", null);
			mErrorMessage = answer.optString("error", null);
		}

		public boolean isSuccessful() {
			return mSuccess;
		}

		public String getSessionToken() {
			return mSessionToken;
		}

		public String getNonce() {
			return mNonce;
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}
	}

	public static class DownloadRequestResponse {
		private boolean mSuccess;
		private String mDownloadURL;
		private String mErrorMessage;

		DownloadRequestResponse(JSONObject answer) {
			mSuccess = answer.optBoolean("success");
			mDownloadURL = answer.optString("download_url", null);
			mErrorMessage = answer.optString("error", null);
		}

		public boolean isSuccessful() {
			return mSuccess;
		}

		public String getDownloadURL() {
			return mDownloadURL;
		}

		public String getErrorMessage() {
			return mErrorMessage;
		}
	}

	/**
	 * Products, bundles, owners and challenges in one object.
	 */
	public static JSONObject requestCatalogue() throws IOException, JSONException {
		// Sends no parameters, and throws when the request fails or the body is not a JSON object.
		return new JSONObject(HTTPMethodTasks.GetMethod(sServerURL + "catalogue", null));
	}

	public static DownloadRequestResponse requestFreeDownload(int productId) {
		return new DownloadRequestResponse(post("free_download", "product_id=" + productId));
	}

	public static SessionResponse requestSessionForProduct(Context context, int productId) {
		return new SessionResponse(post("session", "product_id=" + productId));
	}

	public static SessionResponse validatePurchase(String sessionToken, String nonce, String receiptData, String signature) {
		// Each text value is URL-encoded, so characters such as & or = in the receipt or signature
		// can't split the form body; integer ids need no encoding.
		return new SessionResponse(post("validate", "session_token=" + encode(sessionToken) + "&nonce=" + encode(nonce)
				+ "&receipt_data=" + encode(receiptData) + "&signature=" + encode(signature)));
	}

	public static DownloadRequestResponse requestProductDownload(String sessionToken, String nonce) {
		return new DownloadRequestResponse(post("download", "session_token=" + encode(sessionToken) + "&nonce=" + encode(nonce)));
	}

	public static DownloadRequestResponse requestBundleProductDownload(String sessionToken, String nonce, int productId) {
		return new DownloadRequestResponse(post("bundle_download", "session_token=" + encode(sessionToken) + "&nonce=" + encode(nonce)
				+ "&product_id=" + productId));
	}

	/**
	 * Returns the server's JSON, or from failure() an object with success false and the exception
	 * text as error, so callers get no exception from either cause.
	 */
	private static JSONObject post(String method, String parameters) {
		try {
			return new JSONObject(HTTPMethodTasks.PostMethod(sServerURL + method, parameters, null));
		} catch (IOException e) {
			return failure(e);
		} catch (JSONException e) {
			return failure(e);
		}
	}

	private static JSONObject failure(Exception e) {
		JSONObject failure = new JSONObject();
		try {
			// put with a fixed non-null name and a boolean or string value doesn't throw, so the
			// empty catch only satisfies the checked exception.
			failure.put("success", false).put("error", e.toString());
		} catch (JSONException ignored) {
		}
		return failure;
	}

	private static String encode(String value) {
		try {
			// A null value is sent as an empty parameter. UTF-8 is a charset every Java platform
			// must support, so the IllegalStateException branch is not reached in practice.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
