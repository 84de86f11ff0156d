/*
 * Runs a single SDK object per process that configures itself against a server, uploads crash
 * reports, sends user feedback and shows update prompts. Construction checks the stored version
 * code and secret key: a change triggers a background init request, and no change reuses the
 * stored key and resends any saved crash. The field pellerenSecretKey is the shared gate:
 * feedback, update checks and crash upload do nothing until configuration sets it. Crash reports
 * that fail to upload are written to the private file pelleren.trace, which checkOfflineCrash
 * reads and submitCrashes posts on a later run. Device id, screen size and the custom id are
 * shared by all request builders.
 */
package com.pelleren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelleren.interfaces.PellerenCallback;
import com.pelleren.interfaces.PellerenListener;
import com.pelleren.utils.PellerenCrashReporter;
import com.pelleren.utils.PellerenError;
import com.pelleren.utils.PellerenId;
import com.pelleren.utils.PellerenNetworkUtils;
import com.pelleren.utils.PellerenUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached only through the two static getters, which hand out one shared instance. Network work
 * runs in AsyncTasks, so results arrive after the public calls return.
 */
public class PellerenSDK {

	/**
	 * Serves both as the preference key for the stored secret key and as the JSON field name that
	 * carries it in requests.
	 */
	static final String PELLEREN_APP_ID = "secret_key";

	/**
	 * Preference key for the app version code from the last successful configuration; a mismatch
	 * with the current code forces a fresh init request.
	 */
	static final String PELLEREN_VERSION_CODE = "version_code";

	/**
	 * Key of the device info entry inside each device_state object built by getDeviceState.
	 */
	static final String DEVICEINFO = "device_info";

	/**
	 * Key of the network entry in device_state, added only when network info is available.
	 */
	static final String NETWORKINFO = "network_state";
	
	/**
	 * Sent as the pelleren_sdk field by both getParameters and getDevicePostData.
	 */
	static final String SDK_VERSION_CODE = "0.9";

	static final String SDK_VERSION = "PellerenAndroidSDK " + SDK_VERSION_CODE;

	/**
	 * Error text given to the listener when feedback is submitted with an empty message.
	 */
	static final String INVALID_INPUT_DESC = "Missing required filed";

	static final String NETWORK_ERROR = "please check network connection";
	
	/**
	 * Maximum number of lines kept when executeCommand is asked to bound its output; only the
	 * old-platform logcat dump asks for this.
	 */
	static int LOGSIZE = 100;
	
	private static PellerenSDK sInstance;

	private Context context;

	/**
	 * Null or empty until configuration. initConfig sets it, and a failed init request resets it
	 * to "", so the gated features stay off.
	 */
	private String pellerenSecretKey;

	/**
	 * Added as devuuid to init, crash and feedback payloads when non-empty. Set by the
	 * three-argument constructor or by addMetaData.
	 */
	private String customDevId = "";

	/**
	 * Read only when the private enableCrashReporting runs inside a configuration background task.
	 * Setting it later does not remove a handler that is already installed.
	 */
	private boolean enableCrash = true;

	/**
	 * -1 means not measured yet; initWindow fills both values once and they are reused in every
	 * device_state.
	 */
	private int screenWidth = -1;

	private int screenHeight = -1;

	PellerenCrashReporter exceptionHandler;

	/**
	 * Activity that update results are shown on. Clearing it in unRegisterUpdateReceiver makes a
	 * pending result skip the dialog.
	 */
	Activity receiverActivity;

	/**
	 * Overwritten by the feedback dialog's OK handler when the option group exists. Otherwise it
	 * keeps its last value, starting as BUG.
	 */
	PellerenFeedbackCategory defaultfeedbackCategory = PellerenFeedbackCategory.BUG;

	/**
	 * Used both as the preference key for the generated device id and as the JSON field name that
	 * carries it.
	 */
	private String PELLEREN_DEVICE_ID = "uuid";

	/**
	 * Read at crash time in reportLogs. DEFAULT passes the crash on to the given handler after
	 * reporting; SILENT logs it and kills the process.
	 */
	private CrashReportingMode defaultReportingMode = CrashReportingMode.DEFAULT;

	public enum CrashReportingMode {
		DEFAULT, SILENT
	}

	public enum PellerenFeedbackCategory {
		BUG, FEATURE, OTHER
	}

	/**
	 * Handed to the crash reporter in enableCrashReporting. Without a secret key it skips the
	 * upload and passes the crash directly to the supplied handler.
	 */
	PellerenCallback callback = new PellerenCallback() {
		@Override
		public void submitLogs(Thread.UncaughtExceptionHandler exceptionHandler, Thread t, Throwable e) {
			if (!TextUtils.isEmpty(pellerenSecretKey)) {
				reportLogs(exceptionHandler, t, e);
			} else {
				PellerenUtils.writelog("failed to report crash, due to invalid secret key.");
				exceptionHandler.uncaughtException(t, e);
			}
		}
	};

