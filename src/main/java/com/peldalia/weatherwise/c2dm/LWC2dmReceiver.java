/*
 * Handles C2DM broadcasts: registration results and pushed messages. RegisterC2DM starts either
 * registration or unregistration, depending on the push-enabled preference. A REGISTRATION
 * broadcast stores the id in private prefs and posts it to the server on a background AsyncTask. A
 * successful post sets a flag that RegisterC2DM later reads to decide whether to unregister. A
 * RECEIVE broadcast becomes a status-bar notification that opens a link or MainActivity, unless
 * the user has turned push off.
 */
package com.peldalia.weatherwise.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LWC2dmReceiver extends BroadcastReceiver {
	
	/**
	 * Private prefs file read and written by handleRegistration, onPostExecute and RegisterC2DM;
	 * it holds the registration id and the server flag.
	 */
	private static String PREF_NAME = "lwc2dmpref";
	private static String REGISTRATION_KEY = "c2dmRegistrationKey";
	/**
	 * Set to true only after the server accepts the id; RegisterC2DM reads it with a default of
	 * false.
	 */
	private static String HAS_BEEN_REGISTERED_KEY = "c2dmHasBeenRegistered";
	
	private static String APP_NAME = "ww";
	/**
	 * Results returned by the background task; only REGISTRATION_SUCCESS causes a prefs write in
	 * onPostExecute.
	 */
	private static int NO_REGISTRATION_ID = 0;
	private static int REGISTRATION_FAIL = 1;
	private static int REGISTRATION_SUCCESS = 2;
	
	/**
	 * Used as notification ids, so a new link notification replaces the previous link one and a
	 * new message replaces the previous message, while one of each can be shown at once.
	 */
	private static int MESSAGE_NOTIFICATION = 1;
	private static int LINK_NOTIFICATION = 2;
	
	public static final String C2DMGoogleAccount = "c2dm-sender@mail.example";
	
	public static final String lwC2DMRegistrationURL = "https://push.example/android/index.php";
	/**
	 * Form field names sent in the POST body to the registration URL.
	 */
	public static final String lwC2DMDeviceVar = "device";
	public static final String lwC2DMOSVerVar = "os";
	public static final String lwC2DMIsDevVar = "isDev";
	public static final String lwC2DMRegistrationIDVar = "token";
	public static final String lwC2DMAppVar = "app";
	public static final String lwC2DMAppVersionVar = "appVer";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			//we're receiving our registration id
			handleRegistration(context, intent);
		} else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			//we got our message! notify the user	
			handleMessage(context, intent);
		}
	}
	
 	/**
 	 * Branch order matters: an intent carrying "error" is dropped even if it also carries a
 	 * registration id.
 	 */
 	private void handleRegistration(Context context, Intent intent) {
 		String registration = intent.getStringExtra("registration_id"); 
		if (intent.getStringExtra("error") != null) {
		    // Registration failed, nothing is done
			
		} else if (intent.getStringExtra("unregistered") != null) {
		    // unregistration done
			
			//forget our id!
			SharedPreferences c2dmPrefs = context.getSharedPreferences(LWC2dmReceiver.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = c2dmPrefs.edit();
			// Putting a null string has the same effect as removing the key.
			editor.putString(LWC2dmReceiver.REGISTRATION_KEY, null);
			editor.commit();
			
			
		} else if (registration != null) {
			SharedPreferences c2dmPrefs = context.getSharedPreferences(LWC2dmReceiver.PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = c2dmPrefs.edit();
			// The id is saved before the upload, so it stays stored locally even if the server
			// post fails.
			editor.putString(REGISTRATION_KEY, registration);
			editor.commit();
			
			//send our registration id to the server
			//wrapper around doInBackground to run network operations on non-UI thread
		    AsyncTask<RegistrationIdUpdateWrapper, Void, Integer> ts = new AsyncTask<RegistrationIdUpdateWrapper, Void, Integer>() {
		    	// Set in doInBackground and read in onPostExecute, which runs after it. When
		    	// params is empty this stays null, but the result is then NO_REGISTRATION_ID and
		    	// onPostExecute does not touch it.
		    	private Context context;
		    	@Override
		    	protected Integer doInBackground(RegistrationIdUpdateWrapper... params)
		        {
		    		if(params.length < 1)
		    			return NO_REGISTRATION_ID;
		    		String registration_id = params[0].id;
		    		context = params[0].context;
		    		
		    		//send id to server
		    		HttpClient httpclient = new DefaultHttpClient();
		    	    HttpPost httppost = new HttpPost(lwC2DMRegistrationURL);
		    	    String returnMessage = "";
		    	    
		    	    try {
		    	        // Add your data
		    	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    	        // For example, model "X1" and device "x1dev" give "X1(x1dev)".
		    	        nameValuePairs.add(new BasicNameValuePair(lwC2DMDeviceVar, Build.MODEL + "(" + Build.DEVICE + ")"));
		    	        nameValuePairs.add(new BasicNameValuePair(lwC2DMOSVerVar, Build.VERSION.RELEASE));
		    	        nameValuePairs.add(new BasicNameValuePair(lwC2DMIsDevVar, "0"));
		    	        nameValuePairs.add(new BasicNameValuePair(lwC2DMRegistrationIDVar, registration_id));
		    	        nameValuePairs.add(new BasicNameValuePair(lwC2DMAppVar, APP_NAME));
		    	        
		    			String appVersion;
		    			try {
		    				// Any failure to read the package info falls back to the value from
		    				// Utils.getAppVersionCode. The "" + prefix turns either value into a
		    				// string.
		    				appVersion = "" + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
		    			}
		    			catch(Exception e) {
		    				appVersion = "" + Utils.getAppVersionCode(this.context.getApplicationContext());
		    			}
		    			nameValuePairs.add(new BasicNameValuePair(lwC2DMAppVersionVar, appVersion));
		    			
		    	        // Encodes the pairs as an application/x-www-form-urlencoded body. The
		    	        // constructor's encoding exception is an IOException and is caught below.
		    	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    	        // Execute HTTP Post Request
		    	        HttpResponse response = httpclient.execute(httppost);
		    	        InputStream is = response.getEntity().getContent();
		    	        BufferedReader r = new BufferedReader(new InputStreamReader(is));
		    	        StringBuilder total = new StringBuilder();
		    	        String line;
		    	        // Lines are joined without separators, so a body of "ok" then "error"
		    	        // becomes "okerror".
		    	        while ((line = r.readLine()) != null) {
		    	            total.append(line);
		    	        }
		    	        returnMessage = total.toString();
		    	        
		    	        int responseStatusCode = response.getStatusLine().getStatusCode();
		    	        
		    	        //successful only if the status is OK and the response doesn't contain the string error
		    	        if(returnMessage.toLowerCase().contains("error") || responseStatusCode != HttpStatus.SC_OK) return REGISTRATION_FAIL;
		    	        return REGISTRATION_SUCCESS;
		    	    } catch (ClientProtocolException e) {
		    	    	// Protocol and I/O failures both map to REGISTRATION_FAIL; other
		    	    	// exceptions are not caught here.
		    	    	return REGISTRATION_FAIL;
		    	    } catch (IOException e) {
		    	    	return REGISTRATION_FAIL;
		    	    }
		    	}
		
		    	@Override
		        protected void onPostExecute(Integer result)
		        {
		    		// The Integer is unboxed for the comparison. Fail and no-id results leave the
		    		// stored flag at its earlier value.
		    		if(result == REGISTRATION_SUCCESS)
		    		{
		    			/* mark that our id has reached the server */
		    			SharedPreferences c2dmPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		    			SharedPreferences.Editor editor = c2dmPrefs.edit();
		    			editor.putBoolean(HAS_BEEN_REGISTERED_KEY, true);
		    			editor.commit();
		    		}
		    		else if(result == REGISTRATION_FAIL)
		    		{
		    		}
		
		        }
		    };
		    
		    // The wrapper carries the id and the receiver's context as the task's single
		    // parameter.
		    ts.execute(new RegistrationIdUpdateWrapper(registration, context));
		} //end if-else stair
	}
	
	private void handleMessage(Context context, Intent intent) {
		/* first, see if push notifications are enabled */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// The preference defaults to true, so push stays on until the user turns it off.
		if(prefs.getBoolean(context.getString(R.string.pref_c2dm_enabled), true))
		{
			Bundle extras = intent.getExtras();
			String message = extras.getString("message");
			String link = extras.getString("link");
			String title = extras.getString("title");
			
			Intent notificationIntent;
			int notificationID;
			
			//check if we're trying to just open a URL
			if(link != null && !link.equals(""))
			{
				notificationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
				notificationID = LINK_NOTIFICATION;
			}
			//check if we're trying to bring up the main activity
			else if(message != null && !message.equals(""))
			{
				notificationIntent = new Intent(context, MainActivity.class);
				notificationID = MESSAGE_NOTIFICATION;
			}
			else
			{
				//we don't have enough information to do anything sensible
				return;
			}
			
	        // Request code 0 with no flags; tapping launches notificationIntent.
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
	        
	        String ns = Context.NOTIFICATION_SERVICE;
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	
	        int icon = R.drawable.weatherwise_notification;
	        // Used when the pushed title is null or empty.
	        CharSequence contentTitle = "Weatherwise";
	        if(title != null && !title.equals(""))
	        	contentTitle = title;
	        // On the link path with no message, both the content text and the ticker text are
	        // null.
	        CharSequence contentText = message;
	        CharSequence tickerText = message;
	        long when = System.currentTimeMillis();
	        
	        Notification notification = new Notification(icon, tickerText, when);
	        
	        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
	
	        notification.defaults |= Notification.DEFAULT_SOUND;
	        notification.defaults |= Notification.DEFAULT_VIBRATE;
	        
	        // The notification is removed from the status bar once tapped.
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        
	        mNotificationManager.notify(notificationID, notification);
		}
	}
	
	//registers with C2DM, or unregisters when push notifications are disabled
	public static void RegisterC2DM(Context context)
	{
		// Reads the same enable preference, with the same default, as handleMessage.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		/* if push notifications are disabled, then unregister from server */
		if(!prefs.getBoolean(context.getString(R.string.pref_c2dm_enabled), true))
		{
			SharedPreferences c2dmPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			boolean hasBeenRegistered = c2dmPrefs.getBoolean(HAS_BEEN_REGISTERED_KEY, false);
			
			// UNREGISTER is sent only if an earlier upload to the server succeeded. Otherwise
			// nothing is sent.
			if(hasBeenRegistered)
			{
				Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
				// The C2DM service uses the "app" PendingIntent to identify the calling
				// application.
				unregIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
				context.startService(unregIntent);
			}
			//since we're disabling service, we don't need to enable it, just turn c2dm off and exit here
			return;
		}
		
		//notifications are enabled, register
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0)); // boilerplate
		// The sender account whose messages this device will accept.
		registrationIntent.putExtra("sender", C2DMGoogleAccount);
		context.startService(registrationIntent);
	}
	
	/**
	 * Bundles the id and context because AsyncTask takes parameters of one type.
	 */
	private class RegistrationIdUpdateWrapper
	{
		public String id;
		public Context context;
		public RegistrationIdUpdateWrapper(String id, Context c)
		{
			this.id = id;
			context = c;
		}
	}
}
