/*
 * Stand-in for the Play Store app's in-app billing service (billing v3), which is the host's and
 * is not rebuilt. It answers unpaid: nothing is owned and a purchase ends as cancelled, unless a
 * test's own call to markPaid says the buyer pays for that SKU. A paid purchase is signed with a
 * key pair made here, whose public half the store server stand-in checks receipts against.
 * Prices and titles come from the store's data folder (stubs/storeserver/data), standing in for
 * the developer console's product list. Tests and the start hand it in where a device's Play
 * Store would: Robolectric's bindService registration for bindIntent(). Its context is the one
 * its buy intents are made with; the start gives it the system context, there before the app.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import storeserver.ThemeStoreServer;

public class InAppBillingStandIn extends IInAppBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;

	private static KeyPair sKeyPair;

	private final Context mContext;
	private final Set<String> mPaid = new HashSet<String>();
	// sku -> {purchase data, signature}
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private String mPendingSku;
	private String mPendingPayload;
	private String mPendingPackage;

	public InAppBillingStandIn(Context context) {
		mContext = context;
	}

	public static Intent bindIntent() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		return intent;
	}

	public static synchronized PublicKey publicKey() {
		return keyPair().getPublic();
	}

	private static synchronized KeyPair keyPair() {
		if (sKeyPair == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				sKeyPair = generator.generateKeyPair();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sKeyPair;
	}

	/** The test's own call: the buyer pays when the purchase screen for this SKU comes up. */
	public void markPaid(String sku) {
		mPaid.add(sku);
	}

	/**
	 * What the Play Store's purchase screen hands back for the last buy intent: a signed purchase
	 * with response 0 if the SKU was marked paid, otherwise response 1 (cancelled, nothing bought).
	 */
	public Intent finishPurchase() {
		Intent data = new Intent();
		String sku = mPendingSku;
		mPendingSku = null;
		if (sku == null || !mPaid.contains(sku)) {
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return data;
		}
		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "order." + System.nanoTime());
			purchase.put("packageName", mPendingPackage);
			purchase.put("productId", sku);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", mPendingPayload == null ? "" : mPendingPayload);
			purchase.put("purchaseToken", Long.toHexString(System.nanoTime()));
			String purchaseData = purchase.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(keyPair().getPrivate());
			signer.update(purchaseData.getBytes("UTF-8"));
			String signature = Base64.getEncoder().encodeToString(signer.sign());
			mOwned.put(sku, new String[] { purchaseData, signature });
			data.putExtra("RESPONSE_CODE", RESULT_OK);
			data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
			data.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return data;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject item = ThemeStoreServer.item(sku);
			if (item == null || item.optString("price", null) == null) {
				continue;
			}
			try {
				JSONObject detail = new JSONObject();
				detail.put("productId", sku);
				detail.put("type", "inapp");
				detail.put("price", item.getString("price"));
				detail.put("title", item.getString("name"));
				detail.put("description", item.optString("description"));
				details.add(detail.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		JSONObject item = ThemeStoreServer.item(sku);
		if (item == null || item.optString("price", null) == null) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return result;
		}
		if (mOwned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			return result;
		}
		mPendingSku = sku;
		mPendingPayload = developerPayload;
		mPendingPackage = packageName;
		Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, purchaseScreen, PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
			skus.add(owned.getKey());
			data.add(owned.getValue()[0]);
			signatures.add(owned.getValue()[1]);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", RESULT_OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}
}
