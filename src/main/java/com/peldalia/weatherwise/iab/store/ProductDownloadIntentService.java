/*
 * Runs on the IntentService worker thread to fetch and install a product's files. It reads product
 * and bundle IDs plus purchase receipt data from the intent and looks them up in LWStore. A free
 * product needs one server call for a download URL; a paid one needs a session, then receipt
 * validation, then a product or bundle-product URL request. download then follows redirects,
 * writes the body to product.zip inside a freshly emptied product directory, unpacks it, deletes
 * the zip and reports the result by local broadcast. Along the way the product's in-app state is
 * switched to verifying or downloading and put back after each handled outcome, and progress goes
 * both to the product and to a notification kept by DownloadNotificationHelper.
 */
package com.peldalia.weatherwise.iab.store;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWInAppProduct;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductBundle;
import com.peldalia.weatherwise.iab.serverapi.WWIABServerAPI;
import com.peldalia.weatherwise.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class performs the actual download for LWProducts. It also performs
 * all the necessary web communication and verification steps.
 **/
public class ProductDownloadIntentService extends IntentService {
    /**
     * Log tag used only for the server-step failures in downloadProduct; download and its redirect
     * loop log under other tags.
     */
    private static final String TAG = "ProductDownloadIntentService";
    /**
     * Intent extra keys a sender must fill before starting the service. The two IDs are read as
     * ints defaulting to -1, and a bundle ID of -1 means the product is downloaded on its own
     * rather than as part of a bundle; the receipt data and signature are only used for paid
     * products.
     */
    public static final String PRODUCT_DOWNLOAD_EXTRA_PRODUCT_ID = "product_download_extra_product_id";
    public static final String PRODUCT_DOWNLOAD_EXTRA_BUNDLE_ID = "product_download_extra_bundle_id";
    public static final String PRODUCT_DOWNLOAD_EXTRA_RECEIPT_DATA = "product_download_extra_receipt_data";
    public static final String PRODUCT_DOWNLOAD_EXTRA_DATA_SIGNATURE = "product_download_extra_data_signature";

    /**
     * Assigned in onCreate, so it is null until the service is created; broadcastDownloadFinished
     * depends on that order.
     */
    private LocalBroadcastManager mBroadcastManager = null;
    /**
     * Shared store singleton, fetched when the service object is constructed, that maps the
     * intent's IDs to product and bundle objects.
     */
    private LWStore lwStore = LWStore.getInstance();


