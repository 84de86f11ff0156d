/*
 * Lays out the user's themes as list rows of icons. Each row holds three icons, or six on a tablet
 * in landscape. Row p shows themes p*n to p*n+n-1, and slots past the end are hidden. Each icon
 * keeps a ThemeStateObserver in its tag that subscribes to the theme's LWProduct. Product
 * notifications are reposted to the icon's thread, where the icon is redrawn and, while
 * downloading, its progress bar is updated. Rebinding the icon, or the detach listener set on it,
 * unsubscribes the old product. Clicks forward the icon's theme to the selection listener.
 * DeleteStateYourThemesAdapter reuses the rows to show installed thumbnails with a delete badge,
 * or one placeholder row when the list is empty.
 */
package com.peldalia.weatherwise.themes.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWInAppProduct;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.ProductDownloadIntentService;
import com.peldalia.weatherwise.interfaces.ViewDetachListener;
import com.peldalia.weatherwise.themes.models.ThemeWrapper;
import com.peldalia.weatherwise.themes.views.YourThemeIconView;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * ArrayAdapter's items are themes, but getCount and getView work in rows. getItem is called with
 * theme indices, never row positions.
 */
public class YourThemesAdapter extends ArrayAdapter<ThemeWrapper> {

    public interface OnThemeSelectedListener
    {
        public void onThemeSelected(ThemeWrapper theme);
    }

    /**
     * Caches a row's first three icon views and binds each to the theme at its slot.
     */
    protected class RowHolder
    {
        YourThemeIconView themeIcon1;
        YourThemeIconView themeIcon2;
        YourThemeIconView themeIcon3;

