/*
 * Keeps one store per process, created by createInstance and fetched with getInstance. launchStore
 * binds Play's billing service and runs LaunchTask, which loads the catalogue from WWIABServerAPI
 * and prices and owned purchases from billing, then swaps all lists in together on the main
 * thread. A purchase opens Play's buy screen, and handleActivityResult records the receipt.
 * downloadProduct passes that receipt, or an owned bundle's, to ProductDownloadIntentService. The
 * stages are reported as local broadcasts carrying the product identifier and, where a stage ends,
 * a success flag.
 */
package com.peldalia.weatherwise.iab.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.SkuDetails;
import com.peldalia.weatherwise.iab.models.LWChallenge;
import com.peldalia.weatherwise.iab.models.LWInAppProduct;
import com.peldalia.weatherwise.iab.models.LWInAppProduct.InAppProductState;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.serverapi.WWIABServerAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton theme store: the catalogue from the store's server, prices and owned purchases from
 * Google Play billing (v3), purchases, and downloads through ProductDownloadIntentService. The
 * SKU of a product or bundle is its productIdentifier. Results go out as local broadcasts.
 */
public class LWStore {

	/**
	 * Called on the main thread when the launch task ends; the message is null on success and a
	 * user-facing string on failure.
	 */
	public interface OnStoreFinishedLaunchingListener {
		public void onStoreFinishedLaunching(boolean success, String errorMessage);
	}

	private static final String TAG = "LWStore";
	private static final int BILLING_API_VERSION = 3;
	/**
	 * Request code for the buy screen. handleActivityResult ignores results with any other code,
	 * so the hosting activity must pass its activity results on to it.
	 */
	private static final int PURCHASE_REQUEST_CODE = 7301;
	private static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Set once by createInstance; getInstance returns null before that.
	 */
	private static LWStore instance = null;

	private Context mContext;
	private LocalBroadcastManager mBroadcastManager;
	private ServiceConnection mBillingConnection = null;
	private IInAppBillingService mBillingService = null;
	private boolean mFinishedLaunching = false;
	private boolean mFailedToLaunch = false;

	/**
	 * These arrays start empty and are replaced only by a successful launch, so before then
	 * lookups return null or empty lists instead of failing.
	 */
	private LWProduct[] mProducts = new LWProduct[0];
	private LWProductBundle[] mBundles = new LWProductBundle[0];
	private LWProductOwner[] mOwners = new LWProductOwner[0];
	private LWChallenge[] mChallenges = new LWChallenge[0];
	// sku -> {purchase data, signature}, the receipts the server checks before a paid download
	private Map<String, String[]> mPurchases = new HashMap<String, String[]>();
	/**
	 * The item whose buy screen is open. It is set only after Play accepts the request and cleared
	 * when the result arrives, so a repeated or unrelated result is ignored.
	 */
	private LWInAppProduct mPurchasingItem = null;

	/**
	 * Later calls keep the first instance, whatever context they pass.
	 */
	public static void createInstance(Context context) {
		if (instance == null) {
			instance = new LWStore(context);
		}
	}

	public static LWStore getInstance() {
		return instance;
	}

	private LWStore(Context context) {
		// The application context is kept so the singleton does not hold on to the activity it was
		// created from.
		mContext = context.getApplicationContext();
		mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		WWIABServerAPI.init(mContext);
	}

	/**
	 * Parent directory of the product folders, each named after its productIdentifier.
	 */
	public static File getProductStoreDirectory(Context context) {
		return new File(context.getFilesDir(), "products");
	}

	/**
	 * Binds the Play billing service, then loads the catalogue, prices and owned purchases off the
	 * main thread. The listener and the launch broadcast follow on the main thread. Without the
	 * billing service, or without a price for each paid item, the launch fails.
	 */
	public void launchStore(Context context, final OnStoreFinishedLaunchingListener listener) {
		// Resetting the flags makes a relaunch read as unfinished until this launch's task ends.
		mFinishedLaunching = false;
		mFailedToLaunch = false;
		mBillingConnection = new ServiceConnection() {
			// Guards against a disconnect and reconnect starting a second launch. The service
			// field is still refreshed on each connect.
			private boolean mLaunched = false;

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBillingService = IInAppBillingService.Stub.asInterface(service);
				if (!mLaunched) {
					mLaunched = true;
					// The launch waits for the binder, because LaunchTask reads mBillingService.
					new LaunchTask(listener).execute();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBillingService = null;
			}
		};
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		// When binding fails, the task still runs. It finds no billing service and reports the
		// billing-unavailable message, so the listener still hears back.
		if (!mContext.bindService(billingIntent, mBillingConnection, Context.BIND_AUTO_CREATE)) {
			mBillingConnection = null;
			new LaunchTask(listener).execute();
		}
	}

