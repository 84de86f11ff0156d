/*
 * Abstract base for purchasable items that tracks a purchase state and notifies Observable
 * observers when that state changes. Subclasses fill id, productIdentifier and skuDetails in their
 * constructors, and the shared CREATED_DATE_FORMAT parses their creation timestamps.
 */
package com.peldalia.weatherwise.iab.models;

import com.peldalia.weatherwise.iab.SkuDetails;

import java.text.SimpleDateFormat;
import java.util.Observable;

public abstract class LWInAppProduct extends Observable {

	public static enum InAppProductState {
		InAppProductStateNotPurchased,
		InAppProductStatePurchasing,
		InAppProductStatePurchased,
		InAppProductStateVerifying,
		InAppProductStateDownloading;
	}

	public static SimpleDateFormat CREATED_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	protected int id;
	protected String productIdentifier;
	protected InAppProductState state;
	protected SkuDetails skuDetails;

	public int getID()
	{
		return id;
	}

	public String getProductIdentifier()
	{
		return productIdentifier;
	}

	public SkuDetails getSKUDetails()
	{
		return skuDetails;
	}

	public InAppProductState getInAppProductState()
	{
		return state;
	}

	public void setInAppProductState(InAppProductState state) {
		this.state = state;
		// setChanged is required, or notifyObservers delivers nothing; observers receive no
		// argument here.
		setChanged();
		notifyObservers();
	}

}
