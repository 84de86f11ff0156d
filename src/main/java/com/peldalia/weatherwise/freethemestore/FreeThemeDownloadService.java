package com.peldalia.weatherwise.freethemestore;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * An IntentService handles queued intents one at a time on a single worker thread, so downloads
 * run one after another.
 */
public class FreeThemeDownloadService extends IntentService {

	/*
	 * 
	 * Constants for tranmsitting the identifier of the free theme to the
	 * IntentService
	 */
	public static final String FREE_THEME_IDENTIFIER = "ft_identifier";

	/*
	 * 
	 * Constants for transmitting the resulting message status of the
	 * asynchronous task to the Receiver in the copy task
	 */
	// download codes
	public static final int DOWNLOAD_FAILED = 0;
	public static final int DOWNLOAD_SUCCESS = 1;
	public static final int DOWNLOAD_PROGRESS_UPDATE = 2;
	public static final String DOWNLOAD_RECEIVER = "receiver";
	public static final String DOWNLOAD_PROGRESS = "progress";

	/*
	 * 
	 * Assume that the file on the server is formatted .zip
	 */
	public static final String ZIP_FILE = "themefiles.zip";

	public FreeThemeDownloadService() {
		super("FreeThemeDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {

		/*
		 * Reference the free theme itself
		 */
		String identifiername = workIntent.getStringExtra(FREE_THEME_IDENTIFIER);
		FreeTheme fTheme = FreeThemeStore.getInstance()
				.getFreeTheme(identifiername);

		fTheme.setCurrentlyDownloading(true);
		String urlToDownload = fTheme.downloadURL;
		ResultReceiver receiver = (ResultReceiver) workIntent
				.getParcelableExtra(DOWNLOAD_RECEIVER);

		try {
			URL url = new URL(urlToDownload);
			URLConnection connection = url.openConnection();
			connection.connect();
			// this will be useful for displaying download percentage
			int fileLength = connection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(url.openStream(), 8192);

			// Output stream
			File deviceDownloadPath = fTheme.getDeviceDownloadPath();
			deviceDownloadPath.mkdirs();
			File zipFile = new File(deviceDownloadPath.getAbsolutePath() + "/"
					+ ZIP_FILE);
			// FileOutputStream truncates any earlier themefiles.zip, so a re-download replaces the
			// old archive.
			OutputStream output = new FileOutputStream(zipFile);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				// publishing the progress....

				// Build some activity extra message
				Bundle bundle = new Bundle();
				// Sending download progress back to be processed in the UI
				// thread
				bundle.putInt(DOWNLOAD_PROGRESS, (int) (total * 100 / fileLength));
				receiver.send(DOWNLOAD_PROGRESS_UPDATE, bundle);

				output.write(data, 0, count);

			}

			output.flush();
			output.close();
			input.close();
			// success!

		} catch (IOException e) {
			// failure
			Bundle bundle = new Bundle();
			bundle.putString(FREE_THEME_IDENTIFIER, fTheme.identifier);
			receiver.send(DOWNLOAD_FAILED, bundle);
			e.printStackTrace();
			return;
		}

		// sucessfully downloaded
		Bundle bundle = new Bundle();
		bundle.putString(FREE_THEME_IDENTIFIER, fTheme.identifier);
		// Sent only after the streams are closed, so the unzip step reads a complete file.
		receiver.send(DOWNLOAD_SUCCESS, bundle);
	}

}
