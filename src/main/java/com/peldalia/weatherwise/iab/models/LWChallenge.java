/*
 * Immutable holder for a challenge record: an ID, the product ID it refers to, a key, an unlock
 * count and a code, all set once in the constructor and exposed through getters.
 */
package com.peldalia.weatherwise.iab.models;

public class LWChallenge {

	private int ID;
	private int productID;
	private String key;
	private int unlockCount;
	private String code;

	public LWChallenge(int ID, int productID, String key, int unlockCount, String code) {
		this.ID = ID;
		this.productID = productID;
		this.key = key;
		this.unlockCount = unlockCount;
		this.code = code;
	}

	public int getID()
	{
		return ID;
	}

	public int getProductID()
	{
		return productID;
	}

	public String getKey()
	{
		return key;
	}

	public int getUnlockCount()
	{
		return unlockCount;
	}

	public String getCode()
	{
		return code;
	}
}
