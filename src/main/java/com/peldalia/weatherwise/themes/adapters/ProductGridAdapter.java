/*
 * Shows products as a grid of thumbnails. Each cell is a NetworkImageView with a fixed width and a
 * height derived from it, and its image is loaded by URL through the shared Volley image loader.
 * setProducts swaps the backing list without notifying observers. getCount and getItem treat a
 * null list as empty.
 */
package com.peldalia.weatherwise.themes.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.peldalia.weatherwise.Constants;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

public class ProductGridAdapter extends BaseAdapter {

    private Context mContext = null;
    private ArrayList<LWProduct> mProducts = null;

    private int mWidthOfCells = 0;
    private int mHeightOfCells = 0;

    public ProductGridAdapter(Context context, List<LWProduct> products, int widthOfCells) {
        mContext = context;
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here and in setProducts.
        mProducts = (ArrayList<LWProduct>) products;
        mWidthOfCells = widthOfCells;
        // The product is cast to int, which truncates toward zero, so the height rounds down.
        mHeightOfCells = (int)(mWidthOfCells * Constants.THEME_PREVIEW_PORTRAIT_IMAGE_HEIGHT_FACTOR);
    }

    public void setProducts(List<LWProduct> products) {
        mProducts = (ArrayList<LWProduct>) products;
    }

    @Override
    public int getCount() {
        return mProducts != null ? mProducts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mProducts != null ? mProducts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so ids cannot tell items apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NetworkImageView imageView = null;
        // Size, FIT_XY stretching and bounds adjustment are set only on new views. Recycled views
        // keep them, so only the image URL is rebound below.
        if (convertView == null) {
            imageView = new NetworkImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mWidthOfCells, mHeightOfCells));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
        }
        else{
            imageView = (NetworkImageView)convertView;
        }

        LWProduct product = (LWProduct)getItem(position);

        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "PRODUCT: " + product.getDisplayName() + " STATE: " + product.getInAppProductState());

        // Setting a new URL on a recycled view replaces whatever image request it held for its
        // previous product.
        imageView.setImageUrl(product.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());

        return imageView;
    }
}