        public void assignHolderReferences(View convertView)
        {
            themeIcon1 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_1);
            themeIcon2 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_2);
            themeIcon3 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_3);
        }

        public void updateHolderViews(int position)
        {
            // For example, position 2 with 3 per row starts at 6, so the icons show themes 6, 7
            // and 8.
            int rowIndex = position * YourThemesAdapter.this.getNumberOfThemesPerRow();

            // Post-increment hands the current index to this icon and advances rowIndex for the
            // next one.
            int iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon1);

            iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon2);

            iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon3);
        }

        public void updateRowIcon(int index, YourThemeIconView themeIcon)
        {
            // Slots past the last theme become INVISIBLE rather than GONE, so they keep their
            // space and the visible icons keep their positions.
            if (index < YourThemesAdapter.this.mThemes.size())
            {
                themeIcon.setVisibility(View.VISIBLE);

                // This is ArrayAdapter.getItem over the same list as mThemes, so the bound check
                // above keeps the index in range.
                ThemeWrapper theme = getItem(index);

                YourThemesAdapter.this.updateThemeIcon(themeIcon, theme);
                YourThemesAdapter.this.updateThemeStateObserver(themeIcon, theme);
                YourThemesAdapter.this.setClickListener(themeIcon, theme);
            }
            else
            {
                themeIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Belongs to one icon view and follows at most one theme's product at a time.
     */
    private class ThemeStateObserver implements Observer {

        private YourThemeIconView mThemeIconView = null;
        private ThemeWrapper mThemeWrapper = null;

        public ThemeStateObserver(YourThemeIconView themeIconView)
        {
            mThemeIconView = themeIconView;
        }

        /**
         * A non-null wrapper subscribes to its product without dropping any earlier subscription,
         * so callers pass null first. Observable ignores a repeated addObserver of the same
         * observer. Passing null unsubscribes from the current product and forgets the theme.
         */
        public void setThemeWrapper(ThemeWrapper themeWrapper)
        {
            if (themeWrapper != null)
            {
                mThemeWrapper = themeWrapper;
                if (mThemeWrapper.getLWProduct() != null)
                {
                    mThemeWrapper.getLWProduct().addObserver(this);
                }
            }
            else
            {
                if (mThemeWrapper != null && mThemeWrapper.getLWProduct() != null)
                {
                    mThemeWrapper.getLWProduct().deleteObserver(this);
                }

                mThemeWrapper = null;
            }
        }

        @Override
        public void update(final Observable observable, final Object data) {

            // Observable calls update on whichever thread notified, so the view work is posted to
            // run on the icon's own thread.
            mThemeIconView.post(new Runnable() {
                @Override
                public void run()
                {
                    // The theme may have been cleared by a rebind or detach after the notification
                    // was posted. Returning keeps a stale update from repainting the icon.
                    if (mThemeWrapper == null)
                    {
                        return;
                    }

                    LWProduct product = (LWProduct) observable;

                    if (product.getInAppProductState() == LWInAppProduct.InAppProductState.InAppProductStateDownloading &&
                            data != null && data instanceof ProductDownloadIntentService.ProductDownloadProgress )
                    {
                        //
                        // Progress is a fraction (0.0f - 1.0f)
                        //
                        ProductDownloadIntentService.ProductDownloadProgress downloadProgessObj = (ProductDownloadIntentService.ProductDownloadProgress) data;
                        // For example, 0.42f becomes 42. The cast truncates, so 0.999f shows 99.
                        int progress = (int) (downloadProgessObj.getProgress() * 100.0f);

                        mThemeIconView.getProgressBar().setProgress(progress);
                    }

                    // This is a virtual call, so a subclass override such as the delete-state
                    // appearance also applies after state changes.
                    YourThemesAdapter.this.updateThemeIcon(mThemeIconView, mThemeWrapper);

                    mThemeIconView.invalidate();
                }
            });
        }
    }

    /**
     * Used when six themes fit per row. The parent fills the first three slots and this class
     * fills the other three.
     */
    protected class TabletLandscapeRowHolder extends RowHolder
    {
        YourThemeIconView themeIcon4;
        YourThemeIconView themeIcon5;
        YourThemeIconView themeIcon6;

        @Override
        public void assignHolderReferences(View convertView)
        {
            super.assignHolderReferences(convertView);

            themeIcon4 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_4);
            themeIcon5 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_5);
            themeIcon6 = (YourThemeIconView)convertView.findViewById(R.id.row_your_themes_theme_icon_6);
        }

        @Override
        public void updateHolderViews(int position)
        {
            super.updateHolderViews(position);

            // For example, position 1 gives 6 + 3 = 9, so icons 4 to 6 show themes 9, 10 and 11.
            int rowIndex = ((position * YourThemesAdapter.this.getNumberOfThemesPerRow()) + 3);  // Start at index 3

            int iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon4);

            iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon5);

            iconIndex = rowIndex++;
            updateRowIcon(iconIndex, themeIcon6);
        }
    }

    public static class DeleteStateYourThemesAdapter extends YourThemesAdapter
    {
        protected class EmptyRowHolder
        {
            TextView textView;
        }

        private static final int VIEW_TYPE_THEME_ROW = 0;
        private static final int VIEW_TYPE_NO_THEMES = 1;

        public DeleteStateYourThemesAdapter(Context context, ArrayList<ThemeWrapper> themes)
        {
            super(context, themes);
        }

        @Override
        public int getCount() {
            // An empty list still reports one row so the placeholder can appear. Otherwise the
            // parent's rounded-up row count is used.
            return mThemes.size() == 0 ? 1 : super.getCount();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types stop the list from handing a placeholder view to the theme-row code,
            // or the reverse, when recycling.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            return mThemes.size() == 0 ? VIEW_TYPE_NO_THEMES : VIEW_TYPE_THEME_ROW;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;

            switch (getItemViewType(position))
            {
                case VIEW_TYPE_NO_THEMES:
                    if (view == null)
                    {
                        // The placeholder has no data to bind, so a recycled one is returned
                        // unchanged.
                        view = mLayoutInflater.inflate(R.layout.row_theme_manager_no_themes, parent, false);
                    }
                    break;

                default:
                    view = super.getView(position, convertView, parent);
                    break;
            }

            return view;
        }

        @Override
        protected void updateThemeIcon(YourThemeIconView themeIcon, ThemeWrapper theme)
        {
            // This replaces the base appearance: the installed thumbnail is shown, the caption and
            // download badge are hidden, and the delete badge is shown. Progress bar and
            // image-view visibility are left as they are.
            themeIcon.getThemeImageView().setImageDrawable(theme.getInstalledThumbnailDrawable(getContext()));

            themeIcon.getTextView().setVisibility(View.GONE);
            themeIcon.getDownloadIconImageView().setVisibility(View.GONE);
            themeIcon.getDeleteIconImageView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * mThemes is the same list passed to ArrayAdapter, so its size matches super.getCount() and
     * getItem.
     */
    protected ArrayList<ThemeWrapper> mThemes = null;
    protected LayoutInflater mLayoutInflater = null;
    protected OnThemeSelectedListener mThemeSelectionListener = null;

    public YourThemesAdapter(Context context, ArrayList<ThemeWrapper> themes) {

        super(context, R.layout.row_your_themes, themes);

        mThemes = themes;
        mLayoutInflater = LayoutInflater.from(context);
    }

    public void setOnThemeSelectedListener(OnThemeSelectedListener listener)
    {
        mThemeSelectionListener = listener;
    }

    @Override
    public int getCount() {

        // Rounds up: 7 themes at 3 per row gives 7/3 = 2, and the remainder of 1 adds a row,
        // making 3.
        int rowCount = (super.getCount() / getNumberOfThemesPerRow());

        if (super.getCount() % getNumberOfThemesPerRow() > 0)
        {
            rowCount++;
        }

        return rowCount;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Device state is re-queried on every call, so a rotation changes both the row count and the
     * holder type chosen in getView.
     */
    public int getNumberOfThemesPerRow()
    {
        // On tablets we show 6 (in landscape) / 3 portrait
        return DeviceStateHelper.isDeviceATablet(getContext()) && DeviceStateHelper.isDeviceLandscape(getContext()) ? 6 : 3;
    }

    public ArrayList<ThemeWrapper> getThemes()
    {
        return mThemes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        RowHolder holder = null;

        if (view == null)
        {
            view = mLayoutInflater.inflate(R.layout.row_your_themes, parent, false);
        }

        // A view with no holder in its tag gets one matched to the current row width before
        // binding.
        holder = (RowHolder)view.getTag();

        if (holder == null)
        {
            holder = (getNumberOfThemesPerRow() == 6? new TabletLandscapeRowHolder() : new RowHolder());
            holder.assignHolderReferences(view);
        }

        holder.updateHolderViews(position);

        return view;
    }

    /**
     * The observer lives in the icon's tag. When an icon is reused, its old subscription is
     * dropped before the new theme is bound. A theme without a product stays unbound.
     */
    private void updateThemeStateObserver(YourThemeIconView themeIcon, ThemeWrapper theme)
    {
        ThemeStateObserver themeStateObserver = (ThemeStateObserver)themeIcon.getTag();

        if (themeStateObserver == null)
        {
            themeStateObserver = new ThemeStateObserver(themeIcon);
            themeIcon.setTag(themeStateObserver);
        }
        else
        {
            themeStateObserver.setThemeWrapper(null);
        }

        if (theme.getLWProduct() != null)
        {
            themeStateObserver.setThemeWrapper(theme);
        }

        setDetachListener(themeIcon);
    }

    /**
     * The listener is added only once per icon. On detach it unsubscribes the icon's observer, so
     * an off-screen icon stops receiving product updates.
     */
    private void setDetachListener(YourThemeIconView themeIcon)
    {
        if (themeIcon.getViewDetachListener() == null)
        {
            themeIcon.setViewDetachListener(new ViewDetachListener() {
                @Override
                public void onViewStartTemporaryDetach(View view) {
                    // No-op
                }

                @Override
                public void onViewDetachFromWindow(View view) {

                    YourThemeIconView themeIcon = (YourThemeIconView)view;

                    ThemeStateObserver themeStateObserver = (ThemeStateObserver)themeIcon.getTag();

                    if (themeStateObserver != null)
                    {
                        themeStateObserver.setThemeWrapper(null);
                    }
                }
            });
        }
    }

    /**
     * The theme is captured per bind, so each rebind replaces the click target. With no selection
     * listener, an existing click listener on the icon is left unchanged.
     */
    private void setClickListener(YourThemeIconView themeIcon, final ThemeWrapper theme)
    {
        if (themeIcon != null && mThemeSelectionListener != null)
        {
            themeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mThemeSelectionListener.onThemeSelected(theme);
                }
            });
        }
    }

    /**
     * An installed theme shows its local bitmap; otherwise the network image is loaded by URL. The
     * caption then shows "current theme", and the product state can override both the caption and
     * the badges. Without a product, the download badge is hidden and the progress bar is left
     * untouched.
     */
    protected void updateThemeIcon(YourThemeIconView themeIcon, ThemeWrapper theme)
    {
        Bitmap themeBitmap = null;

        if (theme.isThemeInstalled())
        {
            themeIcon.getThemeImageView().setVisibility(View.VISIBLE);
            themeIcon.getThemeNetworkImageView().setVisibility(View.GONE);

            themeBitmap = theme.getInstalledThumbnailBitmap(getContext());
            themeIcon.getThemeImageView().setImageBitmap(themeBitmap);
        }
        else
        {
            themeIcon.getThemeImageView().setVisibility(View.GONE);
            themeIcon.getThemeNetworkImageView().setVisibility(View.VISIBLE);
            themeIcon.getThemeNetworkImageView().setImageUrl(theme.getNetworkThumbnailImageUrlString(), ImageCacheManager.getInstance().getImageLoader());
        }

        themeIcon.getDeleteIconImageView().setVisibility(View.GONE);

        if (theme.isCurrentTheme())
        {
            themeIcon.getTextView().setVisibility(View.VISIBLE);
            themeIcon.getTextView().setText(R.string.current_theme);
        }
        else
        {
            themeIcon.getTextView().setVisibility(View.GONE);
        }

        //
        // Switch on product state
        //
        if (theme.getLWProduct() != null)
        {
            // The state switch runs after the current-theme caption, so "verifying" or
            // "downloading" text replaces that caption.
            switch (theme.getLWProduct().getInAppProductState())
            {
                case InAppProductStateVerifying:

                    themeIcon.getTextView().setVisibility(View.VISIBLE);
                    themeIcon.getTextView().setText(R.string.verifying);
                    themeIcon.getProgressBar().setVisibility(View.GONE);
                    themeIcon.getDownloadIconImageView().setVisibility(View.GONE);

                    break;

                case InAppProductStateDownloading:

                    themeIcon.getTextView().setVisibility(View.VISIBLE);
                    themeIcon.getTextView().setText(R.string.downloading);
                    themeIcon.getProgressBar().setVisibility(View.VISIBLE);
                    themeIcon.getDownloadIconImageView().setVisibility(View.GONE);

                    break;

                default:

                    themeIcon.getProgressBar().setVisibility(View.GONE);

                    // In any other state the download badge appears only when the theme reports it
                    // can be downloaded on this device.
                    if (theme.isDownloadable(getContext()))
                    {
                        themeIcon.getDownloadIconImageView().setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        themeIcon.getDownloadIconImageView().setVisibility(View.GONE);
                    }

                    break;
            }
        }
        else
        {
            themeIcon.getDownloadIconImageView().setVisibility(View.GONE);
        }
    }
}