	/**
	 * Update dialog currently built by registerUpdateReceiver, kept so unRegisterUpdateReceiver
	 * can dismiss it.
	 */
	AlertDialog dialog = null;

	AsyncTask<Void, Void, JSONObject> updateTask = null;

	/**
	 * On a null context or empty key this only logs and leaves context null. The singleton still
	 * keeps this object, and later calls that check context or the key do nothing.
	 */
	PellerenSDK(Context ctx, String app_secret_key) {

		if (ctx == null) {

			PellerenUtils.writelog("invalid parameters,  failed to get PellerenSDK instance");

		} else if (TextUtils.isEmpty(app_secret_key)) {

			PellerenUtils.writelog("invalid secret_key, failed to get PellerenSDK instance");

		} else {

			context = ctx;
			PellerenUtils.writelog("initializing " + SDK_VERSION);
			initsdk(app_secret_key);
		}
	}

	/**
	 * Same as the two-argument form, but an empty developer_data rejects the whole setup, not just
	 * the custom id.
	 */
	PellerenSDK(Context ctx, String app_secret_key,
			String developer_data) {

		if (ctx == null) {

			PellerenUtils.writelog("invalid parameters, failed to get PellerenSDK instance");

		} else if (TextUtils.isEmpty(app_secret_key)) {

			PellerenUtils.writelog("invalid secret_key,failed to get PellerenSDK instance");

		} else if (TextUtils.isEmpty(developer_data)) {

			PellerenUtils.writelog("invalid developer data,failed to get PellerenSDK instance");

		} else {

			customDevId = developer_data;
			context = ctx;
			PellerenUtils.writelog("initializing " + SDK_VERSION);
			initsdk(app_secret_key);
		}
	}
	
	/**
	 * API to get PellerenSdk Instance
	 * @param context 
	 * @param app_secret_key
	 * @return PellerenSDK
	 */
	public synchronized static PellerenSDK getPellerenSDKInstance(Context context, String app_secret_key) {
		// Only the first call builds the instance. Later calls return it unchanged even with a
		// different key, including an instance whose setup was rejected.
		if (sInstance == null) {
			sInstance = new PellerenSDK(context, app_secret_key);
		}
		return sInstance;
	}

	
	/**
	 * API to get PellerenSdk Instance
	 * @param context
	 * @param app_secret_key
	 * @param developer_data
	 * @return PellerenSdk
	 */
	public synchronized static PellerenSDK getPellerenSDKInstance(Context context, String app_secret_key,
			String developer_data) {
		// Shares sInstance with the other overload, so whichever is called first wins. A
		// developer_data passed later is ignored; addMetaData can set it instead.
		if (sInstance == null) {
			sInstance = new PellerenSDK(context, app_secret_key, developer_data);
		}
		return sInstance;
	}

	/**
	 * API to enable/disable crash reporting
	 * @param enable 
	 */
	public void enableCrashReporting(boolean enable) {
		enableCrash = enable;
	}

	/**
	 * Creates and initialises a new crash reporter on each call while enabled. It is called from
	 * the background tasks after a successful init and from sendOfflineCrash.
	 */
	private void enableCrashReporting() {
		if (enableCrash) {
			PellerenUtils.writelog("configuring crash reporting");
			exceptionHandler = new PellerenCrashReporter();
			exceptionHandler.init(context, callback);
		}
	}

