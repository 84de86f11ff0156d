package com.peldalia.weatherwise.urbanairship;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.peldalia.weatherwise.BaseActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.freethemestore.FreeTheme;
import com.peldalia.weatherwise.freethemestore.FreeThemeStore;
import com.urbanairship.iap.IAPManager;
import com.urbanairship.iap.Inventory;
import com.urbanairship.iap.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.peltevo.library.bitmaploader.BitmapLoader;
import org.peltevo.library.bitmaploader.caches.SimpleLruDiskCache;
import org.peltevo.library.bitmaploader.caches.StrongBitmapCache;

/**
 * This is the main activity for the Theme Store Urban Airship integration.
 *
 * It will initiate the loading of the inventory of products for sale.
 */
public class InventoryListActivity extends BaseActivity implements Observer {


    /**
     * Set only after the free theme store has loaded; stays null until then.
     */
    private Inventory inventory;

    /*
     * For better performance the static cache is hack to prevent
     * too much reloading...if they go away and come back OR if the activity is recreated.
     */
    private static StrongBitmapCache _cacheInstance = null;


    private Context context = null;

    private SimpleLruDiskCache mDiskCache;

    private BitmapLoader mBitmapLoader;

    private ThemeStoreAdapter featuredAdapter = null;

    private ThemeStoreAdapter bundleAdapter = null;

    private ThemeStoreAdapter premiumAdapter = null;

    private ThemeStoreAdapter freeAdapter = null;

    private ArrayList<ThemeWrapper> freeThemes = null;

    private ArrayList<ThemeWrapper> featuredList = null;

    private ArrayList<ThemeWrapper> bundleList = null;

    private ArrayList<ThemeWrapper> premiumList = null;

    private ArrayList<ThemeWrapper> freeList = null;

    private HorizontalListView listviewFeatured = null;

    private HorizontalListView listviewBundle = null;

    private HorizontalListView listviewPremium = null;

    private HorizontalListView listviewFree = null;

    // our freethemestore singleton
    private FreeThemeStore freeThemeStore;

    // a loading view for displayed when the freethemestore is loading
    public RelativeLayout loadingView;

    /**
     * This will clear the cache and free up memory.
     */
    public static synchronized void evictBitmapCache() {
        if (_cacheInstance != null) {
            _cacheInstance.evictAll();
        }
    }

    /**
     * This will get the strong bitmap cache that IAP uses, creating it on
     * first use.
     *
     * @return (StrongBitmapCache)
     */
    public static synchronized StrongBitmapCache getBitmapCache(Context context) {
        // Built lazily and kept for the life of the process unless evicted; synchronized so two
        // callers cannot build two caches.
        if (_cacheInstance == null) {
            _cacheInstance = StrongBitmapCache.build(context);
        }

        return _cacheInstance;
    }

    /**
     * Standard onCreate Call
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUp();

    }

    /**
     * Standard onResume call
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRows();
    }

    /**
     * Runs when theme store activity is destroyed. Stops observing the
     * inventory and shuts down the image loader.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        freeThemeStore.deleteObserver(this);
        // the inventory is only set once the free theme store has loaded
        if (inventory != null) {
            inventory.deleteObserver(this);
        }

        // Clean up image loader
        mBitmapLoader.shutdownNow();
        mDiskCache.disconnect();
    }

    /**
     * Initialization call
     */
    public void setUp() {

        this.setContentView(R.layout.activity_theme_store);

        context = this;
        getSupportActionBar().setTitle("Theme Store");

        // Image loader backed by the shared memory cache and a disk cache
        mDiskCache = new SimpleLruDiskCache(this);
        mBitmapLoader = new BitmapLoader(this, InventoryListActivity.getBitmapCache(this), mDiskCache);

        // Show that loading has begun
        loadingView = (RelativeLayout) findViewById(R.id.genericloading);
        loadingView.setVisibility(View.VISIBLE);

        // These null checks only matter if setUp runs more than once on the same instance.
        if (freeThemes == null) {
            freeThemes = new ArrayList<ThemeWrapper>();
        }
        if (featuredList == null) {
            featuredList = new ArrayList<ThemeWrapper>();
        }
        if (bundleList == null) {
            bundleList = new ArrayList<ThemeWrapper>();
        }
        if (premiumList == null) {
            premiumList = new ArrayList<ThemeWrapper>();
        }
        if (freeList == null) {
            freeList = new ArrayList<ThemeWrapper>();
        }

        listviewFeatured = (HorizontalListView) findViewById(R.id.listViewFeatured);
        listviewBundle = (HorizontalListView) findViewById(R.id.listViewBundle);
        listviewPremium = (HorizontalListView) findViewById(R.id.listViewPremium);
        listviewFree = (HorizontalListView) findViewById(R.id.listViewFree);

        // categories: 0 featured, 1 bundled, 2 premium, 3 free
        if (featuredAdapter == null) {

            featuredAdapter = new ThemeStoreAdapter(context, mBitmapLoader,
                    0, featuredList);
        }
        if (bundleAdapter == null) {

            bundleAdapter = new ThemeStoreAdapter(context, mBitmapLoader,
                    1, bundleList);
        }
        if (premiumAdapter == null) {

            premiumAdapter = new ThemeStoreAdapter(context, mBitmapLoader,
                    2, premiumList);
        }
        if (freeAdapter == null) {

            freeAdapter = new ThemeStoreAdapter(context, mBitmapLoader, 3,
                    freeList);
        }
        listviewFeatured.setAdapter(featuredAdapter);
        listviewBundle.setAdapter(bundleAdapter);
        listviewPremium.setAdapter(premiumAdapter);
        listviewFree.setAdapter(freeAdapter);

        listviewFeatured.setOnItemClickListener(new hClickListener());
        listviewBundle.setOnItemClickListener(new hClickListener());
        listviewPremium.setOnItemClickListener(new hClickListener());
        listviewFree.setOnItemClickListener(new hClickListener());

        // Get the freethemestore singleton
        freeThemeStore = FreeThemeStore.getInstance();
        freeThemeStore.addObserver(this);

        // If it has already been loaded, load our themes
        if (freeThemeStore.getStoreStatus() == 1) {
            loadThemesFromFreeThemeStore();
        }
    }

