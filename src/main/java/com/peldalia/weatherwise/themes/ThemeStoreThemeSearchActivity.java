/*
 * Lists every for-sale product from the store in a grid and filters it by the query of a search
 * intent. onCreate builds the sorted product array and sizes grid cells to the window width, but
 * only when the store has finished launching without failure. handleIntent then fills the adapter
 * in onResume and onNewIntent, either with all products or with matches from getProductsForSearch.
 * onStop empties the adapter, and onResume refills it. Tapping a cell opens the preview activity
 * for that theme.
 */
package com.peldalia.weatherwise.themes;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.models.LWProductOwner;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.adapters.ProductGridAdapter;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.utils.DeviceStateHelper;
import com.peldalia.weatherwise.utils.FlurryHelper;
import com.peldalia.weatherwise.utils.Utils;
import com.peldalia.weatherwise.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The themes store search activity
 *
 */
public class ThemeStoreThemeSearchActivity extends BaseThemeStoreActivity {

    private LWProduct[] mProducts = null;
    /**
     * Set once in onCreate; every later use of mProducts and mResultsAdapter is guarded by it,
     * since both stay null when it is false.
     */
    private boolean mStoreLaunched;
    private TextView mResultsTextView;
    private boolean mIsLandscapeTablet;
    private int mNumThemesPerRow;

