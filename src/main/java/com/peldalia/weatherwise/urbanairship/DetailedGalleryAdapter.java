/*
 * Feeds the detailed image gallery from a list of image URL strings. For each position, getView
 * inflates a detailed_gallery_item view and makes its loading overlay visible. It then hands that
 * position's URL and the shared BitmapLoader to the item's AsyncImageView, which fetches the
 * picture.
 */
package com.peldalia.weatherwise.urbanairship;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import com.peldalia.weatherwise.R;

import java.util.List;

import org.peltevo.library.bitmaploader.BitmapLoader;
import org.peltevo.library.bitmaploader.views.AsyncImageView;

/**
 * This is the adapter for the detailed image gallery. Each item loads its
 * image from a URL.
 */
public class DetailedGalleryAdapter extends ArrayAdapter<String> 
{
   /**
    * Supplied by the caller, so all gallery items share one loader and its caches.
    */
   BitmapLoader bitmapLoader = null;
   Context context = null;

   public DetailedGalleryAdapter(Context context, int textViewResourceId,
       List<String> objects, BitmapLoader bmpLoader) {
     super(context, textViewResourceId, objects);
     
     this.bitmapLoader = bmpLoader;
     this.context = context;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
     String currentURL = this.getItem(position);
     
     LayoutInflater inflater = LayoutInflater.from(parent.getContext());
     // A fresh item view is inflated on every call, and the loading overlay is set visible each
     // time.
     View layoutItem = inflater.inflate(R.layout.detailed_gallery_item, null);
     
     AsyncImageView image = (AsyncImageView) layoutItem.findViewById(R.id.detailedGalleryItemImage);
     RelativeLayout loadingLayout = (RelativeLayout) layoutItem.findViewById(R.id.genericloading);
     loadingLayout.setVisibility(View.VISIBLE);

     // The image is requested through the loader given to the constructor, and the view is
     // returned at once.
     image.setImageUrl(currentURL, this.bitmapLoader);
   
     return(layoutItem);
   }
}
