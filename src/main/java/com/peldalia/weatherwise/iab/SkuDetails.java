package com.peldalia.weatherwise.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the billing service's DETAILS_LIST: the SKU and its price as the store shows it.
 */
public class SkuDetails {

	private String mSku;
	private String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		// getString throws JSONException when productId or price is missing, so a partial entry is
		// rejected.
		mSku = details.getString("productId");
		mPrice = details.getString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
