/*
 * Builds the Android status-bar notifications for theme downloads and installs, from either a
 * Bundle of FREE_THEME_* values (free themes) or a library PurchaseNotificationInfo (IAP
 * products). Both entry points reduce their input to the same six values and pass them to the
 * six-argument buildNotification. That method fills the notification_iap RemoteViews with the
 * message and progress, and shows a progress bar, a spinner or neither depending on the stage. On
 * a successful install, tapping the notification opens the main activity to apply the theme. On a
 * failed download, it opens ProductDetailActivity. The context field is read from
 * UAirship.shared() when an instance is created, so UAirship must already be set up by then.
 */
package com.peldalia.weatherwise.urbanairship;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.peldalia.weatherwise.freethemestore.FreeThemeStore;
import com.peldalia.weatherwise.main;
import com.peldalia.weatherwise.structures.ThemeManager;
import com.urbanairship.UAirship;
import com.urbanairship.iap.BasicPurchaseNotificationBuilder;
import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Product;
import com.urbanairship.iap.PurchaseNotificationBuilder;
import com.urbanairship.iap.PurchaseNotificationInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * This is an extension of purchase notification builder. It allows you to change the PendingIntent of the
 * purchase notification depending on the status of the purchase.
 */
public class CustomPurchaseNotificationBuilder extends BasicPurchaseNotificationBuilder implements
		PurchaseNotificationBuilder
{

	/**
	 * Captured once at construction and used for every PendingIntent, RemoteViews package name and
	 * Intent this builder creates.
	 */
	public Context			context							= UAirship.shared().getApplicationContext();

	/**
	 * Bundle keys read by buildNotification(Bundle); callers that post free theme notifications
	 * must put their values under these names.
	 */
	public static final String	FREE_THEME_IDENTIFER			= "ft_identifier";
	public static final String	FREE_THEME_TITLE				= "ft_title";
	public static final String	FREE_THEME_PROGRESS				= "ft_progress";
	public static final String	FREE_THEME_FLAGS				= "ft_flags";
	public static final String	FREE_THEME_NOTIFICATION_TYPE	= "ft_notification_type";

	/**
	 * Bundle codes translated into the library NotificationType. Any other value leaves both the
	 * type and the message null.
	 */
	public static final int		NOTIFICATION_TYPE_DOWNLOADING		= 0;
	public static final int		NOTIFICATION_TYPE_INSTALL_SUCCESSFUL	= 1;
	public static final int		NOTIFICATION_TYPE_DOWNLOAD_FAILED	= 2;

	/**
	 * Builds a notification from a bundle. This is used by Freethemes because
	 * they won't have a purchase notification info object.
	 * 
	 * @param extras
	 *            the free theme notification values, keyed by the FREE_THEME_* names
	 */
	public Notification buildNotification(Bundle extras)
	{
		PurchaseNotificationInfo.NotificationType notType = null;
		String message = null;
		// Bundle.getInt returns 0 for an absent key, and 0 equals NOTIFICATION_TYPE_DOWNLOADING,
		// so a bundle without a type is shown as a download in progress.
		int notificationType = extras.getInt(FREE_THEME_NOTIFICATION_TYPE);
		String identifier = extras.getString(FREE_THEME_IDENTIFER);
		String title = extras.getString(FREE_THEME_TITLE);
		int progress = extras.getInt(FREE_THEME_PROGRESS);
		int flags = extras.getInt(FREE_THEME_FLAGS);

		if (notificationType == NOTIFICATION_TYPE_DOWNLOADING)
		{
			notType = PurchaseNotificationInfo.NotificationType.DOWNLOADING;
			message = "Downloading " + title + "...";
		}
		else if (notificationType == NOTIFICATION_TYPE_INSTALL_SUCCESSFUL)
		{
			notType = PurchaseNotificationInfo.NotificationType.INSTALL_SUCCESSFUL;
			message = title + " was successfully installed";
		}
		else if (notificationType == NOTIFICATION_TYPE_DOWNLOAD_FAILED)
		{
			notType = PurchaseNotificationInfo.NotificationType.DOWNLOAD_FAILED;
			message = title + " failed to install";
		}

		// With an unrecognised type, notType is null, so the builder hides both the bar and the
		// spinner and keeps the empty default tap action.
		return this.buildNotification(notType, identifier, title, message, progress, flags);

	}

	/**
	 * Build a notification from a purchaseNotificationInfo object. This is used
	 * for determining what notification to display for IAP downloads.
	 */
	@Override
	public Notification buildNotification(PurchaseNotificationInfo notificationInfo)
	{
		
		// The product id is used as the theme identifier. The message text comes from the
		// inherited getNotificationMessage rather than being composed here.
		return this.buildNotification(notificationInfo.getNotificationType(), notificationInfo.getProductId(),
				notificationInfo.getProductName(), this.getNotificationMessage(notificationInfo),
				notificationInfo.getProgress(), notificationInfo.getFlags());

	}
	
	public Notification buildNotification(PurchaseNotificationInfo.NotificationType notType, String themeidentifier,
			String themeName, String message, int progress, int flags)
	{

		// Default tap action is an empty Intent with request code 0. It is replaced only for
		// INSTALL_SUCCESSFUL and DOWNLOAD_FAILED.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		// The theme name becomes the ticker text shown when the notification first appears.
		Notification n = new Notification(R.drawable.weatherwise_notification, themeName, System.currentTimeMillis());

		n.flags = flags;
		n.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_iap);
		n.contentIntent = contentIntent;
		n.contentView.setTextViewText(R.id.status_text, message);
		// The maximum is 100, so progress is read as a percentage: 45 draws a bar 45% full.
		n.contentView.setProgressBar(R.id.status_progress, 100, progress, false);

		PurchaseNotificationInfo.NotificationType type = notType;

		if (type == PurchaseNotificationInfo.NotificationType.DOWNLOADING)
		{
			n.contentView.setViewVisibility(R.id.status_wheel_wrapper, View.GONE);
			n.contentView.setViewVisibility(R.id.status_progress_wrapper, View.VISIBLE);
			n.contentView.setProgressBar(R.id.status_progress, 100, progress, false);
		}
		else if (type == PurchaseNotificationInfo.NotificationType.VERIFYING_RECEIPT
				|| type == PurchaseNotificationInfo.NotificationType.DECOMPRESSING)
		{
			n.contentView.setViewVisibility(R.id.status_progress_wrapper, View.GONE);
			n.contentView.setViewVisibility(R.id.status_wheel_wrapper, View.VISIBLE);
		}
		else
		{
			n.contentView.setViewVisibility(R.id.status_wheel_wrapper, View.GONE);
			n.contentView.setViewVisibility(R.id.status_progress_wrapper, View.GONE);
		}
		
		if(type == PurchaseNotificationInfo.NotificationType.INSTALL_SUCCESSFUL)
		{
			//product installed...set the notification to go to the main activity...and bring up the theme
	
			try
			{		
				ThemeWrapper theme = null;
				// The identifier is looked up in the IAP inventory first. When no product matches,
				// it is treated as a free theme id.
				Product prod = IAPManager.shared().getInventory().getProduct(themeidentifier);
				
				if(prod == null)
				{
					FreeTheme ft = FreeThemeStore.getInstance().getFreeTheme(themeidentifier);
					theme = new ThemeWrapper(ft);
				}
				else
				{
	           		theme = new ThemeWrapper(prod);
	        	}

				File file = theme.getDownloadPath();
            
				// The bundle JSON in the download folder may list several themes. Only the first
				// entry's path is used; with no entries, the download folder itself is used.
				ArrayList<ThemeManager.BundledThemeData> bundleData = ThemeManager.getBundleDataFromJSONFile(ThemeManager.getBundleJsonFileAtDownloadPath(file));

				String pathToUse = null;
        				
				if(bundleData.size() > 0)
				{
					// For example, download path /data/t and first entry path "day" give
					// "/data/t/day".
					pathToUse = file.getAbsolutePath() + "/" + bundleData.get(0).path;
				}
				else
				{
					pathToUse = file.getAbsolutePath();
				}
       		
				Intent i = new Intent(context, main.class);
				i.setAction("com.peldalia.weatherwise.action.CHANGE_THEME");
				i.putExtra("uatheme", pathToUse);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// The request code is derived from the identifier's hash, so each theme gets its
				// own PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when that
				// PendingIntent already exists. String.valueOf turns a null identifier into "null"
				// instead of throwing.
				n.contentIntent = PendingIntent.getActivity(context, String.valueOf(themeidentifier).hashCode(), i,
						PendingIntent.FLAG_UPDATE_CURRENT);
			} 
			catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		else if(type == PurchaseNotificationInfo.NotificationType.DOWNLOAD_FAILED)
		{
			// Opens the detail screen for the theme that failed, keyed by the same "theme_id"
			// extra used elsewhere.
			Intent i = new Intent(context, ProductDetailActivity.class);
			i.putExtra("theme_id", themeidentifier);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			n.contentIntent = PendingIntent.getActivity(context, String.valueOf(themeidentifier).hashCode(), i,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		return n;
	}
	
}