    /**
     * IntentService needs a name for its worker thread; it handles queued intents one at a time,
     * so two downloads never run at once within this service.
     */
    public ProductDownloadIntentService() {
        super("ProductDownloadIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread. Looks up the product and, only when a bundle ID was supplied, the
     * bundle, then hands both with the receipt data to downloadProduct; the outcome is reported
     * through a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        int productID = intent.getIntExtra(PRODUCT_DOWNLOAD_EXTRA_PRODUCT_ID, -1);
        int bundleID = intent.getIntExtra(PRODUCT_DOWNLOAD_EXTRA_BUNDLE_ID, -1);
        String receiptData = intent.getStringExtra(PRODUCT_DOWNLOAD_EXTRA_RECEIPT_DATA);
        String signature = intent.getStringExtra(PRODUCT_DOWNLOAD_EXTRA_DATA_SIGNATURE);
        LWProduct product = lwStore.getProduct(productID);
        LWProductBundle bundle = null;
        if (bundleID != -1) {
            bundle = lwStore.getBundle(bundleID);
        }
        downloadProduct(product, bundle, receiptData, signature);
    }

    /**
     * Sends the local broadcast that listeners wait on. The product identifier is always included
     * so a receiver can match it, and the directory path is added only on success, so failure
     * broadcasts carry no path extra.
     */
    private void broadcastDownloadFinished(LWProduct product, boolean success, String filePath) {
        Intent downloadFinishedIntent = new Intent("lwstore_download_finished_action");
        downloadFinishedIntent.putExtra("lwstore_broadcast_extra_success", success);
        downloadFinishedIntent.putExtra(
                "lwstore_broadcast_extra_product_identifier", product.getProductIdentifier()
        );
        if (success) {
            downloadFinishedIntent.putExtra(
                    "lwsotre_broadcast_extra_download_file_path", filePath
            );
        }
        mBroadcastManager.sendBroadcast(downloadFinishedIntent);
    }

    /**
     * Forwards the fraction to the product itself, separate from the notification update done
     * right after it in download.
     */
    private static void postDownloadProgress(LWProduct product, float progress) {
        product.postProgress(progress);
    }

    /**
     * Chooses between two flows. Free products need one server call for a URL. Paid products go
     * session, then receipt validation with the session token and nonce, then a URL request using
     * the token and nonce returned by validation; with a bundle the bundle endpoint is used, which
     * also takes the product ID. Each failing paid step logs, restores the saved state and
     * broadcasts failure; the free flow broadcasts failure without logging, and neither touches
     * the notification.
     */
    private void downloadProduct(LWProduct product, LWProductBundle bundle, String receiptData, String signature) {
        if (product.isFree()) {
            WWIABServerAPI.DownloadRequestResponse response = WWIABServerAPI.requestFreeDownload(product.getID());
            if (response.isSuccessful()) {
                download(product, response.getDownloadURL());
            } else {
                broadcastDownloadFinished(product, false, null);
            }
        } else {
            // Request session
            LWInAppProduct.InAppProductState originalState = product.getInAppProductState();
            // The product shows as verifying for the whole server exchange; each branch below puts
            // originalState back before leaving.
            product.setInAppProductState(LWInAppProduct.InAppProductState.InAppProductStateVerifying);

            WWIABServerAPI.SessionResponse sessionResponse = WWIABServerAPI.requestSessionForProduct(
                    this, product.getID()
            );
            if (sessionResponse.isSuccessful()) {
                // Validation takes the token and nonce issued by the session request, and its own
                // response supplies the token and nonce used for the URL request.
                WWIABServerAPI.SessionResponse validationResponse = WWIABServerAPI.validatePurchase(
                        sessionResponse.getSessionToken(),
                        sessionResponse.getNonce(),
                        receiptData,
                        signature
                );
                if (validationResponse.isSuccessful()) {
                    // Request the download url
                    WWIABServerAPI.DownloadRequestResponse downloadRequestResponse = null;
                    if (bundle == null) {
                        downloadRequestResponse = WWIABServerAPI.requestProductDownload(
                                validationResponse.getSessionToken(), validationResponse.getNonce()
                        );
                    } else {
                        downloadRequestResponse = WWIABServerAPI.requestBundleProductDownload(
                                validationResponse.getSessionToken(), validationResponse.getNonce(),
                                product.getID()
                        );
                    }
                    if (downloadRequestResponse.isSuccessful()) {
                        // We're in business, download the file!
                        product.setInAppProductState(originalState);
                        download(product, downloadRequestResponse.getDownloadURL());
                    } else {
                        // broadcast download finished and return
                        Log.e(TAG, "Failed to get download url for product: " + downloadRequestResponse.getErrorMessage());
                        product.setInAppProductState(originalState);
                        broadcastDownloadFinished(product, false, null);
                    }
                } else {
                    // broadcast download finished and return
                    Log.e(TAG, "Failed to validate receipt data! Error message: " + validationResponse.getErrorMessage());
                    product.setInAppProductState(originalState);
                    broadcastDownloadFinished(product, false, null);
                }
            } else {
                // broadcast download finished and return
                Log.e(TAG, "Requesting session to download product " + product.getDisplayName() +
                        " has failed. ErrorMessage: " + sessionResponse.getErrorMessage());
                product.setInAppProductState(originalState);
                broadcastDownloadFinished(product, false, null);
            }
        }
    }

    /**
     * Fetches the file at downloadURL, installs it into the product's storage directory and
     * reports the outcome by broadcast, product state and notification. Each handled outcome,
     * including the IOException catch below, restores the state saved at entry.
     */
    private void download(LWProduct product, String downloadURL) {
        LWInAppProduct.InAppProductState originalState = product.getInAppProductState();
        product.setInAppProductState(LWInAppProduct.InAppProductState.InAppProductStateDownloading);

        // Nothing is built yet; the first create or update call makes the notification.
        DownloadNotificationHelper dnHelper = new DownloadNotificationHelper(this, product);
        // Download the file!
        try {
            Log.d("Download Test", "Download url: " + downloadURL);

            // Make the request and follow redirects by hand
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadURL).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.connect();
            boolean redirect = false;
            // A 301, 302 or 303 response makes the loop read the Location header and open a new
            // connection to it, repeating until another status arrives. Any other status, errors
            // included, ends the loop and the body is then read from the last connection.
            do {
                int status = connection.getResponseCode();
                Log.d("peldalia", "check redirect: code:" + status);
                if (status != HttpURLConnection.HTTP_OK) {
                    if (status == HttpURLConnection.HTTP_MOVED_TEMP
                            || status == HttpURLConnection.HTTP_MOVED_PERM
                            || status == HttpURLConnection.HTTP_SEE_OTHER)
                        redirect = true;
                    else
                        redirect = false;
                } else {
                    redirect = false;
                }
                if (redirect) {
                    Log.d("peldalia", "REDIRECT!");
                    String newUrl = connection.getHeaderField("Location");
                    Log.d("peldalia", "new url: " + newUrl);
                    connection = (HttpURLConnection) new URL(newUrl).openConnection();
                    connection.connect();
                }
            } while (redirect);

            // The product's directory under the store directory is deleted whole, so files from an
            // earlier install cannot survive into the new one.
            File productStoragePath = product.getStorageDirectoryForParentDirectory(
                    LWStore.getProductStoreDirectory(this));
            if (productStoragePath.exists()) {
                FileUtils.deleteRecursive(productStoragePath);
            }
            // mkdirs returns false both on failure and when the directory already exists, so only
            // a missing directory after the call counts as failure; the download is then abandoned
            // before the body is read.
            if (!productStoragePath.mkdirs()) {
                if (!productStoragePath.isDirectory()) {
                    Log.e("peldalia", "Failed to create product storage directory!");
                    broadcastDownloadFinished(product, false, null);
                    product.setInAppProductState(originalState);
                    dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationFailed, 0);
                    return;
                }
            }

            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();

            Log.d("Download Test", "length: " + length);

            // The archive is written inside the product directory itself, next to where it will be
            // unpacked, and removed after unpacking.
            File zip = new File(productStoragePath.getAbsolutePath(), "product.zip");
            Log.d("Download Test", "Zip Absolute Path: " + zip.getAbsolutePath());

            // Marks that the zip was created here, which gates its deletion after unpacking.
            boolean fileExists = false;
            if (zip.exists()) {
                zip.delete();
            }
            zip.createNewFile();
            fileExists = true;

            FileOutputStream output = new FileOutputStream(zip);

            // The first notification always starts as a progress bar at zero.
            dnHelper.createNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationProgress, 0f);