    /**
     * This is a standard android creation of a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Attention");
        builder.setIcon(R.drawable.icon);

        builder.setMessage("The version of Android Market installed on this device does not support in-app purchase.");
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

    /**
     * This hits the callback from the free theme store or the IAP manager
     * (inventory) and alters the UI so the user knows they are waiting.
     */
    @Override
    public void update(Observable o, Object arg) {

        // The free themes must be loaded first; that step then starts the inventory load, whose
        // LOADED callback merges both lists.
        if (arg instanceof FreeThemeStore) {
            loadThemesFromFreeThemeStore();
        }
        else if (arg instanceof Inventory) {
            TextView loadingTextView = (TextView) findViewById(R.id.loading_text);
            ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loading_spinner);

            switch (((Inventory)arg).getStatus()) {
                case LOADED:
                    loadingView.setVisibility(View.GONE);

                    ArrayList<ThemeWrapper> themeList = new ArrayList<ThemeWrapper>();

                    themeList.addAll(freeThemes);

                    List<Product> plist = ((Inventory) arg).getProducts(Inventory.FilterType.ALL);

                    for (Product p: plist) {
                        themeList.add(new ThemeWrapper(p));
                    }

                    // Rebuilds all four row lists, so the adapters get fresh lists through
                    // resetList before being told to redraw.
                    sortCategory(themeList);

                    featuredAdapter.notifyDataSetChanged();
                    bundleAdapter.notifyDataSetChanged();
                    premiumAdapter.notifyDataSetChanged();
                    freeAdapter.notifyDataSetChanged();
                    break;

                case FAILED:
                    loadingTextView.setText("Inventory failed to load.");
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    break;

                case EMPTY:
                    loadingTextView.setText("No products found.");
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    break;

                default:
                    break;
            }
        }
    }

    //once the freethemestore is loaded, this will load the themes, then move
    //on to loading the themes from urban airship
    private void loadThemesFromFreeThemeStore () {
        // only need to load the themes once
        if (freeThemes != null && freeThemes.size() == 0) {
            ArrayList<FreeTheme> themes = FreeThemeStore.getInstance().getFreeThemes();
            freeThemes.clear();
            for (FreeTheme ft: themes) {
                freeThemes.add(new ThemeWrapper(ft));
            }
        }
        inventory = IAPManager.shared().getInventory();
        // The observer is removed again in onDestroy.
        inventory.addObserver(this);
        inventory.load();
    }

    /**
     * This is used to define categories for the different rows in the the store
     * view.
     */
    private void sortCategory(List<ThemeWrapper> listOfAllProducts) {

        featuredList = new ArrayList<ThemeWrapper>();
        bundleList = new ArrayList<ThemeWrapper>();
        premiumList = new ArrayList<ThemeWrapper>();
        freeList = new ArrayList<ThemeWrapper>();

        // One theme can appear in several rows, since each tag is checked on its own.
        for (ThemeWrapper tw : listOfAllProducts) {

            // Matches tag openings such as "[FEATURED" or "[FEATURED:2]", so a theme with the tag
            // but no number still joins the row, sorted last.
            if (tw.getDescription().contains("[FEATURED")) {

                featuredList.add(tw);
            }

            if (tw.getDescription().contains("[BUNDLED")) {

                bundleList.add(tw);
            }

            if (tw.getDescription().contains("[PREMIUM")) {

                premiumList.add(tw);
            }

            if (tw.getDescription().contains("[FREE")) {

                freeList.add(tw);
            }
        }

        featuredList = sortProductList(featuredList, 0);
        bundleList = sortProductList(bundleList, 1);
        premiumList = sortProductList(premiumList, 2);
        freeList = sortProductList(freeList, 3);

        // The row fields now point at new lists; the click listener reads these fields, so they
        // must stay the lists the adapters show.
        featuredAdapter.resetList(featuredList);
        bundleAdapter.resetList(bundleList);
        premiumAdapter.resetList(premiumList);
        freeAdapter.resetList(freeList);
    }

    /**
     * This call will sort an array list of ThemeWrappers based on the priority
     * set in the [CATEGORY:VAL] description string associated with each theme
     * element. The given list is emptied in the process.
     */
    public static ArrayList<ThemeWrapper> sortProductList(ArrayList<ThemeWrapper> unsortedList, int themeCategory) {

        ArrayList<ThemeWrapper> sortedList = new ArrayList<ThemeWrapper>();
        ArrayList<Integer> listOfVals = new ArrayList<Integer>();
        String filter = null;

        switch (themeCategory) {

            case 0:
                filter = "FEATURED";
                break;

            case 1:
                filter = "BUNDLED";
                break;

            case 2:
                filter = "PREMIUM";
                break;

            case 3:
                filter = "FREE";
                break;

            default:
                break;
        }

        // Priorities are built in the same order as unsortedList, so index i in both lists refers
        // to the same theme.
        for (int i = 0; i < unsortedList.size(); i++) { // extract from
            // descriptions.
            listOfVals.add(getPriority(unsortedList.get(i), filter));
        }

        // sort
        while (listOfVals.size() > 0) {

            int smallestVal = listOfVals.get(0);
            int posOfSmallestVal = 0;
            int currPos = 0;

            for (Integer i : listOfVals) {

                if (i < smallestVal) {
                    smallestVal = i;
                    posOfSmallestVal = currPos;
                }

                currPos += 1;
            }

            sortedList.add(unsortedList.get(posOfSmallestVal));
            // Removes from the caller's list, which is why the given list ends up empty.
            unsortedList.remove(posOfSmallestVal);
            listOfVals.remove(posOfSmallestVal);
        }
        return sortedList;
    }

    /**
     * This tells adapter to read data from the model layer again because it has
     * changed.
     */
    private void updateRows() {
        featuredAdapter.notifyDataSetChanged();
        premiumAdapter.notifyDataSetChanged();
        bundleAdapter.notifyDataSetChanged();
        freeAdapter.notifyDataSetChanged();
    }

    /**
     * This will return the priority of a theme wrapper based on the description
     * and the category the product will be sorted into. Themes without a
     * priority for the category get 1000.
     */
    public static int getPriority(ThemeWrapper tw, String themeCategoryFilter) {

        int priorityVal = 0;
        // For filter "FREE" this matches text such as "[FREE:5]" and captures 5; only digits are
        // accepted.
        String regex = ".*\\[" + themeCategoryFilter + "\\:(\\d+)\\].*";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(tw.getDescription());

        if (matcher.find()) {
            // A very long digit run overflows int and makes parseInt throw.
            priorityVal = Integer.parseInt(matcher.group(1));
        }

        else {
            // Untagged or unnumbered themes sort after any priority below 1000.
            priorityVal = 1000;
        }

        return priorityVal;
    }

    /**
     * This is the click listener for each of the themes in the theme store.
     * When this is clicked, it will go to the product description activity.
     */
    private class hClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            Intent i = new Intent(getBaseContext(), ProductDetailActivity.class);

            // The category comes from the clicked view's holder, so position indexes into that
            // row's current list.
            int category = ((ThemeStoreAdapter.ThemeIconHolder) v.getTag()).themeCategory;
            ArrayList<ThemeWrapper> listThemes = null;

            switch (category) {
                case 0:
                    listThemes = featuredList;
                    break;

                case 1:
                    listThemes = bundleList;
                    break;

                case 2:
                    listThemes = premiumList;
                    break;

                case 3:
                    listThemes = freeList;
                    break;

                default:
                    break;
            }

            i.putExtra("theme_id", listThemes.get(position).getIdentifier());
            startActivity(i);
        }
    }

}
