package com.peldalia.weatherwise.freethemestore;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.structures.ThemeManager;
import com.peldalia.weatherwise.structures.WWTheme;
import com.peldalia.weatherwise.urbanairship.CustomPurchaseNotificationBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton whose observers are notified each time the store status changes. The status starts as
 * STORE_DOWNLOADING before any load.
 */
public class FreeThemeStore extends Observable{
	
	private static FreeThemeStore instance = null;
	public static final int STORE_DOWNLOADING = 0;
	public static final int STORE_SUCCESS = 1;
	public static final int STORE_FAILURE = 2;
	
	private Context context = null;
	private int currentStoreStatus = STORE_DOWNLOADING;
	
	/*
	 * References to the JSON data downloaded
	 */
	public static final String FREE_THEMES_ARRAY = "freethemes";
	public static final String FREE_THEME_NAME = "name";
	public static final String FREE_THEME_IDENTIFIER = "identifier";
	public static final String FREE_THEME_DESCRIPTION = "description";
	public static final String FREE_THEME_THUMBNAILURL = "thumbnail";
	public static final String FREE_THEME_PREVIEWURL = "preview";
	public static final String FREE_THEME_DOWNLOADURL = "downloadurl";
	public static final String FREE_THEME_VERSION = "version";
	
	/*
	 * A list of free themes downloaded
	 */
	private ArrayList<FreeTheme> listOfFreeThemes;
	
	/*
	 * Used to flag auto popup of Bond.
	 */
	private boolean autoUseBondTheme;
	
	protected FreeThemeStore(Context ctx) {
		context = ctx;
	}
	
	/*
	 * Should be called when the application is started to create the free theme store
	 */
	public static void LaunchFreeThemeStore(Context ctx) {
		// Synchronized so concurrent launches create a single instance, and later calls keep the
		// first context. getInstance returns null until this has run.
		synchronized (FreeThemeStore.class) {
			if (instance == null) instance = new FreeThemeStore(ctx);
		}
	}
	
	/*
	 * returns the instance of free theme store;
	 */
	public static FreeThemeStore getInstance() {
		return instance;
	}
	
	/*
	 * Returns the context bound to the FreeThemeStore
	 */
	public Context getContext() {
		return context;
	}
	
	/*
	 * This function will trigger the download of the free themes from the server
	 */
	public void loadFreeThemes() {
		new FreeThemeDataDownloader().execute();
	};
	
	/*
	 * 
	 * This function will update the status of the current store - (downloading/success/failure)
	 * This will also notify all of the subscribers who need to be informed when we have updated
	 */
	private void updateStatus(int status) {
		// Other values are ignored without notifying anyone. On success the Bond prompt runs after
		// observers have been told.
		if (status==STORE_DOWNLOADING || status==STORE_SUCCESS || status==STORE_FAILURE) {
			this.currentStoreStatus = status;
			//notify observers
			this.setChanged();
			this.notifyObservers();
			if (currentStoreStatus == STORE_SUCCESS) getInstance().promptForBondTheme();
		}
	}
	
	/*
	 * 
	 * Returns the current status of the store - (downloading/success/failure)
	 */
	public int getStoreStatus() {
		return currentStoreStatus;
	}
	
	/*
	 * Returns the list of free themes currently found in the store
	 */
	public ArrayList<FreeTheme> getFreeThemes() {
		return listOfFreeThemes;
	}
	
	/*
	 * 
	 * Returns the free theme given the theme_name identifier
	 */
	public FreeTheme getFreeTheme(String identifiername) {
		if (listOfFreeThemes==null) return null;
		Iterator<FreeTheme> iter = listOfFreeThemes.iterator();
		while(iter.hasNext()) {
			FreeTheme ft = iter.next();
			// First match wins. A null identifiername matches nothing and yields null.
			if (ft.identifier.equals(identifiername)) {
				return ft;
			}
		}
		return null;
	}
	
	/*
	 * 
	 * Function call to launch an intent service to download the free theme
	 */
	public void downloadFreeTheme(Context ctx, FreeTheme fTheme) {
		Intent downloadintent = new Intent(ctx, FreeThemeDownloadService.class);
		//sending the ID of the theme we want to download
		downloadintent.putExtra(FreeThemeDownloadService.FREE_THEME_IDENTIFIER, fTheme.identifier);
		
		// Creates a new receiver for the download progress
		downloadintent.putExtra(FreeThemeDownloadService.DOWNLOAD_RECEIVER,
		        	new FreeThemeDownloadReceiver(new Handler(), ctx, fTheme));
		    // Starts the IntentService
		ctx.startService(downloadintent);
	}


	