	public boolean finishedLaunching() {
		return mFinishedLaunching;
	}

	public boolean failedToLaunch() {
		return mFailedToLaunch;
	}

	public void shutdownStore() {
		// Unbinds only when a connection exists and then forgets it, so a second call does
		// nothing.
		if (mBillingConnection != null) {
			mContext.unbindService(mBillingConnection);
			mBillingConnection = null;
		}
		mBillingService = null;
	}

	public LWProduct getProduct(int id) {
		// Linear search in which the first match wins; returns null before a launch or when no
		// product has the id.
		for (LWProduct product : mProducts) {
			if (product.getID() == id) {
				return product;
			}
		}
		return null;
	}

	public LWProduct getProduct(String productIdentifier) {
		for (LWProduct product : mProducts) {
			if (product.getProductIdentifier().equals(productIdentifier)) {
				return product;
			}
		}
		return null;
	}

	public LWProduct[] getProducts() {
		// A shallow copy: callers can't replace the store's entries, but they share the product
		// objects.
		return mProducts.clone();
	}

	public List<LWProduct> getProducts(LWProductBundle bundle) {
		return productsWithIDs(bundle.getProductIDs());
	}

	public List<LWProduct> getProducts(LWProductOwner owner) {
		return productsWithIDs(owner.getProductIDs());
	}

	/**
	 * Ids with no loaded product are skipped, so the list can be shorter than the id array.
	 */
	private ArrayList<LWProduct> productsWithIDs(int[] ids) {
		ArrayList<LWProduct> products = new ArrayList<LWProduct>();
		for (int id : ids) {
			LWProduct product = getProduct(id);
			if (product != null) {
				products.add(product);
			}
		}
		return products;
	}

	public LWProductBundle getBundle(int id) {
		for (LWProductBundle bundle : mBundles) {
			if (bundle.getID() == id) {
				return bundle;
			}
		}
		return null;
	}

	public LWProductBundle getBundle(String productIdentifier) {
		for (LWProductBundle bundle : mBundles) {
			if (bundle.getProductIdentifier().equals(productIdentifier)) {
				return bundle;
			}
		}
		return null;
	}

	public LWProductBundle[] getBundles() {
		return mBundles.clone();
	}

	public List<LWProductBundle> getBundles(LWProductOwner owner) {
		return bundlesWithIDs(owner.getBundleIDs());
	}

	public List<LWProductBundle> getBundles(LWProduct product) {
		return bundlesWithIDs(product.getBundleIDs());
	}

	private ArrayList<LWProductBundle> bundlesWithIDs(int[] ids) {
		ArrayList<LWProductBundle> bundles = new ArrayList<LWProductBundle>();
		for (int id : ids) {
			LWProductBundle bundle = getBundle(id);
			if (bundle != null) {
				bundles.add(bundle);
			}
		}
		return bundles;
	}

	public ArrayList<LWProductBundle> getFeaturedBundles() {
		ArrayList<LWProductBundle> bundles = new ArrayList<LWProductBundle>();
		for (LWProductBundle bundle : mBundles) {
			// A featured bundle that is not for sale is left out.
			if (bundle.isFeatured() && bundle.isForSale()) {
				bundles.add(bundle);
			}
		}
		return bundles;
	}

	public LWProductOwner[] getOwners() {
		return mOwners.clone();
	}

	public LWProductOwner getOwner(int id) {
		for (LWProductOwner owner : mOwners) {
			if (owner.getID() == id) {
				return owner;
			}
		}
		return null;
	}

	public LWChallenge[] getChallenges() {
		return mChallenges.clone();
	}