	private void initDeviceId() {
		// The id is generated once and then reused from preferences on every launch. If PellerenId
		// yields an empty id, nothing is stored and the next launch tries again.
		String deviceId = PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID);
		if (TextUtils.isEmpty(deviceId)) {
			PellerenId zId = new PellerenId(context);
			if (zId != null) {
				String id = zId.get();
				if (!TextUtils.isEmpty(id)) {
					PellerenUtils.writePreference(context, PELLEREN_DEVICE_ID, id);
				}
			}
		}
	}

	/**
	 * Chooses the configuration path. Example: stored version code 5 and current 6 gives a full
	 * init with new_install true. Equal codes with a different stored key clear that key and also
	 * run a full init. Equal codes and an equal key reuse the stored key with no init request.
	 * Both comparisons ignore case.
	 */
	private void initsdk(String app_secret_key) {

		if (context != null && !TextUtils.isEmpty(app_secret_key)) {

			String versionCode = PellerenUtils.getAppVersionCode(context);

			if (!TextUtils.isEmpty(versionCode)) {
				String prevVersionCode = PellerenUtils.readPreference(context, PELLEREN_VERSION_CODE);

				if (TextUtils.isEmpty(prevVersionCode) || !prevVersionCode.equalsIgnoreCase(versionCode)) {
					initConfig(true, true, versionCode, app_secret_key);
				} else {
					String prevAppKey = PellerenUtils.readPreference(context, PELLEREN_APP_ID);
					if (!prevAppKey.equalsIgnoreCase(app_secret_key)) {
						PellerenUtils.clearPreference(context, PELLEREN_APP_ID);
						initConfig(true, true, versionCode, app_secret_key);
					} else {
						initConfig(false, false, versionCode, prevAppKey);
					}
				}
			} else {
				PellerenUtils.writelog("invalid versionCode, failed to confiure sdk.");
			}
		} else {
			PellerenUtils.writelog("invalid parameters, failed to confiure sdk");
		}
	}

	/**
	 * Used on the path where nothing changed. In the background it installs the crash handler,
	 * prepares the device id and screen size, then uploads any saved crash.
	 */
	private synchronized void sendOfflineCrash() {

		if (context != null) {
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... params) {
					enableCrashReporting();
					initDeviceId();
					initWindow();
					return submitCrashes();
				}
			}.execute();
		} else {
			PellerenUtils.writelog("crashreport:" + NETWORK_ERROR);
		}
	}

	/**
	 * Posts the saved trace file's content exactly as stored, with the auth parameters sent
	 * separately. It always returns "", and errors are only logged.
	 */
	protected String submitCrashes() {

		try {
			String oldStackTrace = checkOfflineCrash(context);
			if (!TextUtils.isEmpty(oldStackTrace)) {
				JSONObject postParams = getParameters();
				// The file is deleted only when the upload call returns a non-null result, so
				// otherwise the saved report stays for the next run.
				clearCrashReports(PellerenNetworkUtils.submitLogs(postParams.toString(), oldStackTrace));
				PellerenUtils.writelog("crashreport:offline crash report submitted successfully");
			}

		} catch (PellerenError e) {
			PellerenUtils.writelog("crashreport:" + e.getMessage());
		} catch (JSONException e) {
			PellerenUtils.writelog("crashreport:JSONException");
		}
		return "";
	}

	/**
	 * Any non-null response counts here; its content is not inspected.
	 */
	private void clearCrashReports(JSONObject result) {
		if (result != null) {
			if (context != null) {
				context.deleteFile("pelleren.trace");
			}
		}
	}

	/**
	 * With init false, the key takes effect immediately on the calling thread. With init true, it
	 * takes effect only after the background request succeeds, so until then the gated features
	 * stay off.
	 */
	private synchronized void initConfig(final boolean init, final boolean new_install, final String version_code, final String secret_key) {

		if (context != null) {
			if (init) {
				new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {

						try {

							initDeviceId();
							initWindow();
							// getDevicePostData copies the field pellerenSecretKey, which is not
							// yet set on this path, so the new key is written over it on the next
							// line.
							JSONObject object = getDevicePostData("init");
							object.put(PELLEREN_APP_ID, secret_key);
							object.put("new_install", new_install);
							object.put("app_version_code", version_code);

							JSONObject initObject = new JSONObject();
							JSONObject device_state = getDeviceState();
							initObject.put("device_state", device_state);
							initObject.put("locale", Locale.getDefault());
							// Read after initDeviceId has run in this task, so a newly generated
							// id is already stored.
							initObject.put(PELLEREN_DEVICE_ID, PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));
							if (!TextUtils.isEmpty(customDevId)) {
								initObject.put("devuuid", customDevId);
							}
							object.put("init", initObject);

							JSONObject postParams = getParameters();
							// Same reason as above: getParameters reads the field, so the new key
							// must be put in explicitly.
							postParams.put(PELLEREN_APP_ID, secret_key);
							JSONObject init_result = PellerenNetworkUtils.initConfig(postParams.toString(), object.toString());

							// No activity is passed, so a server message is only logged and no
							// toast is shown.
							parseResult(null, init_result);

							// The key and version code are saved only after the request returns
							// without throwing. A failure leaves the old version code stored, so
							// the next launch runs a full init again.
							pellerenSecretKey = secret_key;
							PellerenUtils.writePreference(context, PELLEREN_APP_ID, pellerenSecretKey);
							PellerenUtils.writePreference(context, PELLEREN_VERSION_CODE, version_code);

							PellerenUtils.writelog("confiured " + SDK_VERSION + " successfully");
							// The crash handler is installed only after success; a failed init
							// leaves this run without crash reporting.
							enableCrashReporting();
							submitCrashes();
						} catch (PellerenError e) {

							// Resetting the key keeps feedback, updates and crash upload disabled
							// after a failed init.
							pellerenSecretKey = "";
							PellerenUtils.writePreference(context, "init", false);
							PellerenUtils.writelog("failed to configure " + SDK_VERSION + " " + e.getMessage());

						} catch (JSONException e) {

							pellerenSecretKey = "";
							PellerenUtils.writePreference(context, "init", false);
							PellerenUtils.writelog("failed to configure " + SDK_VERSION + " " + e.getMessage());
						}
						return "";
					}
				}.execute();
			} else {
				// No request is needed, so crash handling setup and the offline crash upload run
				// straight away in the background.
				pellerenSecretKey = secret_key;
				PellerenUtils.writelog("confiured " + SDK_VERSION + " successfully");
				sendOfflineCrash();
			}
		}
	}

	/**
	 * Measures the default display only while either size is still -1. If the display is null,
	 * both stay -1 and are passed on as is.
	 */
	private void initWindow() {

		if ((screenWidth == -1) || (screenHeight == -1)) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}
		}
	}

	/**
	 * Common request envelope. date is milliseconds since the epoch, and the key comes from the
	 * field, so it is empty until configuration.
	 */
	private JSONObject getDevicePostData(String requestType) throws JSONException {

		JSONObject object = new JSONObject();
		object.put("pelleren_sdk", SDK_VERSION_CODE);
		object.put("request_type", requestType);
		object.put("date", System.currentTimeMillis());
		object.put(PELLEREN_APP_ID, pellerenSecretKey);
		object.put("app_version", PellerenUtils.getAppVersion(context));
		object.put("app_version_code", PellerenUtils.getAppVersionCode(context));
		if (context != null) {
			object.put("app_package", context.getPackageName());
		}

		return object;
	}
	
	/**
	 * Minimal authentication parameters, sent to the network calls separately from the request
	 * body.
	 */
	private JSONObject getParameters() throws JSONException {

		JSONObject object = new JSONObject();
		object.put(PELLEREN_APP_ID, pellerenSecretKey);
		object.put("pelleren_sdk", SDK_VERSION_CODE);

		return object;
	}

	/**
	 * Runs in a background task: it takes the top stack frame, builds a JSON report with device
	 * data, and uploads it. A failed upload saves the report for later, and the crash is then
	 * passed on or the process is ended, per the reporting mode.
	 */
	synchronized void reportLogs(final Thread.UncaughtExceptionHandler ehandler, final Thread t, final Throwable e) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				// Defaults used when the throwable is null or has no frames; lineNo stays 0.
				String className = "unknown";
				String fileName = "unknown";
				String methodName = "unknown";
				int lineNo = 0;

				if (e != null) {
					StackTraceElement[] elements = e.getStackTrace();
					if (elements != null && elements.length > 0) {
						StackTraceElement topElement = elements[0];
						if (topElement != null) {
							className = topElement.getClassName();
							// getFileName can return null. org.json removes a key that is put with
							// null, so file is then missing from the report.
							fileName = topElement.getFileName();
							lineNo = topElement.getLineNumber();
							methodName = topElement.getMethodName();
						}
					}
				}

				Writer result = new StringWriter();
				PrintWriter printWriter = new PrintWriter(result);
				e.printStackTrace(printWriter);
				String stacktrace = result.toString();
				// Keeps the plain trace for the SILENT-mode log, because stacktrace is replaced by
				// the JSON report.
				String consoleStacktrace = stacktrace;
				printWriter.close();

				try {

					PellerenUtils.writelog("crashreport:found new problem");
					
					JSONObject postParams = getParameters();		
					// If building the JSON throws, stacktrace still holds the plain trace, so that
					// plain text is what gets saved offline.
					stacktrace = getCrashReportJSON(stacktrace, fileName, className, methodName, lineNo);					
					JSONObject call_result = PellerenNetworkUtils.submitLogs(postParams.toString(), stacktrace);

					parseResult(null, call_result);
					PellerenUtils.writelog("crashreport:crash report submitted successfully");

				} catch (PellerenError error) {

					// If the upload fails, the full report JSON, not the raw trace, is saved to
					// pelleren.trace. submitCrashes later posts that file's content as is.
					writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + error.getMessage());

				} catch (JSONException error) {

					writeToOfflineCrash(stacktrace);
					PellerenUtils.writelog("crashreport:" + error.getMessage());
				}

				// In SILENT mode the process is killed by pid, and System.exit with code 10
				// follows.
				if (defaultReportingMode == CrashReportingMode.DEFAULT)
					ehandler.uncaughtException(t, e);
				else {
					PellerenUtils.writelog("Error occured : " + consoleStacktrace);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
				return true;
			}
		}.execute();
	}

	/**
	 * Compares the new report with the saved one, ignoring case. An identical report is not
	 * rewritten, and a different one replaces the file.
	 */
	synchronized void writeToOfflineCrash(String newCrash) {

		if (context != null && !TextUtils.isEmpty(newCrash)) {

			try {
				StringBuilder builder = new StringBuilder();
				String oldCrash = checkOfflineCrash(context);

				PellerenUtils.writelog("crashreport:analysing new problem");

				if (!TextUtils.isEmpty(oldCrash) && oldCrash.equalsIgnoreCase(newCrash)) {
					PellerenUtils.writelog("crashreport:analysed as old problem");
				} else {

					// Reached only when an older, different report exists; a line separator is
					// then appended to the new report before it is written.
					if (!TextUtils.isEmpty(oldCrash) && !oldCrash.equalsIgnoreCase(newCrash)) {
						String separator = System.getProperty("line.separator");
						builder.append(newCrash + separator);
						newCrash = builder.toString();
						PellerenUtils.writelog("crashreport:analysed as new problem");
					}

					// MODE_PRIVATE replaces the file, so pelleren.trace holds only the last report
					// written here.
					@SuppressWarnings("static-access")
					FileOutputStream trace = context.openFileOutput("pelleren.trace",
							context.MODE_PRIVATE);
					trace.write(newCrash.getBytes());
					trace.close();
				}

			} catch (IOException e) {
				PellerenUtils.writelog("crashreport:failed to save new problem");
			}
		} else {
			PellerenUtils.writelog("crashreport:failed to analyse new problem");
		}
	}

	/**
	 * Reads pelleren.trace line by line and puts the platform separator after every line. For
	 * example, a file holding a and b on two lines comes back as "a", separator, "b", separator.
	 * It returns "" when the context is null or the file is missing.
	 */
	public static String checkOfflineCrash(Context context) {
		StringBuffer sb = new StringBuffer();
		if (context != null) {
			try {
				String lineSep = System.getProperty("line.separator");
				BufferedReader br = new BufferedReader(new InputStreamReader(context
						.openFileInput("pelleren.trace")));
				String nextLine;
				while ((nextLine = br.readLine()) != null) {
					sb.append(nextLine);
					sb.append(lineSep);
				}
			} catch (FileNotFoundException e) {
				PellerenUtils.writelog("crashreport:not found any crash");
			} catch (IOException e) {

			}
		}
		return sb.toString();
	}

	/**
	 * Builds a crash request as the device envelope plus a crash object. That object holds the
	 * full trace, the top frame's file, class, method and line number (as a string), logcat, the
	 * memory dump, device_state and the device id.
	 */
	private String getCrashReportJSON(String stacktrace, String fileName, String className, String methodName, int lineNo)
			throws JSONException, PellerenError {

		JSONObject values = getDevicePostData("crash");
		JSONObject crashData = new JSONObject();
		crashData.put("full_exception", stacktrace);
		crashData.put("file", fileName);
		crashData.put("class", className);
		crashData.put("method", methodName);
		// The empty tag takes the general logcat path; without READ_LOGS this is "".
		crashData.put("logcat", getLogcat(""));
		crashData.put("memdump", getMemdump());
		crashData.put("lineno", Integer.toString(lineNo));

		JSONObject deviceState = getDeviceState();
		crashData.put("device_state", deviceState);
		crashData.put(PELLEREN_DEVICE_ID, PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));
		values.put("crash", crashData);

		// crashData is stored in values by reference, so devuuid added here still appears in the
		// string built on return.
		if (!TextUtils.isEmpty(customDevId)) {
			crashData.put("devuuid", customDevId);
		}

		return values.toString();
	}

	/**
	 * Needs a non-null listener; with a null listener it only logs, so the overload without one
	 * must be used instead.
	 */
	public void openFeedbackDialog(final Activity activity, final PellerenListener actionListener) {

		if (activity != null && !TextUtils.isEmpty(pellerenSecretKey) && actionListener != null) {
			openDefaultDialog(activity, actionListener);
		} else {
			PellerenUtils.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
		}
	}

	public void openFeedbackDialog(final Activity activity) {

		if (activity != null && !TextUtils.isEmpty(pellerenSecretKey)) {
			openDefaultDialog(activity, null);
		} else {
			PellerenUtils.writelog("feedback:failed to open feedback dialog , sdk not configured properly");
		}
	}

	/**
	 * Builds the feedback form and wires the OK button to read the form and submit. Cancel closes
	 * it with no listener callback.
	 */
	private void openDefaultDialog(final Activity activity, final PellerenListener actionListener) {
		View v = new PellerenView(activity);
		if (v != null) {
			AlertDialog.Builder screenDialog = new AlertDialog.Builder(activity);
			screenDialog.setTitle("Submit Feedback");

			// Children are found by tag; a missing tag gives null, and that header field is left
			// unset.
			ImageView appIcon = (ImageView) v.findViewWithTag("pellerenIcon");
			TextView appName = (TextView) v.findViewWithTag("pellerenHeadline");
			TextView appVersion = (TextView) v.findViewWithTag("pellerenDescription");

			final EditText appFeedback = (EditText) v.findViewWithTag("pellerenFeedback");
			final RadioGroup pellerenOptionGroup = (RadioGroup) v.findViewWithTag("pellerenOptionsGroup");
			final CheckBox includeSystemDetails = (CheckBox) v.findViewWithTag("pellerenSystemcheckbox");
			final EditText emailEditText = (EditText) v.findViewWithTag("pellerenFeedbackEmail");

			if (appName != null)
				appName.setText(PellerenUtils.getAppName(activity));
			if (appVersion != null)
				appVersion.setText("version - " + PellerenUtils.getAppVersion(activity));
			if (appIcon != null) {
				Drawable appIconDrawable = PellerenUtils.getAppIcon(activity);
				if (appIcon != null)
					appIcon.setImageDrawable(appIconDrawable);
			}

			screenDialog.setView(v);

			screenDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

					if (pellerenOptionGroup != null) {
						int checkedId = pellerenOptionGroup.getCheckedRadioButtonId();
						// 10 and 11 are the ids of the bug and feature options
						if (checkedId == -1) {
							defaultfeedbackCategory = PellerenFeedbackCategory.OTHER;
						} else if (checkedId == 10) {
							defaultfeedbackCategory = PellerenFeedbackCategory.BUG;
						} else if (checkedId == 11) {
							defaultfeedbackCategory = PellerenFeedbackCategory.FEATURE;
						} else {
							defaultfeedbackCategory = PellerenFeedbackCategory.OTHER;
						}
					}
					// appFeedback and emailEditText are not null-checked, unlike the other views,
					// so PellerenView must provide both tags.
					String feedback = appFeedback.getText().toString();					
					String email = emailEditText.getText().toString();
					boolean systemLogs = false;

					// An empty email is later sent as "unknown" by submitFeedback.
					if (TextUtils.isEmpty(email)) {
						email = "";
					}

					if (includeSystemDetails != null)
						systemLogs = includeSystemDetails.isChecked() ? true : false;

					// Empty feedback is not sent; the listener gets an error, and the dialog still
					// closes because the button was pressed.
					if (!TextUtils.isEmpty(feedback)) {
						PellerenUtils.writelog("feedback:submitting feedback");
						showToastMessage(activity, "Please wait, submitting feedback.");
						submitFeedback(activity, actionListener, email, feedback, defaultfeedbackCategory, systemLogs);
					} else {
						showToastMessage(activity, "Please enter valid feedback.");
						reportErrorBack(actionListener, new PellerenError("Please enter valid feedback."));
					}
				}
			});

			screenDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {

				}
			});
			screenDialog.show();
		}
	}

	/**
	 * No activity is passed, so no toasts are shown; results reach the caller only through the
	 * listener.
	 */
	public void submitFeedback(final PellerenListener actionListener, final String email, final String message, final PellerenFeedbackCategory feedbackCategory,
			final boolean includeSystemDetails) {

		submitFeedback(null, actionListener, email, message, feedbackCategory, includeSystemDetails);

	}

	/**
	 * Without an activity or a listener, the outcome is only logged.
	 */
	public void submitFeedback(final String email, final String message, final PellerenFeedbackCategory feedbackCategory, 
			final boolean includeSystemDetails) {

		submitFeedback(null, null, email, message, feedbackCategory, includeSystemDetails);
	}

	/**
	 * With a null context it only logs and never calls the listener.
	 */
	private void submitFeedback(final Activity activity, final PellerenListener actionListener, final String email, 
			final String message, final PellerenFeedbackCategory feedbackCategory, final boolean includeSystemDetails) {
		
		if (context != null) {
			
			new AsyncTask<Void, Void, Boolean>() {
				
				@Override
				protected Boolean doInBackground(Void... params) {
					
					boolean returnValue = false;
					
					try {
						
						// An empty message returns before any network call; onPostExecute checks
						// the message again to tell this case from a failure.
						if (TextUtils.isEmpty(message)) {
							return false;
						}
						
						final JSONObject postParams = getParameters();
						JSONObject object = getDevicePostData("feedback");

						JSONObject feedbackObject = new JSONObject();
						feedbackObject.put("text", message);

						if (TextUtils.isEmpty(email)) {
							feedbackObject.put("email", "unknown");
						} else {
							feedbackObject.put("email", email);
						}

						feedbackObject.put(PELLEREN_DEVICE_ID, PellerenUtils.readPreference(context, PELLEREN_DEVICE_ID));

						// Maps the enum to the server tag; a null category or OTHER gives "other".
						String category = "other";

						if (PellerenFeedbackCategory.BUG == feedbackCategory) {
							category = "bug";
						} else if (PellerenFeedbackCategory.FEATURE == feedbackCategory) {
							category = "feature";
						}

						feedbackObject.put("tag", category);

						if (includeSystemDetails) {
							JSONObject device_state = getDeviceState();
							feedbackObject.put("device_state", device_state);
						}

						if (!TextUtils.isEmpty(customDevId)) {
							feedbackObject.put("devuuid", customDevId);
						}

						object.put("feedback", feedbackObject);

						JSONObject result = PellerenNetworkUtils.submitFeedback(postParams.toString(), object.toString());
						// Passing the activity lets a server message show as a toast.
						parseResult(activity, result);
						returnValue = true;

					} catch (JSONException e) {
						
						// The error from this block is kept and reported once by onPostExecute
						// on the UI thread.
						error = new PellerenError("feedback-JSONException");
						
					} catch (PellerenError e) {

						error = e;
					}
					
					return returnValue;
				}

				// Written by doInBackground and read in onPostExecute, which AsyncTask runs after
				// the background step finishes.
				PellerenError error = null;

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						PellerenUtils.writelog("feedback submitted successfully");
						showToastMessage(activity, "feedback submitted successfully");
						reportSuccessBack(actionListener);
					} else {
						if (TextUtils.isEmpty(message)) {
							showToastMessage(activity, "Please enter valid feedback");
							reportErrorBack(actionListener, new PellerenError(INVALID_INPUT_DESC));
						} else {
							showToastMessage(activity, "Error occured, please check network connection");
							// Passes on the error captured in the background, or a generic network
							// error when none was kept.
							reportErrorBack(actionListener, error != null ? error : new PellerenError(NETWORK_ERROR));
						}
					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		} else {
			PellerenUtils.writelog("feedback:SDK not configured properly");
		}
	}

	/**
	 * Looks only for body.message; it toasts the message when an activity is given and always logs
	 * it. A missing field or a JSON error produces nothing.
	 */
	protected void parseResult(Activity activity, JSONObject result) {
		if (result != null && result.has("body")) {
			try {
				JSONObject body = result.getJSONObject("body");
				if (body != null && body.has("message")) {
					String message = body.getString("message");
					showToastMessage(activity, message);
					PellerenUtils.writelog(message);
				}
			} catch (JSONException e) {

			}
		}
	}

	protected void reportSuccessBack(PellerenListener actionListener) {
		if (actionListener != null) {
			actionListener.onPellerenActionCompleted();
		}
	}

	/**
	 * Nothing is reported unless both the listener and the error are non-null.
	 */
	protected void reportErrorBack(PellerenListener actionListener, PellerenError e) {
		if (actionListener != null && e != null) {
			actionListener.onPellerenError(e);
		}
	}

	/**
	 * Posts through runOnUiThread, so it can be called from background tasks such as the
	 * parseResult calls. A null activity or empty text shows nothing.
	 */
	private void showToastMessage(final Activity a, final String string) {

		if (a != null && (!TextUtils.isEmpty(string))) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(a, string, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Uses the cached screen size, which is still -1 if initWindow has not run; the network entry
	 * is added only when haveInternet returns an object.
	 */
	private JSONObject getDeviceState() throws JSONException {
		JSONObject device_state = new JSONObject();
		device_state.put(DEVICEINFO, PellerenUtils.getDeviceInfo(screenWidth, screenHeight));
		JSONObject network = PellerenUtils.haveInternet(context);
		if (network != null)
			device_state.put(NETWORKINFO, network);
		return device_state;
	}

	/**
	 * Replaces the custom id for requests built after this call. An empty value is ignored, and
	 * the previous id stays.
	 */
	public void addMetaData(String metaData) {
		if (!TextUtils.isEmpty(metaData)) {
			this.customDevId = metaData;
		} else {
			PellerenUtils.writelog("Invalid identifier");
		}
	}
	
	/**
	 * A null mode is ignored. The mode is read when a crash happens, so it can be changed at any
	 * time.
	 */
	public void setCrashReportingMode(CrashReportingMode mode) {
		if (mode != null)
			defaultReportingMode = mode;
	}
	
	/**
	 * Does nothing while no key is set. Cancelling a running task makes AsyncTask call onCancelled
	 * instead of onPostExecute, so no dialog follows.
	 */
	public void unRegisterUpdateReceiver() {
		if (!TextUtils.isEmpty(pellerenSecretKey)) {
			PellerenUtils.writelog("unregistred update receiver");
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if(updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
				updateTask.cancel(true);
				updateTask = null;
			}
			receiverActivity = null;
		}
	}
	
	/**
	 * The activity is stored even when no key is set, but the check runs only when a key is set.
	 * It shows a dialog only when the server sets show_update and supplies a title, a message and
	 * a target_url.
	 */
	public void registerUpdateReceiver(final Activity activity) {
		
		receiverActivity = activity;
		
		if (receiverActivity != null && !TextUtils.isEmpty(pellerenSecretKey)) {
			updateTask = new AsyncTask<Void, Void, JSONObject>() {
				
				@Override
				protected void onCancelled() {
					PellerenUtils.writelog("canceling updates");
				}
				
				@Override
				protected JSONObject doInBackground(Void... params) {
					
					try {
						PellerenUtils.writelog("checking updates");
						JSONObject request = getDevicePostData("config");
						// A failure returns null, which onPostExecute logs as no update available.
						return PellerenNetworkUtils.config(request.toString());
					} catch (PellerenError e) {
						PellerenUtils.writelog(e.getMessage());
					} catch (JSONException e) {
						PellerenUtils.writelog("JSONException");
					}

					return null;
				}

				@Override
				protected void onPostExecute(JSONObject result) {
					try {
						if (receiverActivity != null && result != null && result.optBoolean("show_update", false)) {

							// getJSONObject throws when update_msg is missing, and that exception
							// is swallowed below.
							JSONObject msgObject = result.getJSONObject("update_msg");
							if (msgObject != null) {

								PellerenUtils.writelog("New update available");

								final String title = msgObject.optString("message_title", "");
								final String description = msgObject.optString("message", "");
								final String targetUrl = msgObject.optString("target_url", "");
								final boolean forceUpdate = msgObject.optBoolean("force_market_open", false);
								// Defaults used when the server omits the button titles.
								final String button1_title = msgObject.optString("button1_title", "Update");
								final String button2_title = msgObject.optString("button2_title", "Dismiss");

								if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(description)
										&& !TextUtils.isEmpty(targetUrl)) {
									// onPostExecute already runs on the UI thread, so
									// runOnUiThread runs this immediately.
									receiverActivity.runOnUiThread(new Runnable() {
										public void run() {

											// Stored in the field so unRegisterUpdateReceiver can
											// dismiss it later.
											dialog = new AlertDialog.Builder(activity).create();
											dialog.setIcon(android.R.drawable.ic_dialog_alert);
											dialog.setTitle(title);
											dialog.setMessage(description);
											// The first button opens the target URL; with
											// forceUpdate it also finishes the activity.
											dialog.setButton(button1_title, new DialogInterface.OnClickListener() {
											      public void onClick(DialogInterface dialog, int which) {
											        launchUrl(activity, targetUrl);	
											        if(forceUpdate && activity != null)
											        	activity.finish();
											      }
											    });
										    // Example: with force_market_open true there is no
										    // second button and the dialog can't be cancelled, so
										    // leaving it means taking the first button, which
										    // finishes the activity.
										    if (!forceUpdate) {
										    	dialog.setButton2(button2_title, new DialogInterface.OnClickListener() {
											      public void onClick(DialogInterface dialog, int which) {
											        if(forceUpdate && activity != null)
											        	activity.finish();
											      }
											    });
										    }
										    dialog.setCancelable(!forceUpdate);
											dialog.show();
										}
									});
								}
							}
						} else {
							PellerenUtils.writelog("no update available");
						}
					} catch (JSONException e) {

					}
					super.onPostExecute(result);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}
			}.execute();
		}
	}

	/**
	 * Opens the URL with ACTION_VIEW and returns false if no activity can handle it.
	 */
	protected boolean launchUrl(Activity activity, String url) {
		boolean launched = false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
			launched = true;
		} catch (ActivityNotFoundException e) {

		}
		return launched;
	}
	
	/**
	 * Needs READ_LOGS to be granted. Below API 8 it dumps the whole log and keeps the first
	 * LOGSIZE lines; otherwise it asks logcat for the last 200 lines.
	 */
	private String getLogcat(String tag) {
		if (context != null) {
			PackageManager pm = context.getPackageManager();
		
			if (pm.checkPermission("android.permission.READ_LOGS", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				
				if (TextUtils.isEmpty(tag)) {
					if (Build.VERSION.SDK_INT < 8) { 
						String[] commands = new String[] { "logcat", "-v", "time", "-d" };	
						return executeCommand(commands, true);
					}
					String[] commands = new String[] { "logcat", "-t", "200", "-v", "time" };
					return executeCommand(commands, false);
					
				} else {
					String[] tagCommands = new String[] { "logcat", "-d", "AndroidRuntime:E " + tag + ":V *:S" };
				}
			}
		}
		return "";
	}

	/**
	 * Memory statistics for this process's own pid, kept unbounded; a failure gives "".
	 */
	private String getMemdump() {
		
		ArrayList<String> commandLine = new ArrayList<String>();
		commandLine.add("dumpsys");
		commandLine.add("meminfo");
		commandLine.add(Integer.toString(android.os.Process.myPid()));
		return executeCommand(commandLine.toArray(new String[commandLine.size()]), false);
	}

	/**
	 * Reads all standard output of the command before converting it, so an IOException anywhere
	 * leaves value as "". Null or empty commands give "".
	 */
	static String executeCommand(String[] commands, boolean boundSize) {
		String value = "";
		if (commands != null && commands.length > 0) {
			BufferedReader reader = null;
			try {
				Process mLogcatProc = null;
				mLogcatProc = Runtime.getRuntime().exec(commands);
				reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));

				String line;
				ArrayList<String> logsList = new ArrayList<String>();
				while ((line = reader.readLine()) != null) {
					logsList.add(line);
				}
				if (boundSize) {
					value = convertListToString(logsList, LOGSIZE);
				} else {
					value = convertListToString(logsList);
				}
			} catch (IOException e) {

			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (IOException e) {

					}
			}
		}
		return value;
	}

	/**
	 * Joins the first size lines, each followed by the separator. For example, ["a","b","c"] with
	 * size 2 gives "a", separator, "b", separator. An empty list or a size of zero or less gives
	 * "".
	 */
	private static String convertListToString(ArrayList<String> logsList, int size) {
		String s = "";
		if (logsList != null && logsList.size() > 0 && size > 0) {
			Iterator<String> listItr = logsList.iterator();
			StringBuilder log = new StringBuilder();
			String separator = System.getProperty("line.separator");
			int counter = 0;
			while (listItr.hasNext() && (counter != size)) {
				log.append(listItr.next());
				log.append(separator);
				counter = counter + 1;
			}
			s = log.toString();
		}
		return s;
	}
	
	/**
	 * Joins every line, each followed by the separator; a null or empty list gives "".
	 */
	private static String convertListToString(ArrayList<String> logsList) {		
		if (logsList != null && logsList.size() > 0) {
			Iterator<String> listItr = logsList.iterator();
			StringBuilder log = new StringBuilder();
			String separator = System.getProperty("line.separator");
			while (listItr.hasNext()) {
				log.append(listItr.next());
				log.append(separator);
			}
			return log.toString();
		}
		return "";
	}
}
