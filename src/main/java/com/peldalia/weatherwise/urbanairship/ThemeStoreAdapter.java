/*
 * Backs a theme store list, drawing each ThemeWrapper row as a title that reflects download or
 * install state plus one or two images. resetList copies the themes into the adapter's own list
 * and subscribes the adapter to each wrapped Product or FreeTheme, so that update can redraw the
 * list when one of them reports a change. In the featured category, rows whose description
 * contains "BUNDLED" show a pair of preview images. That pair is fetched as JSON by a background
 * task and cached in previewImages by identifier, and the task then redraws the list so the next
 * getView finds the cached pair.
 */
package com.peldalia.weatherwise.urbanairship;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.peldalia.weatherwise.structures.ThemeManager;
import com.urbanairship.iap.Product;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.peltevo.library.bitmaploader.BitmapLoader;
import org.peltevo.library.bitmaploader.views.AsyncImageView;
import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeStoreAdapter extends ArrayAdapter<ThemeWrapper> implements
		Observer {

	/**
	 * The category given to the constructor picks the row layout and the image source in getView;
	 * only FEATURED is handled differently, and the other values share the plain row.
	 */
	public final static int THEME_CATEGORY_FEATURED = 0;
	public final static int THEME_CATEGORY_BUNDLED = 1;
	public final static int THEME_CATEGORY_PREMIUM = 2;
	public final static int THEME_CATEGORY_FREE = 3;

	/**
	 * Maps a theme identifier to exactly two preview URLs; the background task adds an entry only
	 * when both URLs parse, and nothing here removes entries.
	 */
	private HashMap<String, String[]> previewImages = new HashMap<String, String[]>();;

	private BitmapLoader mBitmapLoader;
	private ArrayList<ThemeWrapper> themeList;
	private Context context;

	private int themeCategory;

	public ThemeStoreAdapter(Context ctx, BitmapLoader bitmapLoader,
			int themeCat, ArrayList<ThemeWrapper> themes) {
		// getCount and getItem are overridden to read themeList, the copy built by resetList,
		// rather than the list handed to the superclass.
		super(ctx, 0, 0, themes);
		this.themeCategory = themeCat;
		resetList(themes);
		context = ctx;
		mBitmapLoader = bitmapLoader;
	}

	public int getCount() {
		return themeList.size();
	}

	public ThemeWrapper getItem(int position) {
		return themeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id of 0.
		return 0;
	}

	public int getThemeCategory() {
		return themeCategory;
	}

	private void registerObservers(ArrayList<ThemeWrapper> themes) {
		for (ThemeWrapper wrapper : themes) {
			wrapper.addObserver(ThemeStoreAdapter.this);
		}
	}

	public void unRegisterObservers(ArrayList<ThemeWrapper> themes) {
		for (ThemeWrapper wrapper : themes) {
			wrapper.deleteObserver(ThemeStoreAdapter.this);
		}
	}

	/**
	 * Observers are removed from the old wrappers before the list is cleared, so themes that drop
	 * out of the list stop triggering refreshes of this adapter; the first call creates the list.
	 */
	public void resetList(ArrayList<ThemeWrapper> themes) {
		if (themeList == null) {
			themeList = new ArrayList<ThemeWrapper>();
		}
		unRegisterObservers(themeList);
		themeList.clear();
		themeList.addAll(themes);
		registerObservers(themeList);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeIconHolder holder = null;

		// A new row inflates the layout for this adapter's fixed category, so recycled views
		// always match it; only the featured layout has a second icon.
		if (convertView == null) {
			holder = new ThemeIconHolder();
			if (themeCategory == THEME_CATEGORY_FEATURED) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_themes_feat, null);
				holder.icon2 = (AsyncImageView) convertView
						.findViewById(R.id.product_icon_2);
			} else {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_themes, null);
			}
			holder.icon = (AsyncImageView) convertView
					.findViewById(R.id.product_icon);
			holder.title = (TextView) convertView
					.findViewById(R.id.product_title);
			holder.themeCategory = themeCategory;
			convertView.setTag(holder);
		}

		if (holder == null) {
			holder = (ThemeIconHolder) convertView.getTag();
		}
		ThemeWrapper wrapper = getItem(position);
		int type = wrapper.getThemeType();
		String identifier = wrapper.getIdentifier();
		String description = wrapper.getDescription();
		String thumbURL = wrapper.getThumnailURL();
		String previewURL = wrapper.getPreviewURL();
		String themeTitle = wrapper.getTitle();

		// set the text
		holder.title.setText(themeTitle);
		// Checked against the file system rather than trusted from store status, so a theme marked
		// UPDATE or INSTALLED whose files are gone shows "Restore".
		boolean isInstalled = ThemeManager
				.isThemeFullyInstalledInFileSystem(wrapper);
		// Every branch sets both text and color because recycled rows keep the previous row's
		// color; for example, a row that showed green "Installed" and is rebound to a theme with
		// another status falls into the default branch and gets titleWhite back.
		switch (type) {
		case ThemeWrapper.THEME_TYPE_PRODUCT:
			Product product = wrapper.getProduct();

			switch (product.getStatus()) {
			case DOWNLOADING:
				holder.title.setText("Downloading");
				holder.title.setTextColor(context.getResources().getColor(
						R.color.downloadingOrange));
				break;
			case UPDATE:
				if (isInstalled) {
					holder.title.setText("Update");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.updateOrange));
				} else {
					holder.title.setText("Restore");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.downloadingOrange));
				}
				break;
			case INSTALLED:
				if (isInstalled) {
					String check = "\u2713";
					holder.title.setText(check + " Installed");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.installedGreen));
				} else {
					holder.title.setText("Restore");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.downloadingOrange));
				}
				break;
			default:
				holder.title.setText(wrapper.getTitle());
				holder.title.setTextColor(context.getResources().getColor(
						R.color.titleWhite));
				break;
			}
			break;
		case ThemeWrapper.THEME_TYPE_FREE:
			FreeTheme theme = wrapper.getFreeTheme();

			// free theme status: 1 downloading, 2 update, 3 installed
			switch (theme.getStatus()) {
			case 1:
				holder.title.setText("Downloading");
				holder.title.setTextColor(context.getResources().getColor(
						R.color.downloadingOrange));
				break;
			case 2:
				if (isInstalled) {
					holder.title.setText("Update");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.updateOrange));
				} else {
					holder.title.setText("Restore");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.downloadingOrange));
				}
				break;
			case 3:
				if (isInstalled) {
					String check = "\u2713";
					holder.title.setText(check + " Installed");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.installedGreen));
				} else {
					holder.title.setText("Restore");
					holder.title.setTextColor(context.getResources().getColor(
							R.color.downloadingOrange));
				}
				break;
			default:
				holder.title.setText(wrapper.getTitle());
				holder.title.setTextColor(context.getResources().getColor(
						R.color.titleWhite));
				break;
			}
			break;
		}

		// A featured bundled row with a cached pair shows both previews with a fade; otherwise it
		// shows the single preview URL with a blank second icon until the pair arrives.
		if (themeCategory == THEME_CATEGORY_FEATURED) {
			if (description.contains("BUNDLED")
					&& previewImages.containsKey(identifier)) {
				String[] previews = previewImages.get(identifier);
				// Indexing 0 and 1 is safe because only two-element arrays are cached.
				holder.icon.setImageUrl(previews[0], mBitmapLoader);
				holder.icon2.setImageUrl(previews[1], mBitmapLoader);
				Animation fadeAnimation = AnimationUtils.loadAnimation(context,
						R.anim.feat_fade_in_out);
				holder.icon.startAnimation(fadeAnimation);
			} else {
				// A new task starts on every bind of an uncached bundled featured row.
				if (description.contains("BUNDLED"))
					new previewImageDownloader().execute(identifier);
				// Stops a fade that a recycled featured row may still be running.
				holder.icon.clearAnimation();
				holder.icon.setImageUrl(previewURL, mBitmapLoader);
				holder.icon2.setImageResource(android.R.color.transparent);
			}
		} else {
			holder.icon.setImageUrl(thumbURL, mBitmapLoader);
		}
		return convertView;
	}

	/**
	 * doInBackground runs the network fetch off the UI thread; onPostExecute runs on the UI
	 * thread, where notifyDataSetChanged must be called.
	 */
	private class previewImageDownloader extends AsyncTask<String, Void, Void> {
		private String identifier = null;

		@Override
		protected Void doInBackground(String... params) {
			// Kept in a field so onPostExecute, which gets no result value, can tell whether the
			// fetch stored anything.
			identifier = params[0];
			String[] previews = getPreviewUrls("http://themes.example/themes/bundleThemeFeatured.php?id="
					+ identifier);
			if (previews != null && previews.length == 2) {
				previewImages.put(identifier, previews);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The list is redrawn only if the fetch succeeded.
			if (previewImages.containsKey(identifier)) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads the whole response and expects a JSON object whose "images" array holds objects with a
	 * "url" key. For example, {"images":[{"url":"a"},{"url":"b"}]} yields {"a","b"}. An empty body
	 * returns null. A network error, a missing key or a short array throws, and the catch then
	 * leaves returnURLs null.
	 */
	private String[] getPreviewUrls(String sUrl) {
		String[] returnURLs = null;
		if (sUrl == null)
			return null;
		try {
			URL url = new URL(sUrl);

			URLConnection connection = url.openConnection();
			connection.connect();

			InputStream input = (InputStream) connection.getContent();
			BufferedReader r = new BufferedReader(new InputStreamReader(input),
					8192);
			StringBuilder total = new StringBuilder();
			String line;

			// readLine strips line breaks, so the lines are joined without newlines, which JSON
			// parsing tolerates.
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			String jsonString = total.toString();
			if (jsonString == null || jsonString.length() == 0)
				return null;
			JSONObject urlDict = new JSONObject(jsonString);
			if (urlDict == null)
				return null;
			JSONArray arrayURLs = urlDict.getJSONArray("images");
			if (arrayURLs == null || arrayURLs.getJSONObject(0) == null
					|| arrayURLs.getJSONObject(1) == null)
				return null;
			String sUrl0 = arrayURLs.getJSONObject(0).getString("url");
			String sUrl1 = arrayURLs.getJSONObject(1).getString("url");
			returnURLs = new String[] { sUrl0, sUrl1 };

		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnURLs;
	}

	@Override
	public void update(Observable o, Object arg) {
		// Only notifications carrying a Product or FreeTheme redraw the list; any other argument
		// is ignored.
		if (arg instanceof Product || arg instanceof FreeTheme)
			notifyDataSetChanged();
	}

	/**
	 * Holds the row's views so findViewById runs once per inflated row; icon2 is set only for the
	 * featured layout and stays null otherwise.
	 */
	public static class ThemeIconHolder {
		AsyncImageView icon;
		AsyncImageView icon2;
		TextView title;
		int themeCategory = 0;
	}
}