	/**
	 * Starts ProductDownloadIntentService for the product, with the receipt of its own purchase or
	 * of an owned bundle holding it; the server checks that receipt before a paid download.
	 */
	public void downloadProduct(Activity activity, FragmentManager fragmentManager, LWProduct product) {
		// This check comes first, so an app that is too old gets a toast and no download broadcast
		// at all.
		if (!product.isSupportedByAppVersion(getAppVersionName(activity))) {
			Toast.makeText(activity, activity.getString(R.string.lwstore_app_update_needed), Toast.LENGTH_LONG).show();
			return;
		}
		sendBroadcast("lwstore_download_started_action", product.getProductIdentifier(), null);

		// -1 means no bundle. It changes only when the product has no receipt of its own and a
		// bundle holding it was bought.
		int bundleID = -1;
		String[] purchase = mPurchases.get(product.getProductIdentifier());
		// Example: a paid product with no purchase of its own and bundle ids {4, 9}, where only
		// bundle 9 is owned. That gives bundleID 9 and bundle 9's receipt; the first owned bundle
		// in the list wins. Free products skip this search.
		if (purchase == null && !product.isFree()) {
			for (int id : product.getBundleIDs()) {
				LWProductBundle bundle = getBundle(id);
				if (bundle != null && mPurchases.containsKey(bundle.getProductIdentifier())) {
					bundleID = id;
					purchase = mPurchases.get(bundle.getProductIdentifier());
					break;
				}
			}
		}
		Intent intent = new Intent(activity, ProductDownloadIntentService.class);
		intent.putExtra(ProductDownloadIntentService.PRODUCT_DOWNLOAD_EXTRA_PRODUCT_ID, product.getID());
		intent.putExtra(ProductDownloadIntentService.PRODUCT_DOWNLOAD_EXTRA_BUNDLE_ID, bundleID);
		// Without any receipt, the receipt extras are left off and the service gets only the two
		// ids.
		if (purchase != null) {
			intent.putExtra(ProductDownloadIntentService.PRODUCT_DOWNLOAD_EXTRA_RECEIPT_DATA, purchase[0]);
			intent.putExtra(ProductDownloadIntentService.PRODUCT_DOWNLOAD_EXTRA_DATA_SIGNATURE, purchase[1]);
		}
		activity.startService(intent);
	}

	public void purchaseProduct(Activity activity, FragmentManager fragmentManager, LWProduct product) {
		purchase(activity, product);
	}

	public void purchaseBundle(Activity activity, LWProductBundle bundle) {
		purchase(activity, bundle);
	}

	/**
	 * Opens Play's purchase screen; the result comes back through handleActivityResult.
	 */
	private void purchase(Activity activity, LWInAppProduct item) {
		// This broadcast goes out before the availability checks, and each failure path below also
		// sends a finished broadcast.
		sendBroadcast("lwstore_purchase_started_action", item.getProductIdentifier(), null);
		if (mBillingService == null) {
			Toast.makeText(activity, activity.getString(R.string.lwstore_billing_unavailable), Toast.LENGTH_LONG).show();
			finishPurchase(item, false);
			return;
		}
		try {
			// Asks for a one-time in-app item with an empty developer payload.
			Bundle buyIntentBundle = mBillingService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(),
					item.getProductIdentifier(), ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			// 0 is billing's OK code. Any other code is logged and falls through to a failed
			// finish.
			if (response == 0) {
				// Set before the buy screen starts so handleActivityResult can match the result to
				// this item.
				mPurchasingItem = item;
				item.setInAppProductState(InAppProductState.InAppProductStatePurchasing);
				PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
				return;
			}
			Log.e(TAG, "Purchase of " + item.getProductIdentifier() + " refused, response " + response);
		} catch (RemoteException e) {
			Log.e(TAG, "Purchase of " + item.getProductIdentifier() + " failed", e);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Purchase of " + item.getProductIdentifier() + " failed", e);
		}
		// Reached only on failure, so no stale item waits for a result.
		mPurchasingItem = null;
		finishPurchase(item, false);
	}

	/**
	 * Ends the purchase flow with the result of Play's purchase screen. Returns false for results
	 * that are not the store's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for another request code, or when no purchase is pending, so the caller
		// can pass the result on elsewhere.
		if (requestCode != PURCHASE_REQUEST_CODE || mPurchasingItem == null) {
			return false;
		}
		LWInAppProduct item = mPurchasingItem;
		mPurchasingItem = null;
		boolean success = false;
		// Success needs RESULT_OK, result data and response 0. A missing RESPONSE_CODE extra
		// counts as 0.
		if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The receipt is kept only when its productId matches the item bought, so a
				// receipt for another SKU is never filed under this one.
				if (purchaseData != null && signature != null
						&& item.getProductIdentifier().equals(new JSONObject(purchaseData).getString("productId"))) {
					mPurchases.put(item.getProductIdentifier(), new String[] { purchaseData, signature });
					success = true;
				}
			} catch (JSONException e) {
				Log.e(TAG, "Unreadable purchase data", e);
			}
		}
		finishPurchase(item, success);
		return true;
	}

	private void finishPurchase(LWInAppProduct item, boolean success) {
		// The state changes before the broadcast so receivers that read the item see its final
		// state.
		item.setInAppProductState(success ? InAppProductState.InAppProductStatePurchased : InAppProductState.InAppProductStateNotPurchased);
		sendBroadcast("lwstore_purchase_finished_action", item.getProductIdentifier(), success);
	}

	/**
	 * success is boxed so start broadcasts can pass null and leave that extra out.
	 */
	private void sendBroadcast(String action, String productIdentifier, Boolean success) {
		Intent intent = new Intent(action);
		if (productIdentifier != null) {
			intent.putExtra("lwstore_broadcast_extra_product_identifier", productIdentifier);
		}
		if (success != null) {
			intent.putExtra("lwstore_broadcast_extra_success", success.booleanValue());
		}
		mBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns null when the package lookup fails.
	 */
	private static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * A missing array gives an empty one, and a non-numeric entry becomes 0 through optInt.
	 */
	private static int[] toIntArray(JSONArray array) {
		int[] ints = new int[array == null ? 0 : array.length()];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = array.optInt(i);
		}
		return ints;
	}

