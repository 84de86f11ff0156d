/*
 * Holds two process-wide Volley request queues, one for images and one for referrals, both created
 * by init(Context). Each getter returns its queue or throws IllegalStateException while it is
 * still null, so init must run before either getter is used.
 */
package com.peldalia.weatherwise.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Main helper for setting up the Volley RequestQueues for image and referral requests.
 */
public class VolleyRequestManager
{
	private VolleyRequestManager()
	{
	}

	private static RequestQueue mImageRequestQueue;
	private static RequestQueue mReferralRequestQueue;

	/**
	 * Make sure you call init() first!
	 */
	public static void init(Context context)
	{
		mImageRequestQueue = Volley.newRequestQueue(context);
		// Each call builds a separate queue, so image and referral traffic never share one;
		// calling init again replaces both.
		mReferralRequestQueue = Volley.newRequestQueue(context);
	}

	public static RequestQueue getImageRequestQueue()
	{
		if (mImageRequestQueue != null)
		{
			return mImageRequestQueue;
		} else
		{
			throw new IllegalStateException("Queue was not initialized!");
		}
	}

	public static RequestQueue getReferralRequestQueue()
	{
		if (mReferralRequestQueue != null)
		{
			return mReferralRequestQueue;
		} else
		{
			throw new IllegalStateException("Referral Queue was not initialized!");
		}
	}
}