    GridView mResultsGridView = null;
    ProductGridAdapter mResultsAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_store_theme_search_layout);

        // initialize the data structures for the list
        mResultsGridView = (GridView) findViewById(R.id.theme_store_theme_search_results_grid_view);
        mResultsTextView = (TextView) findViewById(R.id.theme_store_search_results_number_of_results);

        mIsLandscapeTablet = DeviceStateHelper.isDeviceATablet(getApplicationContext()) && DeviceStateHelper.isDeviceLandscape(getApplicationContext());
        // Six columns on a landscape tablet and three otherwise; the same count divides the width
        // below, so cell size matches the column count.
        mNumThemesPerRow = mIsLandscapeTablet ? 6 : 3;
        if (mIsLandscapeTablet) {
            mResultsGridView.setNumColumns(6);
        } else {
            mResultsGridView.setNumColumns(3);
        }

        // True only when the store has finished launching and did not fail.
        mStoreLaunched = LWStore.getInstance().failedToLaunch() || !LWStore.getInstance().finishedLaunching() ? false : true;

        if (mStoreLaunched) {
            // Setup the listview with all products
            ArrayList<LWProduct> productList = new ArrayList<>();
            for (LWProduct product : LWStore.getInstance().getProducts()) {
                // Products not for sale are left out of both the full list and every search.
                if (product.isForSale()) {
                    productList.add(product);
                }
            }
            mProducts = productList.toArray(new LWProduct[productList.size()]);

            // Sort
            Arrays.sort(mProducts, new LWProduct.ProductCreatedDescComparator());

            mResultsTextView.setVisibility(View.GONE);
            // Cell width: window width less side padding, split per row, less the item margin
            int availableDeviceDisplayWidth = Utils.getWindowDimensions(this).width;
            int availableDeviceDisplayWidthLessSidePadding = availableDeviceDisplayWidth - ViewUtils.dpToPx(15);
            // For example, with 1 dp = 2 px on a 1080 px wide window: 1080 - 30 = 1050, then 1050
            // / 3 = 350, then 350 - 20 = 330 px per cell.
            int availableDeviceDisplayWidthLessSidePaddingPerImage = availableDeviceDisplayWidthLessSidePadding / mNumThemesPerRow;
            int availableDeviceDisplayWideLessSidePaddingLessMarginPerImage = availableDeviceDisplayWidthLessSidePaddingPerImage - ViewUtils.dpToPx(10);
            // Starts with no products; handleIntent in onResume fills the list.
            mResultsAdapter = new ProductGridAdapter(ThemeStoreThemeSearchActivity.this, null, availableDeviceDisplayWideLessSidePaddingLessMarginPerImage);
            mResultsGridView.setAdapter(mResultsAdapter);
            mResultsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Reads from the adapter's current, possibly filtered list, so the position
                    // refers to the shown results rather than to mProducts.
                    LWProduct theme = (LWProduct) mResultsAdapter.getItem(position);

                    CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme selected: " + theme.getProductIdentifier());
                    FlurryHelper.logThemeSelected(theme.getProductIdentifier(), ThemeStoreThemeSearchActivity.this
                            .getClass().getName());

                    Intent intent = new Intent(getApplicationContext(), ThemeStoreThemePreviewActivity.class);
                    intent.putExtra("extra_theme_id", theme.getID());

                    startActivity(intent);
                }
            });

        } else {
            mResultsTextView.setText(R.string.theme_store_search_no_results);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first launch and after onStart on return, refilling the list that
        // onStop cleared.
        if (mStoreLaunched) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume, which follows, handles getIntent() again, so the new intent replaces it.
        setIntent(intent);
        if (mStoreLaunched) {
            handleIntent(intent);
        }
    }

    private void handleIntent(Intent intent) {
        // Hidden first; getProductsForSearch shows it again only when nothing matched.
        mResultsTextView.setVisibility(View.GONE);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // A missing or empty query falls back to the full product list.
            if (query != null && !query.equals("")) {
                mResultsAdapter.setProducts(getProductsForSearch(query));
            } else {
                // Copies the array into a new ArrayList, so the adapter gets its own list rather
                // than a fixed-size view of mProducts.
                mResultsAdapter.setProducts(new ArrayList<LWProduct>(Arrays.asList(mProducts)));
            }
        } else {
            mResultsAdapter.setProducts(new ArrayList<LWProduct>(Arrays.asList(mProducts)));
        }
        mResultsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryAgent.logEvent("Theme_Search_Entered", true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.endTimedEvent("Theme_Search_Entered");

        if (mResultsAdapter != null) {
            // Empties the grid while stopped; onResume rebuilds it from the current intent.
            mResultsAdapter.setProducts(null);
            mResultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public String actionBarTitle() {
        return "All Themes";
    }

    @Override
    public boolean canSearch() {
        return true;
    }

    @Override
    public boolean canEdit() {
        return false;
    }


    /**
     * Matches a product when any one term appears, case-insensitively, inside its display name,
     * its owner's name or one of its tags, and each product is added at most once. For example,
     * "sun" matches a theme named "Sunset" or one tagged "sunny". Results keep the order of
     * mProducts.
     */
    private ArrayList<LWProduct> getProductsForSearch(String query) {
        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Theme search query : " + query);

        //Flurry Analytics
        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("query", query);
        // Logged for every non-empty query, whether or not anything matches.
        FlurryAgent.logEvent("Theme_Search", dimensions);

        // Splits on single commas or spaces, so "red, sky" yields "red", "" and "sky"; the empty
        // term is contained in every string, so empty terms are skipped below.
        String[] searchTerms = query.split("[, ]");

        ArrayList<LWProduct> themes = new ArrayList<LWProduct>();
        productLoop:
        for (int p = 0; p < mProducts.length; p++) {
            LWProduct theme = mProducts[p];
            for (int s = 0; s < searchTerms.length; s++) {
                // Both the term and the compared text are lowercased, so matching ignores case.
                String term = searchTerms[s].toLowerCase();
                if (term.length() == 0) {
                    continue;
                }

                if (theme.getDisplayName().toLowerCase().contains(term)) {
                    themes.add(theme);
                    // Leaves the term loop; since that loop ends the product loop's body, the
                    // search moves to the next product without adding this one again.
                    break;
                }

                Integer ownerId = theme.getOwnerID();
                // A null owner id, or an id the store cannot resolve, skips only the owner-name
                // check.
                if (ownerId != null){
                    LWProductOwner owner = LWStore.getInstance().getOwner(ownerId);
                    if (owner != null) {
                        if (owner.getName().toLowerCase().contains(term)) {
                            themes.add(theme);
                            break;
                        }
                    }
                }

                String[] tags = theme.getTags();
                if (tags != null) {
                    for (int t = 0; t < tags.length; t++) {
                        String tag = tags[t];
                        if (tag.toLowerCase().contains(term)) {
                            themes.add(theme);
                            // A plain break would only leave the tag loop, and later terms could
                            // add the same product again, so the labelled continue jumps straight
                            // to the next product.
                            continue productLoop;
                        }
                    }
                }
            }
        }

        // update the label based on results
        if (themes.size() == 0) {
            // When there are matches, the label stays hidden because handleIntent hid it before
            // searching.
            mResultsTextView.setText(R.string.theme_store_search_no_results);
            mResultsTextView.setVisibility(View.VISIBLE);

        }

        return themes;
    }


}
