/*
 * Builds a city-search request from a free-text query and parses the response as "result" entries
 * of LWLocation on a background loader thread. The query is split on single spaces, each term is
 * URL-encoded as UTF-8, and the terms are rejoined with "%20" before going into the search URL.
 * Any exception, including one from a null query, is printed and the loader returns null instead
 * of a stack.
 */
package com.peldalia.weatherwise.activites.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import peltevo.shared.stackable.StackParser;
import peltevo.shared.stackable.StackableCollection;

import com.peldalia.weatherwise.structures.LWLocation;

import java.net.URLEncoder;
import java.util.Stack;

public class SearchLoader extends AsyncTaskLoader<Stack<LWLocation>> {
	String mQuery;
	
	public SearchLoader(Context context, String query) {
		super(context);
		mQuery = query;
	}

	@Override
	public Stack<LWLocation> loadInBackground() {
		try {
			// Consecutive spaces produce empty terms, so "new  york" becomes "new%20%20york".
			String []terms = mQuery.split(" ");
			// Each term is URL-encoded; terms are joined with encoded spaces.
			String query = "";
			for(int i = 0; i < terms.length; i++) {
				if(i != terms.length - 1) {
					query = query + URLEncoder.encode(terms[i], "UTF-8") + "%20";
				} else {
					query = query + URLEncoder.encode(terms[i], "UTF-8");
				}
			}			
			
			String resultUrl = "http://search.example/citysearch.php?query="+query;
			StackParser<LWLocation> mParser = new StackParser<LWLocation>(new StackableCollection("result", LWLocation.class));
					
			return mParser.parse(resultUrl);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
