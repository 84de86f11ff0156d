/*
 * Shows a single store theme's preview images in a swipeable pager with a matching row of five dot
 * indicators. The theme id and starting page come from the launching intent, and from saved state
 * after recreation, which takes precedence. onSaveInstanceState writes both back under the same
 * keys. The adapter builds one fragment per page from the image URL at that index. The page
 * listener lights the selected dot and dims its neighbours while tracking the index to save. A
 * timed Flurry event spans onStart to onStop.
 */
package com.peldalia.weatherwise.themes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.fragments.ThemePreviewPageFragment;

public class ThemeStoreThemePreviewPagerActivity extends BaseThemeStoreActivity {

    public static final String EXTRA_IMAGE_INDEX = "extra_image_index";

    /**
     * Fixed page count shared by the dot array, getCount and the bounds checks in onPageSelected;
     * the layout supplies exactly five dot views and getItem reads images 0 to 4.
     */
    private final int NUM_PAGES = 5;

    private LWStore mLWStore;
    private ImageView[] mDots = new ImageView[NUM_PAGES];

    private ViewPager mPager = null;
    private ThemePreviewPagerAdapter mPagerAdapter = null;

    private int mThemeId;
    private int mImageIndex;
    private LWProduct mTheme = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_store_theme_preview_pager);
        mLWStore = LWStore.getInstance();

        // -1 marks a missing theme id, and the default starting page is 0.
        mThemeId = getIntent().getIntExtra("extra_theme_id", -1);
        mImageIndex = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

        // Saved values override the intent, so after recreation the pager reopens on the last
        // selected page rather than the one first requested.
        if (savedInstanceState != null) {
            mThemeId = savedInstanceState.getInt("extra_theme_id", -1);
            mImageIndex = savedInstanceState.getInt(EXTRA_IMAGE_INDEX, 0);
        }

        if (mThemeId != -1) {
            mTheme = mLWStore.getProduct(mThemeId);
        } else {
            Log.e("peldalia", "ThemeStoreThemePreviewActivity.onCreate - Error: No theme id passed as an intent extra!");
        }

        mDots[0] = (ImageView) findViewById(R.id.theme_store_theme_pager_dot_0);
        mDots[1] = (ImageView) findViewById(R.id.theme_store_theme_pager_dot_1);
        mDots[2] = (ImageView) findViewById(R.id.theme_store_theme_pager_dot_2);
        mDots[3] = (ImageView) findViewById(R.id.theme_store_theme_pager_dot_3);
        mDots[4] = (ImageView) findViewById(R.id.theme_store_theme_pager_dot_4);
        // Only the starting page's dot is switched on here; the other dots keep the image the
        // layout gives them.
        mDots[mImageIndex].setImageResource(R.drawable.hud_location_dot_on);

        mPager = (ViewPager) findViewById(R.id.theme_store_theme_pager);
        mPagerAdapter = new ThemePreviewPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mImageIndex);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int idx) {
                // Only the selected dot and its immediate neighbours are changed: for idx 3, dot 3
                // goes on and dots 2 and 4 go off, while the bounds checks skip a neighbour past
                // either end.
                mDots[idx].setImageResource(R.drawable.hud_location_dot_on);
                if (idx + 1 < NUM_PAGES) {
                    mDots[idx + 1].setImageResource(R.drawable.hud_location_dot_off);
                }
                if (idx - 1 >= 0) {
                    mDots[idx - 1].setImageResource(R.drawable.hud_location_dot_off);
                }

                // Kept so onSaveInstanceState can restore the current page.
                mImageIndex = idx;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing true makes this a timed event, closed by endTimedEvent with the same name in
        // onStop.
        FlurryAgent.logEvent("Image_Gallery_View_Entered", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent("Image_Gallery_View_Entered");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("extra_theme_id", mThemeId);
        outState.putInt(EXTRA_IMAGE_INDEX, mImageIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public String actionBarTitle() {
        return getString(R.string.theme_preview);
    }

    @Override
    public boolean canSearch() {
        return false;
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    /**
     * FragmentStatePagerAdapter creates page fragments on demand and may drop off-screen ones, so
     * getItem can be called again for the same index.
     */
    public class ThemePreviewPagerAdapter extends FragmentStatePagerAdapter {

        public ThemePreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int i) {
            ThemePreviewPageFragment page = new ThemePreviewPageFragment();

            // Page i shows index i of the theme's image array, so getItem relies on mTheme having
            // been loaded in onCreate.
            page.setImageURL(mTheme.getImages()[i]);

            return page;
        }
    }

}
