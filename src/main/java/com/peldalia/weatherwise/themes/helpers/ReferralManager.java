package com.peldalia.weatherwise.themes.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.volley.VolleyRequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Referral and promo codes on the store's server, sent through Volley's referral queue. A
 * referral code is six digits; any other code is a promo code. Listeners run on the main thread.
 */
public class ReferralManager {

	public interface OnCreateReferralFinishedListener {
		public void onCreateReferralFinished(boolean success, String referralCode, String error);
	}

	public interface OnIncrementReferralCountFinishedListener {
		public void onIncrementReferralCountFinished(boolean success, String referrer, int referralCount, String error);
	}

	public interface OnUsePromoFinishedListener {
		public void onUsePromoFinished(boolean success, ArrayList<String> productIdentifiers, String error);
	}

	public interface OnGetReferralCountFinishedListener {
		public void onGetReferralCountFinished(boolean success, String referralCode, int referralCount, String message);
	}

	private interface OnAnswerListener {
		public void onAnswer(JSONObject answer, String error);
	}

	private static final String REFERRAL_PREFS_NAME = "referral_manager_prefs";
	private static final String PREF_USER_REFERRAL_CODE = "user_referral_code";
	private static final String PREF_REFERRAL_CODE_ENTERED = "referral_code_entered";

	public static boolean isReferralCode(String code) {
		return code != null && code.matches("[0-9]{6}");
	}

	public static boolean hasReferralCodeBeenEntered(Context context) {
		return getPreferences(context).getBoolean(PREF_REFERRAL_CODE_ENTERED, false);
	}

	/**
	 * The user's own code, or "" until createReferralCode has succeeded once: share messages use
	 * it as it is.
	 */
	public static String getUserReferralCode(Context context) {
		return getPreferences(context).getString(PREF_USER_REFERRAL_CODE, "");
	}

	public static void createReferralCode(final Context context, final OnCreateReferralFinishedListener listener) {
		String existingCode = getUserReferralCode(context);
		if (!existingCode.isEmpty()) {
			listener.onCreateReferralFinished(true, existingCode, null);
			return;
		}
		request(context, "referral/create", new HashMap<String, String>(), new OnAnswerListener() {
			@Override
			public void onAnswer(JSONObject answer, String error) {
				if (answer != null) {
					String code = answer.optString("code");
					getPreferences(context).edit().putString(PREF_USER_REFERRAL_CODE, code).commit();
					listener.onCreateReferralFinished(true, code, null);
				} else {
					listener.onCreateReferralFinished(false, null, error);
				}
			}
		});
	}

	/**
	 * Credits the owner of the code with one more referral; on success this user counts as
	 * referred.
	 */
	public static void incrementReferralCount(final Context context, final String code, final OnIncrementReferralCountFinishedListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		request(context, "referral/increment", params, new OnAnswerListener() {
			@Override
			public void onAnswer(JSONObject answer, String error) {
				if (answer != null) {
					getPreferences(context).edit().putBoolean(PREF_REFERRAL_CODE_ENTERED, true).commit();
					listener.onIncrementReferralCountFinished(true, code, answer.optInt("count"), null);
				} else {
					listener.onIncrementReferralCountFinished(false, code, 0, error);
				}
			}
		});
	}

	public static void getReferralCount(Context context, final String code, final OnGetReferralCountFinishedListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		request(context, "referral/count", params, new OnAnswerListener() {
			@Override
			public void onAnswer(JSONObject answer, String error) {
				listener.onGetReferralCountFinished(answer != null, code, answer != null ? answer.optInt("count") : 0, error);
			}
		});
	}

	/**
	 * On success the identifiers of the themes the code unlocks; an unknown code fails with the
	 * error "promo_error".
	 */
	public static void usePromoCode(Context context, String code, final OnUsePromoFinishedListener listener) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		request(context, "promo", params, new OnAnswerListener() {
			@Override
			public void onAnswer(JSONObject answer, String error) {
				if (answer != null) {
					ArrayList<String> productIdentifiers = new ArrayList<String>();
					JSONArray identifiers = answer.optJSONArray("product_identifiers");
					for (int i = 0; identifiers != null && i < identifiers.length(); i++) {
						productIdentifiers.add(identifiers.optString(i));
					}
					listener.onUsePromoFinished(true, productIdentifiers, null);
				} else {
					listener.onUsePromoFinished(false, null, error);
				}
			}
		});
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(REFERRAL_PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Posts the parameters to the server; the answer goes to the listener when it says success,
	 * otherwise null with the server's or the network's error.
	 */
	private static void request(Context context, String method, final Map<String, String> params, final OnAnswerListener listener) {
		StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.lwstore_server_url) + method,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject answer = new JSONObject(response);
							if (answer.optBoolean("success")) {
								listener.onAnswer(answer, null);
							} else {
								listener.onAnswer(null, answer.optString("error", "unknown error"));
							}
						} catch (JSONException e) {
							listener.onAnswer(null, e.toString());
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						listener.onAnswer(null, String.valueOf(error));
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				return params;
			}
		};
		request.setShouldCache(false);
		VolleyRequestManager.getReferralRequestQueue().add(request);
	}
}