	/*
	 * 
	 * This class contains the task to loadin data about the free themes from the server
	 * 
	 */
	public class FreeThemeDataDownloader extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... unused) {
			// The list is replaced before the request. During a load, and after a failure, readers
			// see the new list holding whatever was parsed before the error, possibly nothing.
			listOfFreeThemes = new ArrayList<FreeTheme>();
			try {
				String jsonData = downloadUrl("https://freethemes.example/theme_downloads/freethemes.php?platform=android");
				JSONObject jsonFreeThemes = new JSONObject(jsonData);
				JSONArray arrayOfFreeThemes = jsonFreeThemes.getJSONArray(FreeThemeStore.FREE_THEMES_ARRAY);
				for (int i=0; i < arrayOfFreeThemes.length(); i++) {
					JSONObject jsObj = arrayOfFreeThemes.getJSONObject(i);
					FreeTheme fTheme = new FreeTheme(jsObj, context);
					listOfFreeThemes.add(fTheme);
				}

			} catch (Exception ex) {
				Log.e("themestore", "[FreeThemeStore] Error: could not retrieve json data for free themes");
				ex.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so store observers and the Bond dialog are handled there.
			if (result) updateStatus(STORE_SUCCESS);
			else updateStatus(STORE_FAILURE);
		}
		
		private String downloadUrl(String myurl) throws IOException {
	        InputStream is = null;

	        try {
	            URL url = new URL(myurl);
	            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	            conn.setReadTimeout(10000 /* milliseconds */);
	            conn.setConnectTimeout(15000 /* milliseconds */);
	            conn.setRequestMethod("GET");
	            conn.setDoInput(true);
	            // Starts the query
	            conn.connect();
	            // The code is only logged. For an HTTP error status, getInputStream throws
	            // IOException, which reaches the catch in doInBackground.
	            int response = conn.getResponseCode();
	            Log.d("themestore", "The response is: " + response);
	            is = conn.getInputStream();

	            // Convert the InputStream into a string
	            return streamToString(is);

	            // Makes sure that the InputStream is closed after the app is
	            // finished using it.
	        } finally {
	            if (is != null) {
	                is.close();
	            } 
	        }
	    }
		
		private String streamToString(InputStream in) throws IOException {
		    StringBuilder out = new StringBuilder();
		    // readLine drops line breaks, so the lines are joined directly: '{', '"a":1', '}' on
		    // three lines become {"a":1}. JSON treats those breaks as whitespace, so parsing is
		    // unaffected.
		    BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
		    String line = br.readLine();
		    while(line != null){
		            out.append(line);
		            line = br.readLine();
		    }
		    br.close();
		    return out.toString();
		}
	}
	
	
	
	
	
	
	/*
	 * 
	 * This class is a custom ResultReceiver which passes data from the download service back to the notification to show
	 * the progress
	 */
	private class FreeThemeDownloadReceiver extends ResultReceiver {
		private Context context = null;
		private FreeTheme fTheme = null;
		private NotificationManager mNotManager;
		private Notification notification = null;

        private long timeOfLastProgressUpdate = 0;
        

		public FreeThemeDownloadReceiver(Handler handler, Context ctx, FreeTheme ft) {
	        super(handler);
	        context = ctx;
	        fTheme = ft;
	        

			Bundle bundle = new Bundle();
			// notification type 0: downloading
			bundle.putInt("ft_notification_type", 0);
			bundle.putString("ft_identifier", fTheme.identifier);
			bundle.putString("ft_title", fTheme.name);
			bundle.putInt("ft_progress", 0);
			bundle.putInt("ft_flags", Notification.FLAG_ONGOING_EVENT);
			CustomPurchaseNotificationBuilder cpnb = new CustomPurchaseNotificationBuilder();
			notification = cpnb.buildNotification(bundle);
			mNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The tag is the identifier and the id is 0, so each theme owns one notification slot
			// and every later notify replaces the earlier one.
			mNotManager.notify(fTheme.identifier, 0, notification);

	    }

		
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        super.onReceiveResult(resultCode, resultData);
	        if (resultCode == FreeThemeDownloadService.DOWNLOAD_PROGRESS_UPDATE) {
	        	// Only update the view every 200 milliseconds to avoid lags
		        	if (System.currentTimeMillis() - timeOfLastProgressUpdate > 200) {
		        		timeOfLastProgressUpdate = System.currentTimeMillis();
		        		int updateProgress = resultData.getInt(FreeThemeDownloadService.DOWNLOAD_PROGRESS);
		        		// Changes the stored notification's view in place and reposts it. The
		        		// builder's layout must contain R.id.status_progress.
		        		notification.contentView.setProgressBar(R.id.status_progress, 100, updateProgress,false);
		        		mNotManager.notify(fTheme.identifier, 0, notification);
		        	}
	        } else
	        if (resultCode == FreeThemeDownloadService.DOWNLOAD_SUCCESS) {
	        	// downloaded successfully, send to unzip task
	        	
	        	notification.contentView.setProgressBar(R.id.status_progress, 100, 100,false);
	        	mNotManager.notify(fTheme.identifier, 0, notification);
	        	// The bar stays full and ongoing until UnzipTask posts the final notification into
	        	// the same slot.
	        	new UnzipTask(context).execute(fTheme);
	        } else if (resultCode == FreeThemeDownloadService.DOWNLOAD_FAILED) {
	        	//failed to download so stop the notification
	        	fTheme.setCurrentlyDownloading(false);
	        	fTheme.forceStatusUpdate();
	        	Bundle bundle = new Bundle();
				// notification type 2: failed
				bundle.putInt("ft_notification_type", 2);
				bundle.putString("ft_identifier", fTheme.identifier);
				bundle.putString("ft_title", fTheme.name);
				bundle.putInt("ft_progress", 0);
				bundle.putInt("ft_flags", Notification.FLAG_AUTO_CANCEL);
				CustomPurchaseNotificationBuilder cpnb = new CustomPurchaseNotificationBuilder();
				notification = cpnb.buildNotification(bundle);
				mNotManager.notify(fTheme.identifier, 0, notification);
	        	HashMap<String,String> params1 = new HashMap<String,String>();
	        	params1.put("t", fTheme.identifier);
	        	params1.put("reason", "failed to download .zip from server");
	            FlurryAgent.onEvent("FreeThemeStore - Free Theme Install Failed", params1);            
	        }
	    }
	}
	
	
	
	
	/*
	 * This class will handle the unzipping of theme contents and stop the notification progress
	 */
	private class UnzipTask extends AsyncTask<FreeTheme, Void, Boolean> {
		private Context context = null;
		private FreeTheme fTheme = null;
		
		public UnzipTask(Context ctx) {
			context = ctx;
		}
		

		@Override
		protected Boolean doInBackground(FreeTheme... params) {
			fTheme = params[0];
			if (fTheme==null) return false;
			// Unpacks into the directory that holds the zip, and the archive itself is left in
			// place.
			return unpackZip(fTheme.getDeviceDownloadPath().getAbsolutePath() + "/", fTheme.getDeviceDownloadPath().getAbsolutePath() + "/"+ FreeThemeDownloadService.ZIP_FILE);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
	        NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (result) {
				Bundle bundle = new Bundle();
				// notification type 1: completed successfully
				bundle.putInt("ft_notification_type", 1);
				bundle.putString("ft_identifier", fTheme.identifier);
				bundle.putString("ft_title", fTheme.name);
				bundle.putInt("ft_progress", 100);
				bundle.putInt("ft_flags", Notification.FLAG_AUTO_CANCEL);
				CustomPurchaseNotificationBuilder cpnb = new CustomPurchaseNotificationBuilder();
				Notification notification = cpnb.buildNotification(bundle);
				nManager.notify(fTheme.identifier, 0, notification);
		        //tell the free theme the installed version
			    fTheme.setSavedVersion(fTheme.version, context);
				// send the theme to the server for an accurate count
		        ThemeManager.syncInventory(context.getApplicationContext());
		        
		        // autoUseBondTheme is not tied to an identifier. The first install that succeeds
		        // while it is set gets applied, and clearing it limits this to once.
		        if (ThemeManager.shouldPushUserToBondTheme(FreeThemeStore.this.context)) {
		        	if (autoUseBondTheme) {
		        		autoUseBondTheme = false;
				        String themeFilePath = fTheme.getDeviceDownloadPath().getAbsolutePath();        
				        WWTheme wtheme = new WWTheme(themeFilePath);
				       	wtheme.makeCurrentTheme(context);
		        	}
		        }
		        
	        	HashMap<String,String> params1 = new HashMap<String,String>();
	        	params1.put("t", fTheme.identifier);
	            FlurryAgent.onEvent("FreeThemeStore - Free Theme Successful Install", params1);            
		        
			} else {
				Bundle bundle = new Bundle();
				// notification type 2: failed
				bundle.putInt("ft_notification_type", 2);
				bundle.putString("ft_identifier", fTheme.identifier);
				bundle.putString("ft_title", fTheme.name);
				bundle.putInt("ft_progress", 0);
				bundle.putInt("ft_flags", Notification.FLAG_AUTO_CANCEL);
				CustomPurchaseNotificationBuilder cpnb = new CustomPurchaseNotificationBuilder();
				Notification notification = cpnb.buildNotification(bundle);
				nManager.notify(fTheme.identifier, 0, notification);
	        	HashMap<String,String> params1 = new HashMap<String,String>();
	        	params1.put("t", fTheme.identifier);
	        	params1.put("reason", "failed to unzip theme assets");
	            FlurryAgent.onEvent("FreeThemeStore - Free Theme Install Failed", params1);            
			}
        	// Runs after both outcomes, so the theme leaves FTDownloading once the unzip has
        	// finished.
        	fTheme.setCurrentlyDownloading(false);
        	fTheme.forceStatusUpdate();
			
			
		}
		
		
	    /**
	     * Unzips a zip file into the given directory.
	     * @param dirPath destination directory
	     * @param zipFilePath the absolute path of the zip file to unzip
	     * @return true if sucessful
	     */
	    private boolean unpackZip(String dirPath, String zipFilePath) {
	        try {
	            ZipFile zipFile = new ZipFile(zipFilePath);
	            Enumeration<? extends ZipEntry> entries = zipFile.entries();

	            while (entries.hasMoreElements()) {
	                ZipEntry ze = entries.nextElement();

	                // Need to create directories if not exists, or
	                // it will generate an Exception...
	                if (ze.isDirectory()) {
	                    // Directory entries go through the same containment check as files.
	                    File fmd = entryFile(dirPath, ze.getName());
	                    fmd.mkdir();
	                    continue;
	                }

	                File extractedFile = entryFile(dirPath, ze.getName());
	                
	    	        OutputStream out = new BufferedOutputStream(new FileOutputStream(extractedFile),8192);
	    	        copyInputStream(zipFile.getInputStream(ze), out);
	            }
	            zipFile.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }

	        return true;
	    }

	    /**
	     * Resolves a zip entry name against the destination directory and
	     * makes sure the result stays inside that directory.
	     */
	    private File entryFile(String dirPath, String entryName) throws IOException {
	        // Canonical paths resolve ".." parts. Example with dirPath "/d/theme_bond/":
	        // "img/a.png" passes, while "../other/x" resolves to "/d/other/x" and throws, which
	        // makes unpackZip return false.
	        String basePath = new File(dirPath).getCanonicalPath();
	        File target = new File(dirPath + entryName);
	        String targetPath = target.getCanonicalPath();
	        // The added separator keeps "/d/theme_bond2/x" from passing as a prefix match of
	        // "/d/theme_bond". The equals case admits an entry that names the directory itself.
	        if (!targetPath.equals(basePath)
	                && !targetPath.startsWith(basePath + File.separator)) {
	            throw new IOException("Zip entry outside target directory: " + entryName);
	        }
	        return target;
	    }
	    
	    public final void copyInputStream(InputStream in, OutputStream out)
	    		  throws IOException
	    		{
	    		  byte[] buffer = new byte[1024];
	    		  int len;

	    		  while((len = in.read(buffer)) >= 0)
	    		    out.write(buffer, 0, len);

	    		  // Closes both streams, including the caller's output stream.
	    		  in.close();
	    		  out.close();
	    		}
	    
	}

	
	/*
	 * Asks the user once whether to download the free Bond theme
	 */
	private static final String BOND_PROMPT = "bond_prompt";
	/**
	 * Asked at most once per install data, and only for a listed theme_bond whose status is
	 * FTNotInstalled. FTHasUpdate or FTInstalled does not prompt.
	 */
	public void promptForBondTheme()
	{
		
		if (!ThemeManager.shouldPushUserToBondTheme(context)) {
			return;
		}
		
		
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    boolean hasPrompted = sp.getBoolean(BOND_PROMPT, false);
	    if (!hasPrompted) 
	    {
	    	final FreeTheme bondTheme = getFreeTheme("theme_bond");
	    	if (bondTheme!=null) {
	    		if (bondTheme.getStatus() == FreeTheme.FTNotInstalled) {
					AlertDialog.Builder adracedialog = new AlertDialog.Builder(context);
					
			//display message for skyfall bond theme
					adracedialog.setMessage("Would you like to download the free 007 SKYFALL weather theme?").setTitle("Free Skyfall Theme");
					
					adracedialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) { 
			            	//User accepted the Bond theme
			            	autoUseBondTheme = true;
			            	downloadFreeTheme(context, bondTheme);

		                    dialog.dismiss();
			            }
			         });
					
					
					adracedialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            	dialog.dismiss();
			            }
			         });
					
					
					AlertDialog alert11 = adracedialog.create();
					alert11.show();
						
						// Written when the dialog is shown, not when it is answered, so closing it
						// without choosing still counts as prompted.
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean(BOND_PROMPT, true);
						spe.commit();
						
					}
		    }
	    }
	}
	
}
