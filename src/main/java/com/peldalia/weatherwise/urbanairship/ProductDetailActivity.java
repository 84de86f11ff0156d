/*
 * Shows the detail page for one store theme, which may be a paid in-app product or a free theme,
 * and drives its buy, use and delete actions. onCreate resolves the theme id from the intent,
 * fills the title and price, and starts two background tasks: one fetches preview image URLs for
 * the gallery and one checks whether the theme's files really exist on disk. BuyButtonObserver
 * listens to the theme wrapper and maps each status change onto the buy button and the installed
 * image, while availableInFS, written by the disk check and the delete dialogs, decides whether an
 * installed status may show as installed. The options menu, dialogs and the recursive file delete
 * handle using, choosing and removing installed themes, including bundles that hold several themes
 * under one download path.
 */
package com.peldalia.weatherwise.urbanairship;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.BaseActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.contentproviders.ImageProvider;
import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.peldalia.weatherwise.freethemestore.FreeThemeStore;
import com.peldalia.weatherwise.structures.ThemeManager;
import com.peldalia.weatherwise.structures.WWTheme;
import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Product;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.peltevo.library.bitmaploader.BitmapLoader;
import org.peltevo.library.bitmaploader.caches.SimpleLruDiskCache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most dialog handling here uses the deprecated showDialog/onCreateDialog API, whose warnings are
 * suppressed at class level.
 */
@SuppressWarnings("deprecation")
public class ProductDetailActivity extends BaseActivity {
	
	// constants for menu item actions
	private static final int ACTION_USE_THEME = 1;
	private static final int ACTION_DELETE = 2;
	
	// constants used for bundle dialogs
	private static final int DELETE_THEME = 0;
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog; each id builds one
	 * AlertDialog variant.
	 */
	private static final int CANNOT_DELETE_THEME = 1;
	private static final int CHOOSE_BUNDLED_THEME = 2;
	private static final int DELETE_BUNDLED_THEME = 3;
	private static final int DELETE_BUNDLED_THEME_CONFIRM = 4;
	
	protected Context c; // convenience
	
	private SlowGallery previewGallery;
	private ImageButton buyButton;
	private ImageView installedButton;
	private TextView priceView;
	private TextView nameArtistInfo;
	/**
	 * The disk cache and the bitmap loader feed the preview gallery adapter and are released in
	 * onDestroy.
	 */
	private SimpleLruDiskCache diskCache;
	private BitmapLoader mBitmapLoader;
	
	private ThemeWrapper theme;
	/**
	 * Starts true, so the first INSTALLED refresh in onCreate shows the installed image until
	 * DiskCheck finds the files missing; atomic because DiskCheck writes it from a background
	 * thread.
	 */
	private AtomicBoolean availableInFS = new AtomicBoolean(true); // whether the theme's files are present on disk
	/**
	 * Kept so onDestroy can cancel the check if it is still running.
	 */
	private DiskCheck mDiskCheck = null;
	