	private static String[] toStringArray(JSONArray array) {
		String[] strings = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = array.optString(i);
		}
		return strings;
	}

	private static Integer optInteger(JSONObject object, String name) {
		// A missing key or JSON null gives null rather than 0, so having no owner stays distinct
		// from an owner id of 0.
		return object.isNull(name) ? null : Integer.valueOf(object.optInt(name));
	}

	/**
	 * Loads the catalogue, prices and owned purchases; returns null or the error message.
	 */
	private class LaunchTask extends AsyncTask<Void, Void, String> {

		/**
		 * The loaded results stay on the task and are copied into the store only on success, so a
		 * failed launch leaves the previous catalogue and purchases in place.
		 */
		private OnStoreFinishedLaunchingListener mListener;
		private LWProduct[] mLoadedProducts;
		private LWProductBundle[] mLoadedBundles;
		private LWProductOwner[] mLoadedOwners;
		private LWChallenge[] mLoadedChallenges;
		private Map<String, String[]> mLoadedPurchases = new HashMap<String, String[]>();

		LaunchTask(OnStoreFinishedLaunchingListener listener) {
			mListener = listener;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				JSONObject catalogue = WWIABServerAPI.requestCatalogue();
				JSONArray products = catalogue.getJSONArray("products");
				JSONArray bundles = catalogue.getJSONArray("bundles");
				JSONArray owners = catalogue.getJSONArray("owners");
				JSONArray challenges = catalogue.getJSONArray("challenges");

				Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
				// Read once into a local, so a disconnect during the task, which nulls the field,
				// does not change the service under it.
				IInAppBillingService billing = mBillingService;
				String packageName = mContext.getPackageName();
				// The catalogue is fetched before this check, so a server or JSON failure reports
				// the launch-failed message, not billing-unavailable.
				if (billing == null || billing.isBillingSupported(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP) != 0) {
					Log.w(TAG, "Billing unavailable: the store can't launch");
					return mContext.getString(R.string.lwstore_billing_unavailable);
				}
				ArrayList<String> skus = new ArrayList<String>();
				// Free products are not priced through Play, but every bundle is.
				for (int i = 0; i < products.length(); i++) {
					if (!products.getJSONObject(i).getBoolean("free")) {
						skus.add(products.getJSONObject(i).getString("identifier"));
					}
				}
				for (int i = 0; i < bundles.length(); i++) {
					skus.add(bundles.getJSONObject(i).getString("identifier"));
				}
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = billing.getSkuDetails(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				// A non-OK answer leaves skuDetails empty, so the check below fails unless no SKU
				// was asked for.
				if (details.getInt("RESPONSE_CODE") == 0) {
					for (String json : details.getStringArrayList("DETAILS_LIST")) {
						SkuDetails sku = new SkuDetails(json);
						skuDetails.put(sku.getSku(), sku);
					}
				}
				// Example: SKUs [a, b, c] with details only for a and b fails the launch. With no
				// paid products and no bundles, the list is empty and the check passes.
				if (!skuDetails.keySet().containsAll(skus)) {
					Log.w(TAG, "Prices unavailable: the store can't launch");
					return mContext.getString(R.string.lwstore_billing_unavailable);
				}
				Bundle owned = billing.getPurchases(BILLING_API_VERSION, packageName, ITEM_TYPE_INAPP, null);
				// A non-OK code leaves the purchases empty, so every item loads as not purchased
				// and the launch can still succeed.
				if (owned.getInt("RESPONSE_CODE") == 0) {
					ArrayList<String> ownedSkus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The three lists are parallel, so entry i of each belongs to the same
					// purchase.
					for (int i = 0; i < ownedSkus.size(); i++) {
						mLoadedPurchases.put(ownedSkus.get(i), new String[] { data.get(i), signatures.get(i) });
					}
				}

				mLoadedProducts = new LWProduct[products.length()];
				for (int i = 0; i < products.length(); i++) {
					JSONObject p = products.getJSONObject(i);
					String identifier = p.getString("identifier");
					// Required fields use getX, which throws JSONException and fails the whole
					// launch. Optional ones use optX or null checks, and missing extras become an
					// empty object. A free product's SKU details are null.
					mLoadedProducts[i] = new LWProduct(p.getInt("id"), p.getString("name"), p.optString("description"),
							p.getInt("version"), p.getBoolean("free"), p.getBoolean("for_sale"), p.getString("thumbnail_url"),
							p.getString("featured_thumbnail_url"), p.optJSONObject("extras") == null ? new JSONObject() : p.getJSONObject("extras"),
							toStringArray(p.optJSONArray("images")), p.optBoolean("featured"), optInteger(p, "owner_id"),
							toIntArray(p.optJSONArray("bundle_ids")), p.getString("created_at"), identifier,
							toStringArray(p.optJSONArray("tags")), skuDetails.get(identifier), p.getString("app_version"));
					// Purchased state comes from the owned purchases loaded above, matched by
					// identifier.
					mLoadedProducts[i].setInAppProductState(mLoadedPurchases.containsKey(identifier)
							? InAppProductState.InAppProductStatePurchased : InAppProductState.InAppProductStateNotPurchased);
				}
				mLoadedBundles = new LWProductBundle[bundles.length()];
				for (int i = 0; i < bundles.length(); i++) {
					JSONObject b = bundles.getJSONObject(i);
					String identifier = b.getString("identifier");
					mLoadedBundles[i] = new LWProductBundle(b.getInt("id"), b.getString("name"), b.optString("description"),
							b.getString("background_image_url"), b.optJSONObject("extras") == null ? new JSONObject() : b.getJSONObject("extras"),
							toIntArray(b.optJSONArray("product_ids")), b.getBoolean("for_sale"), b.optBoolean("featured"),
							b.getString("featured_image_url"), optInteger(b, "owner_id"), b.getString("created_at"), identifier,
							skuDetails.get(identifier));
					mLoadedBundles[i].setInAppProductState(mLoadedPurchases.containsKey(identifier)
							? InAppProductState.InAppProductStatePurchased : InAppProductState.InAppProductStateNotPurchased);
				}
				mLoadedOwners = new LWProductOwner[owners.length()];
				for (int i = 0; i < owners.length(); i++) {
					JSONObject o = owners.getJSONObject(i);
					mLoadedOwners[i] = new LWProductOwner(o.getInt("id"), o.getString("name"), o.getString("thumbnail_url"),
							o.isNull("website_url") ? null : o.getString("website_url"), o.optBoolean("artist"), toIntArray(o.optJSONArray("product_ids")),
							toIntArray(o.optJSONArray("bundle_ids")), o.optBoolean("featured"), o.getString("created_at"));
				}
				mLoadedChallenges = new LWChallenge[challenges.length()];
				for (int i = 0; i < challenges.length(); i++) {
					JSONObject c = challenges.getJSONObject(i);
					// A JSON-null code becomes null rather than the string the JSON library would
					// give.
					mLoadedChallenges[i] = new LWChallenge(c.getInt("id"), c.getInt("product_id"), c.getString("key"),
							c.getInt("unlock_count"), c.isNull("code") ? null : c.getString("code"));
				}
				return null;
			} catch (IOException e) {
				Log.e(TAG, "Failed to launch the store", e);
				return mContext.getString(R.string.lwstore_launch_failed);
			} catch (JSONException e) {
				Log.e(TAG, "Failed to launch the store", e);
				return mContext.getString(R.string.lwstore_launch_failed);
			} catch (RemoteException e) {
				Log.e(TAG, "Failed to launch the store", e);
				return mContext.getString(R.string.lwstore_launch_failed);
			}
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// This runs on the main thread, and all five collections are swapped in together, so
			// readers never see a catalogue paired with another launch's purchases.
			boolean success = errorMessage == null;
			if (success) {
				mProducts = mLoadedProducts;
				mBundles = mLoadedBundles;
				mOwners = mLoadedOwners;
				mChallenges = mLoadedChallenges;
				mPurchases = mLoadedPurchases;
			}
			// The flags are set before the listener runs, so the listener can already query
			// finishedLaunching and failedToLaunch.
			mFailedToLaunch = !success;
			mFinishedLaunching = true;
			if (mListener != null) {
				mListener.onStoreFinishedLaunching(success, errorMessage);
			}
			// This broadcast carries the success flag but no product identifier.
			sendBroadcast("lwstore_launch_finished_action", null, success);
		}
	}
}