            long total = 0;
            long lastProgressUpdate = System.currentTimeMillis();
            int count;
            byte data[] = new byte[1024];
            // Reads up to 1024 bytes at a time until end of stream, keeping a running byte total
            // for progress.
            while ((count = input.read(data)) != -1) {
                total += count;
                // writing to file
                output.write(data, 0, count);
                long time = System.currentTimeMillis();
                if (time - lastProgressUpdate > 333) { // Roughly three times a second
                    long progress = total;
                    // Progress is the fraction of bytes received so far; for example 512000 of
                    // 1024000 gives 0.5, which the notification shows as 50 of 100.
                    float progressFloat = (float) progress / length;
                    postDownloadProgress(product, progressFloat);
                    dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationProgress, progressFloat);
                    lastProgressUpdate = System.currentTimeMillis();
                }
            }
            // The zip must be complete and closed before ZipFile opens it in unpackZip.
            output.flush();
            output.close();
            input.close();

            // Download finished
            boolean successfullyUnpackedTheme = false;

            // Unpack the zip file into the product directory
            dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationInstalling, 0);
            // unpackZip expects the directory path with a trailing slash because it joins it to
            // entry names by plain string concatenation.
            successfullyUnpackedTheme = unpackZip(productStoragePath.getAbsolutePath() + "/", zip.getAbsolutePath());
            if (!successfullyUnpackedTheme) {
                Log.e("peldalia", "Failed to unpack theme files!");
            }
            // The archive is removed whether or not unpacking worked, leaving only the extracted
            // files.
            if (fileExists && zip.exists()) {
                zip.delete();
            }

            // The broadcast path is the product directory, not the zip.
            if (successfullyUnpackedTheme) {
                broadcastDownloadFinished(product, true, productStoragePath.getAbsolutePath());
                product.setInAppProductState(originalState);
                dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationSuccess, 0);
            } else {
                // A failed unpack deletes the whole directory so no partial install is left
                // behind.
                FileUtils.deleteRecursive(productStoragePath);
                broadcastDownloadFinished(product, false, null);
                product.setInAppProductState(originalState);
                dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationFailed, 0);
            }

        } catch (IOException e) {
            // Any IOException from connecting, reading or writing the download ends here with a
            // failed notification and broadcast.
            e.printStackTrace();
            dnHelper.updateNotification(DownloadNotificationHelper.DownloadNotificationType.DownloadNotificationFailed, 0);
            broadcastDownloadFinished(product, false, null);
            product.setInAppProductState(originalState);
        }
    }

    /**
     * Extracts every entry of the zip at zipname under path, creating directories as needed.
     * Returns true only if all entries were written; the first IOException, including an entry
     * rejected by resolveZipEntry, stops extraction and returns false, leaving already written
     * files for the caller to delete.
     */
    private boolean unpackZip(String path, String zipname) {
        try {

            String filename;
            ZipEntry ze;

            ZipFile zipFile = new ZipFile(zipname);

            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ze = entries.nextElement();
                filename = ze.getName();
                // Directory entries only create the directory; file entries below also create
                // their parent, since an archive need not list a directory before its files.
                if (ze.isDirectory()) {
                    File fmd = resolveZipEntry(path, filename);
                    fmd.mkdirs();
                    continue;
                }
                File newFile = resolveZipEntry(path, filename);
                if (!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                }

                // inputstream:
                InputStream is_ = zipFile.getInputStream(ze);
                // outputbuffer:
                BufferedOutputStream baos_ = new BufferedOutputStream(
                        new FileOutputStream(newFile), 1024 * 8); // buffer 8 kb

                // closes both streams when done
                copyInputStream(is_, baos_);
            }
            // Reached only after every entry was copied.
            zipFile.close();

            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps an entry name to a file under path and refuses names that resolve elsewhere. Both sides
     * are canonicalized so dot-dot segments and links are resolved; for path /data/p/ and name
     * ../x the target becomes /data/x, which fails the check and throws. Appending the separator
     * to basePath keeps a sibling such as /data/p2 from passing as a prefix match.
     */
    private static File resolveZipEntry(String path, String filename) throws IOException {
        String basePath = new File(path).getCanonicalPath();
        File target = new File(path + filename).getCanonicalFile();
        String targetPath = target.getPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + filename);
        }
        return target;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream, then closes both streams.
     */
    private final void copyInputStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0) {
            out.write(buffer, 0, len);
        }

        in.close();
        out.close();
    }

    /**
	 * To prevent problems on app start, this is a "lazy" instantiating class.
	 * Just call createNotification once at the begining of the download, and update or different types
	 * along the way.
	 */
	private static class DownloadNotificationHelper {
		
		/**
		 * Phases the notification can show; progress and installing are built as ongoing, success
		 * and failed as not ongoing and auto-cancelling when tapped.
		 */
		public static enum DownloadNotificationType {
			DownloadNotificationProgress,
			DownloadNotificationInstalling,
			DownloadNotificationSuccess,
			DownloadNotificationFailed;
		}
		/**
		 * Fixed ID combined with the product identifier as tag, so each product has its own
		 * notification slot and later posts replace it.
		 */
		private static int DOWNLOAD_NOTIFICATION_ID = 999;
		/**
		 * Type last built into mNotification; updateNotification compares against it to choose
		 * between a rebuild and a progress-bar update.
		 */
		private DownloadNotificationType mCurrentType;
		private NotificationManager mNotificationManager = null;
		private Context mContext = null;
        /**
         * Null until the first create or update call; the constructor does not build it.
         */
        private Notification mNotification = null;
        private LWProduct mProduct = null;
		
		public DownloadNotificationHelper(Context c, LWProduct product) {
			mNotificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
			mContext = c;
            mProduct = product;
		}
		
		/**
		 * Builds a progress-type notification at zero whatever type and progress are passed; a
		 * following updateNotification with another type rebuilds it.
		 */
		public void createNotification(DownloadNotificationType type, float progress) {
			mCurrentType = DownloadNotificationType.DownloadNotificationProgress;
            buildNotification(mProduct, mCurrentType, 0f);
		}
		
		/**
		 * Creates lazily if nothing has been built, then either rebuilds for a new type or, for
		 * the progress type, changes only the bar, and posts the result. For example, a first call
		 * with the failed type builds a progress notification, sees the type differ, and rebuilds
		 * as failed before posting.
		 */
		public void updateNotification(DownloadNotificationType type, float progress) {
			if (mNotification == null) {
				createNotification(type, progress);
			}
            // Clamps values above one so the bar value never exceeds 100.
            if (progress > 1) {
                progress = 1f;
            }
            if (type != mCurrentType) {
                buildNotification(mProduct, type, progress);
                mCurrentType = type;
            } else {
                // Same-type calls for installing, success or failed post the existing notification
                // unchanged.
                if (type == DownloadNotificationType.DownloadNotificationProgress) {
                    mNotification.contentView.setProgressBar(R.id.status_progress, 100, (int)(100 * progress), false);
                }
            }
            mNotificationManager.notify(mProduct.getProductIdentifier(), DOWNLOAD_NOTIFICATION_ID, mNotification);
		}

        /**
         * Builds a fresh notification from the custom layout, showing either the progress-bar
         * wrapper or the wheel wrapper by type, or neither for success and failed, and stores it
         * in mNotification.
         */
        private void buildNotification(LWProduct product, DownloadNotificationType type, float progress) {
            RemoteViews customView = new RemoteViews(mContext.getPackageName(), R.layout.notification_iap);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

            builder.setSmallIcon(R.drawable.weatherwise_notification);

            if (type == DownloadNotificationType.DownloadNotificationProgress) {
                builder.setOngoing(true);
                customView.setTextViewText(R.id.status_text, "Downloading " + mProduct.getDisplayName() + "...");
                customView.setProgressBar(R.id.status_progress, 100, (int) (100 * progress), false);
                customView.setViewVisibility(R.id.status_wheel_wrapper, View.GONE);
                customView.setViewVisibility(R.id.status_progress_wrapper, View.VISIBLE);

                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentIntent);
            } else if (type == DownloadNotificationType.DownloadNotificationInstalling) {
                builder.setOngoing(true);
                customView.setViewVisibility(R.id.status_wheel_wrapper, View.VISIBLE);
                customView.setViewVisibility(R.id.status_progress_wrapper, View.GONE);
                customView.setTextViewText(R.id.status_text, "Installing " + mProduct.getDisplayName() + "...");
                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentIntent);
            } else if (type == DownloadNotificationType.DownloadNotificationSuccess) {
                builder.setOngoing(false);
                builder.setAutoCancel(true);

                customView.setViewVisibility(R.id.status_wheel_wrapper, View.GONE);
                customView.setViewVisibility(R.id.status_progress_wrapper, View.GONE);

                customView.setTextViewText(R.id.status_text, mProduct.getDisplayName() + " was successfully installed");

                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentIntent);
            } else if (type == DownloadNotificationType.DownloadNotificationFailed) {
                builder.setOngoing(false);
                builder.setAutoCancel(true);

                customView.setViewVisibility(R.id.status_wheel_wrapper, View.GONE);
                customView.setViewVisibility(R.id.status_progress_wrapper, View.GONE);

                customView.setTextViewText(R.id.status_text, mProduct.getDisplayName() + " failed to install");

                PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setContentIntent(contentIntent);
            }
            mNotification = builder.build();
            // The custom view is set on the built notification directly, and updateNotification
            // later edits this same contentView for progress.
            mNotification.contentView = customView;
        }
	}

    /**
     * Wrapper for a single progress fraction.
     */
    public static class ProductDownloadProgress {
        private float progress;

        public ProductDownloadProgress(float progress) {
            this.progress = progress;
        }

        public float getProgress() {
            return progress;
        }
    }
}