	/**
	 * Hand-off from the bundle delete list to its confirm dialog: set when an entry is picked,
	 * read to build the confirm message and to delete, then cleared.
	 */
	private String bundledThemeTitleToDelete = null;
	private File bundledThemePathToDelete = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_preview);
		c = this;
		diskCache = new SimpleLruDiskCache(this);
		mBitmapLoader = new BitmapLoader(this, InventoryListActivity.getBitmapCache(this), diskCache);
		
		previewGallery = (SlowGallery) findViewById(R.id.detail_item_previewGallery);
		buyButton = (ImageButton) findViewById(R.id.detail_item_purchase_button);
		installedButton = (ImageView) findViewById(R.id.detail_item_installed_image);
		priceView = (TextView) findViewById(R.id.detail_item_price);
		nameArtistInfo = (TextView) findViewById(R.id.detail_item_nameArtist);
		
		priceView.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueBold.otf"));
		nameArtistInfo.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/HelveticaNeueBold.otf"));
		
		// get the theme id from the intent and look it up in the inventory.
		Bundle bundle = getIntent().getExtras();
		// With no extras the lookup runs with an empty id; the free theme store is asked first and
		// the in-app inventory is the fallback.
		String identifier = "";
		if (bundle != null) {
			identifier = bundle.getString("theme_id");
		}
		
		FreeTheme ft = FreeThemeStore.getInstance().getFreeTheme(identifier);
		if (ft != null) {
			theme = new ThemeWrapper(ft);
		} else {
			Product aProduct = IAPManager.shared().getInventory().getProduct(identifier);
			theme = new ThemeWrapper(aProduct);
		}
		
		// set up the UI
		String productTitle = theme.getTitle();
		// The artist is the description's text before its first underscore, so "Artist_more text"
		// yields "Artist".
		String productArtist = theme.getDescription().substring(0, theme.getDescription().indexOf("_")); 
		String nameAndArtist = productTitle + " by " + productArtist; 
		nameArtistInfo.setText(nameAndArtist);
		priceView.setText(theme.getPrice());
		getSupportActionBar().setTitle(productTitle);
		
		buyButtonObserver = new BuyButtonObserver();
		
		// register to receive updates
		theme.addObserver(buyButtonObserver);
		
		// kick off an initial refresh to get into the correct state
		// theme might be in progress.
		if(theme.getThemeType() == 0){
			// Theme type 0 is the in-app product path and any other type is a free theme; each
			// refresh overload maps its own status values onto the buttons.
			buyButtonObserver.refresh(theme.getProduct().getStatus()); 
		}else{ //IS FREE THEME
			buyButtonObserver.refresh(theme.getFreeTheme().getStatus()); 
		}
		
		// add a listener for the buy button
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Paid themes go through the in-app purchase flow and are tracked as a download
				// event; free themes start a direct download. Either way the page closes at once
				// and progress appears elsewhere.
				if (theme.getThemeType() == 0) {
					purchase(theme.getProduct());
					
					// track the action
					Map<String, String> m = new HashMap<String, String>();
					m.put("t", theme.getIdentifier());
					FlurryAgent.onEvent("store - download theme", m);
					
					finish();
				} else {
					FreeThemeStore.getInstance().downloadFreeTheme(getApplicationContext(), theme.getFreeTheme());
					finish();
				}
			}
		});
		
		// update gallery images
		String urlString = "http://themes.example/themes/themepreview.php?id=" + theme.getIdentifier();
		DownloadPreviewImagesTask mDownloadPreviewImagesTask = new DownloadPreviewImagesTask();
		mDownloadPreviewImagesTask.execute(new String[] {urlString});
		
		// check on disk whether the theme is installed.
		mDiskCheck = new DiskCheck();
		// Runs after the initial refresh, so its onPostExecute can override the buttons once the
		// real disk state is known.
		mDiskCheck.execute(new ThemeWrapper[] {theme});
		
		// track the as a product view
		Map<String, String> params = new HashMap<String, String>();
		params.put("theme", theme.getTitle());
		FlurryAgent.onEvent("store - view theme", params);
	}
	
	/**
	 * Removing the observer stops later theme status changes from touching this activity's views;
	 * the pending disk check is cancelled and the image loader and disk cache are shut down.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (theme != null)
			theme.deleteObserver(buyButtonObserver);
		if (mDiskCheck != null)
			mDiskCheck.cancel(true);
		mBitmapLoader.shutdownNow();
		diskCache.disconnect();
	}
	
	/**
	 * Delegates to the shared in-app inventory, which needs this activity to start the purchase.
	 */
	public void purchase(Product product) {
		IAPManager.shared().getInventory().purchase(this, product);
	}
	
	// checks if you're able to download theme depending on users billing settings
	private boolean canDownloadTheme() {
		// Free themes can always be downloaded; paid ones only when in-app billing is supported.
		return (theme.isFree()) || 
				(IAPManager.isBillingSupported());
	}
	
	/**
	 * Decides off the UI thread whether the theme's files are present, touching the disk only for
	 * themes whose status counts as bought.
	 */
	class DiskCheck extends AsyncTask<ThemeWrapper, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask guarantees the background
		 * result is visible on the UI thread.
		 */
		private boolean wasBought;
		
		DiskCheck() {
			wasBought = false;
		}
		
		protected Void doInBackground(ThemeWrapper... wrappers) {
			ThemeWrapper tw = wrappers[0];
			if(tw.getThemeType() == 0){
				Product.Status status = tw.getProduct().getStatus();
				wasBought = status == Product.Status.INSTALLED || 
						status == Product.Status.UPDATE || 
						status == Product.Status.PURCHASED;
			}else{ //ISFREETHEME
				FreeTheme ft = tw.getFreeTheme();
				// A free theme counts as bought when its status is 2 or 3, the same two values the
				// observer turns into the update button or the installed image.
				wasBought = (tw.getFreeTheme().getStatus() == 3) || (tw.getFreeTheme().getStatus() == 2);
			}
			// only hit the disk if the theme was 'bought'
			if(wasBought){
				// A bought theme whose files are not all present leaves availableInFS false, which
				// onPostExecute turns into a restore state.
				boolean themeExistsInFS = ThemeManager.isThemeFullyInstalledInFileSystem(tw);
				availableInFS.set(themeExistsInFS);
			}else{
				availableInFS.set(false);
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			//State Transition based on disk
			if(!availableInFS.get() && wasBought){
				buyButton.setEnabled(true); //if wasbought allow it to be bought again
				buyButton.setBackgroundResource(R.drawable.detailed_restore_button_2);
				updateInstallButton(true);
			}
			//Should probably design something more event based than call invalidateOptionsMenu
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Adds Use Theme and Delete only when a free theme has status 3 or a paid theme passes the
	 * check, and only if at least one theme of the download is installed; invalidateOptionsMenu
	 * calls elsewhere rebuild this as the disk state changes.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(theme.getThemeType() == 1 && theme.getFreeTheme().getStatus() != 3){
			return super.onCreateOptionsMenu(menu);
		}
		else if(!ThemeManager.isAtleastOneBundledThemeInstalled(theme)){
			return super.onCreateOptionsMenu(menu);
		}else{
			// The action ids here are the ones dispatched in onMenuItemSelected.
			menu.add(Menu.NONE, ACTION_USE_THEME, Menu.NONE, "Use Theme").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			MenuItem i = menu.add(Menu.NONE, ACTION_DELETE, Menu.NONE, "Delete");
			i.setIcon(R.drawable.ic_action_delete);
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return super.onCreateOptionsMenu(menu);
		}
    }
	
	/**
	 * Use Theme applies the theme or offers a bundle chooser; Delete first refuses when the theme
	 * in use belongs to this download, then picks the single or bundle delete dialog.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		switch(item.getItemId()) {
			case ACTION_USE_THEME: { //TODO should try to base button states when file available off of ACTION_USE_THEME
				// if bundle with several themes
				ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getBundleDataFromJSONFile(ThemeManager.getBundleJsonFileAtDownloadPath(theme.getDownloadPath()));
				// A bundle file with zero or one entry falls through to the single theme path,
				// which uses the download path itself as the theme path.
				if(bundleData.size() > 1) {
					// show bundle theme dialog
					showDialog(CHOOSE_BUNDLED_THEME);
				}
				else { // if single theme
					// make sure the file exists
					if(availableInFS.get()) {
						// switch to theme
						Toast result = Toast.makeText(ProductDetailActivity.this, "Changing Theme", Toast.LENGTH_SHORT);
						result.show();
						// When availableInFS is false this branch is skipped and the menu
						// selection is consumed with no visible effect.
						String themeFilePath = theme.getDownloadPath().getAbsolutePath();
						WWTheme wtheme = new WWTheme(themeFilePath);
						wtheme.makeCurrentTheme(ProductDetailActivity.this);
						finish();
					}
				}
				return true;
			}
			case ACTION_DELETE: {
				// The theme in use is stored in preferences as an absolute path; an empty default
				// matches no theme path.
				String currentTheme = prefs.getString(getString(R.string.pref_use_theme), "");
				boolean isCurrentTheme = false;
				boolean isABundle = false;
				
				ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getBundleDataFromJSONFile(ThemeManager.getBundleJsonFileAtDownloadPath(theme.getDownloadPath()));
				// Any bundle entry makes this a bundle, and the theme counts as current if the
				// preference equals the download folder or any entry's sub folder.
				if(bundleData.size() > 0) {
					isABundle = true;
					if(currentTheme.equals(theme.getDownloadPath().getAbsolutePath())) {
						isCurrentTheme = true;
					}
					for(int i = 0; i < bundleData.size(); ++i) {
						// For example download path /themes/pack and entry path "night" give
						// /themes/pack/night.
						String themeFilePath = theme.getDownloadPath().getAbsolutePath() + '/' + bundleData.get(i).path;
						if(currentTheme.equals(themeFilePath)) {
							isCurrentTheme = true;
						}
					}
				}
				else {
					// Without bundle data only the download folder itself can be the current
					// theme.
					String themeFilePath = theme.getDownloadPath().getAbsolutePath();
					if(currentTheme.equals(themeFilePath)) {
						isCurrentTheme = true;
					}
				}
				
				// see if the theme is in use
				if(isCurrentTheme) {
					// if it is, show a dialog saying you can't delete current theme
					showDialog(CANNOT_DELETE_THEME);
				} // otherwise...
				else {
					// Bundles first ask which inner theme to delete; that choice then opens the
					// confirm dialog.
					if(isABundle) {
						//display pick a theme to delete
						showDialog(DELETE_BUNDLED_THEME);
					} else {
						//otherwise display the "are you sure you want to delete"
						showDialog(DELETE_THEME);
					}
					
				}
				return true;
			}
		}
		
		// Ids other than the two actions are left to the base activity.
		return super.onMenuItemSelected(featureId, item);
	}
	
	// switches the current theme to the theme at this path
	private void switchToThemeAtPath(String path) {
		// The local WWTheme shadows the theme field; the theme at the path becomes current and the
		// page closes.
		WWTheme theme = new WWTheme(path);
		theme.makeCurrentTheme(this);
		finish();
	}
	
	/**
	 * Kept in a field so onDestroy can detach the same instance that onCreate registered.
	 */
	private BuyButtonObserver buyButtonObserver;
	
	/**
	 * Two refresh overloads handle paid product statuses and free theme integer statuses; update
	 * picks one by the type of the notified data.
	 */
	private class BuyButtonObserver implements Observer {
		public void refresh(Product.Status status) {
			switch (status) {
				// Unpurchased paid themes keep the layout's default button image; free ones switch
				// to the download image.
				case UNPURCHASED:
					buyButton.setEnabled(canDownloadTheme());
					if(theme.isFree()) buyButton.setBackgroundResource(R.drawable.detailed_download_button);
					updateInstallButton(true);
					break;
				case PURCHASED:
					buyButton.setEnabled(canDownloadTheme());
					buyButton.setBackgroundResource(R.drawable.detailed_download_button);
					updateInstallButton(true);
					break;
				// While waiting or downloading the button stays visible but disabled, so a second
				// request cannot start.
				case WAITING:
					buyButton.setEnabled(false);
					updateInstallButton(true);
					break;
				case DOWNLOADING:
					buyButton.setEnabled(false);
					if(theme.isFree()) buyButton.setBackgroundResource(R.drawable.detailed_download_button);
					updateInstallButton(true);
					break;
				case UPDATE:
					buyButton.setEnabled(canDownloadTheme());
					buyButton.setBackgroundResource(R.drawable.detailed_update_button_2);
					updateInstallButton(true);
					break;
				// INSTALLED hides the button only if the files are on disk; otherwise the current
				// button state stays, which DiskCheck may have set to restore.
				case INSTALLED:
					if(availableInFS.get()){
						buyButton.setEnabled(false);  //Only Installed if actually available in FS!
						updateInstallButton(false);
					}
					break;
				default:
					break;
			}
		}
		/**
		 * Free theme statuses: 0 behaves like unpurchased, 1 like downloading, 2 like update and 3
		 * like installed; other values change nothing.
		 */
		public void refresh(int ftStatus){
			switch (ftStatus) {
				case 0:
					buyButton.setEnabled(canDownloadTheme());
					if(theme.isFree()) buyButton.setBackgroundResource(R.drawable.detailed_download_button);
					updateInstallButton(true);
					break;
				case 1:
					buyButton.setEnabled(false);
					if(theme.isFree()) buyButton.setBackgroundResource(R.drawable.detailed_download_button);
					updateInstallButton(true);
					break;
				case 2:
					buyButton.setEnabled(canDownloadTheme());
					buyButton.setBackgroundResource(R.drawable.detailed_update_button_2);
					updateInstallButton(true);
					break;
				case 3:
					if(availableInFS.get()){
						buyButton.setEnabled(false); //Only Installed if actually available in FS!
						updateInstallButton(false);
					}
					break;
				default:
					break;
			}
		}
		/**
		 * Data of any other type is ignored, so a notification without a product or free theme
		 * leaves the buttons unchanged.
		 */
		public void update(Observable observable, Object data) {
			if (data instanceof Product) {
				Product.Status status = ((Product)data).getStatus();
				refresh(status);
			} else if (data instanceof FreeTheme) {
				refresh(((FreeTheme)data).getStatus());
			}
		}
	}
	/**
	 * Fetches the preview JSON off the UI thread and fills the gallery on it; a null result means
	 * the gallery is left without an adapter.
	 */
	private class DownloadPreviewImagesTask extends AsyncTask<String, Void, String> {
		
		@Override
	    protected String doInBackground(String... sUrl) {
			
			InputStream in;   
			try {
				String urlString = sUrl[0];
				// Null url or connection ends the task with a null result instead of throwing.
				if (urlString == null) {
					return null;
				}
				
				URL url = new URL(sUrl[0]);
				URLConnection connection = url.openConnection();
				if (connection == null) {
					return null;
				}
				connection.connect();
				in = (InputStream)connection.getContent();
			
			} catch (Exception e) { 
				e.printStackTrace();
				return null; 
			}
			// The connection content is read as text through an 8 KB buffer.
			BufferedReader r = new BufferedReader(new InputStreamReader(in),8192);
			StringBuilder total = new StringBuilder();
			String line;
			try {
			     while ((line = r.readLine()) != null) {
			         // Lines are joined without separators, which JSON parsing does not mind.
			         total.append(line);
			     }
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			return total.toString();
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Expects an object with an "images" array whose elements each hold a "url" string.
	    	if(result != null) {
	    		ArrayList<String> arrayListURLs = new ArrayList<String>();
		    	try {
		    		JSONObject jsonResult = new JSONObject(result);
		    		JSONArray arrayURLs = jsonResult.getJSONArray("images");
		    		
		    		for(int i = 0; i < arrayURLs.length(); i++) {
		    			// Each element is turned back into a string and parsed again as its own
		    			// object before its url is read.
		    			JSONObject obj = new JSONObject(arrayURLs.get(i).toString());
		    			String toAdd = (String) obj.get("url");
		    			arrayListURLs.add(toAdd);
		    		}
		    	} catch (JSONException e) {
					e.printStackTrace();
		    	}
		    	// After a JSONException the URLs collected so far are still shown, so a bad
		    	// element cuts the gallery short rather than emptying it.
		    	DetailedGalleryAdapter adapter = new DetailedGalleryAdapter(c, 0, arrayListURLs, mBitmapLoader );
		    	previewGallery.setAdapter(adapter);
	    	}
	    }
	}
	/**
	 * Left empty, so a cached dialog keeps the content it was built with until removeDialog forces
	 * a rebuild.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		
	}
	
	/**
	 * Each id configures the builder in its own block; the dialog is built once per id and reused
	 * by showDialog until removed.
	 */
	protected Dialog onCreateDialog(int id) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    // delete dialog
	    if(id == DELETE_THEME) {
		    builder.setTitle("Warning");
		    builder.setIcon(R.drawable.ic_warning);
		    builder.setMessage("Are you sure you want to delete " + theme.getTitle() + "? You may reinstall it in the future for no additional cost.");
		    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {		    		  
		    		// State is set before the background delete runs so the buttons and menu show
		    		// restore at once.
		    		availableInFS.set(false);
		    		buyButton.setEnabled(true); //Since we are deleting mark that now we can restore this thing
		    		updateInstallButton(true);
		    		buyButton.setBackgroundResource(R.drawable.detailed_restore_button_2);
		    		File path = theme.getDownloadPath();
		    		DeleteTheme(theme.getTitle(), path);
		            dialog.dismiss();
		    		invalidateOptionsMenu();
				}
		    });
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
		            dialog.dismiss();
			    }
			});
	    }
	    
	    // cannot delete dialog
	    if(id == CANNOT_DELETE_THEME) {
	    	builder.setTitle("Sorry");
	    	builder.setIcon(R.drawable.ic_warning);
	    	builder.setMessage("You can't delete the active theme. You need to switch themes before deleting this one.");
	    	builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	    }
	    
	    // bundled theme dialog
	    if(id == CHOOSE_BUNDLED_THEME) {
	    	// The chooser lists only the bundle entries that are installed, in the order returned
	    	// by the theme manager.
	    	ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getInstalledThemeBundleDataFromTheme(theme);
	    	CharSequence[] items = new CharSequence[bundleData.size()];
	    	for(int i = 0; i < bundleData.size(); ++i) {
	    		items[i] = bundleData.get(i).name;
	    	}
	    	
	    	builder.setTitle("Choose a theme:");
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            
				@Override
	            public void onClick(DialogInterface dialog, int item) {
			    	// The list is fetched again at click time and the clicked position indexes
			    	// into it, so it must match the order shown.
			    	ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getInstalledThemeBundleDataFromTheme(theme);
	    			String themeFilePath = theme.getDownloadPath().getAbsolutePath() + '/' + bundleData.get(item).path;
	            	switchToThemeAtPath(themeFilePath);
	            	dialog.dismiss();
	            }
	        });
	    }
	    
	    if(id == DELETE_BUNDLED_THEME) {
	    	ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getInstalledThemeBundleDataFromTheme(theme);
	    	CharSequence[] items = new CharSequence[bundleData.size()];
	    	for(int i = 0; i < bundleData.size(); ++i) {
	    		items[i] = bundleData.get(i).name;
	    		Log.d("DELETE", bundleData.get(i).name);
	    	}
	    	
	    	builder.setTitle("Choose a theme:");
	        builder.setItems(items, new DialogInterface.OnClickListener() {
	            
				@Override
	            public void onClick(DialogInterface dialog, int item) {
			    	ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getInstalledThemeBundleDataFromTheme(theme);
			    	
			    	String title = bundleData.get(item).name;
	    			String themeFilePath = theme.getDownloadPath().getAbsolutePath() + '/' + bundleData.get(item).path;
	    			
	    			// These fields carry the choice into the confirm dialog, which reads them when
	    			// it is created.
	    			bundledThemeTitleToDelete = title;
	    			bundledThemePathToDelete = new File(themeFilePath);
	    			
	    			// Removing first forces a fresh confirm dialog, so its message names the entry
	    			// just picked rather than a cached earlier one.
	    			removeDialog(DELETE_BUNDLED_THEME_CONFIRM);
	    			showDialog(DELETE_BUNDLED_THEME_CONFIRM);
	    			dialog.dismiss();
	    			// Both list dialogs are discarded so their entries are rebuilt from disk the
	    			// next time they open.
	    			removeDialog(DELETE_BUNDLED_THEME);
	    			removeDialog(CHOOSE_BUNDLED_THEME);
	            }
	        });
	    }
	    
	    // Uses the title and path stored by the bundle list; they are cleared after the delete is
	    // started.
	    if(id == DELETE_BUNDLED_THEME_CONFIRM) {
	    	builder.setTitle("Warning");
		    builder.setIcon(R.drawable.ic_warning);
		    builder.setMessage("Are you sure you want to delete " + bundledThemeTitleToDelete + "? You may reinstall it in the future for no additional cost.");
		    
		    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {	
		    		//DeleteTheme runs asynchronously, so set the state now: available in file system only if still fully installed
		    		availableInFS.set(ThemeManager.isThemeFullyInstalledInFileSystem(theme));
		    		// Restore stays offered even when other bundle entries remain installed.
		    		buyButton.setEnabled(true); //Since we are deleting mark that now we can restore this thing
		    		updateInstallButton(true);
		    		buyButton.setBackgroundResource(R.drawable.detailed_restore_button_2);
		    		
		    		DeleteTheme(bundledThemeTitleToDelete, bundledThemePathToDelete);
		    		// Cleared only after DeleteTheme has captured them as final parameters.
		    		bundledThemeTitleToDelete = null;
		    		bundledThemePathToDelete = null;
		    		
		            dialog.dismiss();
		    		invalidateOptionsMenu();
				}
		    });
		    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
		            dialog.dismiss();
			    }
			});
	    }
	    

		// An id matching no block yields a bare dialog from the empty builder.
		return builder.create();
	}

	/**
	 * The existence check runs on the caller's thread; the row and file removal happen in a
	 * background task.
	 */
	private void DeleteTheme(final String title, final File path) {	
		// A null or missing path is logged and nothing is deleted.
		if (path == null || !path.exists() ) {
			Log.w("examplecorp", "[ThemeDetail] failed to delete: " + path);
			return; 
		}
		// delete the theme's database row and its files in the background
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void ... unused) {
				ContentResolver cr = getContentResolver();
				String where = "name = ?";
				String[] whereArgs = { title };
				// Removes content provider rows whose name column equals the title; a count other
				// than one is only logged and the files are still deleted.
				int res = cr.delete(ImageProvider.Theme.Themes.CONTENT_URI, where, whereArgs);
				if (res != 1) {
					Log.e("examplecorp", "deleting '" + title + "' affected " + res + " rows");
				}
				String themePath = path.getAbsolutePath();
				File finalPath = new File(themePath);
				// The absolute path is rebuilt into a new File before the recursive delete.
				deleteRecursive(finalPath);
				return null;
			}
		}.execute();		
	}
	/**
	 * Only directories are removed; children are deleted depth first so each folder is empty
	 * before its own delete, and a plain file passed in is left alone.
	 */
	private void deleteRecursive(File fileOrDirectory) {		
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles()) {
	        	if (child.isFile()) {
	        		child.delete();
	        	} else {
	        		deleteRecursive(child);
	        	}
	        }
	        fileOrDirectory.delete();
	        // Each removed directory, nested ones included, posts a menu rebuild to the UI thread
	        // so the actions match what is left on disk.
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	invalidateOptionsMenu();
	            }
	          });	        
	    }
	}
		
	/**
	 * The buy button and the installed image are always shown one at a time: true shows the
	 * button, false the installed image.
	 */
	private void updateInstallButton(boolean shouldBeDownloadButton){
		buyButton.setVisibility(shouldBeDownloadButton ? View.VISIBLE : View.GONE);
		installedButton.setVisibility(shouldBeDownloadButton ? View.GONE : View.VISIBLE);
	}
}
