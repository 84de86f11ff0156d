/*
 * Shows a list of challenges that unlock free themes and an input box that accepts referral or
 * promo codes, but only once the store singleton has finished launching. onStart reads the store's
 * launch state. If the store is not ready yet, a local broadcast handled by the inner receiver
 * later swaps the loading text for the list. While the store is loaded, the activity observes
 * every challenge the manager holds, so any change reruns refreshChallenges. That method rebuilds
 * mChallenges, the filtered list the adapter reads. onStop detaches the observers and empties the
 * list, and onStart/onResume rebuild both; code results arrive in ReferralManager callbacks that
 * toast and refresh the list.
 */
package com.peldalia.weatherwise.themes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.peldalia.weatherwise.BaseFragmentActivity;
import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.themes.fragments.ThemeStoreLoadFailDialogFragment;
import com.peldalia.weatherwise.themes.helpers.ChallengeManager;
import com.peldalia.weatherwise.themes.helpers.PromotionManager;
import com.peldalia.weatherwise.themes.helpers.ReferralManager;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;
import com.peldalia.weatherwise.volley.ImageCacheManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so each challenge can notify it. update() at the bottom is the only Observer
 * hook, and it rebuilds the whole list.
 */
public class ThemeStoreFreeThemesActivity extends BaseFragmentActivity implements Observer {

    /**
     * Set to this activity in onCreate; the adapter passes it to the challenge message and
     * actionability methods.
     */
    private Context mContext = null;
	
	private LocalBroadcastManager mBroadcastManager;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so launch results arrive for the
	 * activity's whole life, including while it is stopped.
	 */
	private StoreLaunchReceiver mStoreLaunchReceiver;
	
	private LayoutInflater mLayoutInflater;
	private EditText mReferralPromoEditText = null;
	private ListView mListView = null;
	private TextView mLoadingTextView;

	private LWStore mLWStore;
	
	private ChallengeAdapter mAdapter;
	/**
	 * Null until the first refreshChallenges, and the adapter treats null as an empty list. It
	 * holds only the challenges that were valid at the last refresh, so adapter positions do not
	 * match the manager's indexes.
	 */
	private ArrayList<ChallengeManager.Challenge> mChallenges;
	
	/**
	 * True only during the synchronous call from a rewarded-share row into
	 * mReferAFriendClickListener, which is the only case where that listener tracks the share.
	 */
	private boolean mRewardShare = false;
	
	/**
	 * Mirrors the last setThemeStoreLoaded value and decides whether onResume displays challenges
	 * and whether onStop detaches observers.
	 */
	private boolean mThemeStoreLoaded = false;
	
	/**
	 * True from onStart until onSaveInstanceState or onStop. The receiver checks it before showing
	 * the failure dialog, because a fragment transaction committed after state is saved throws
	 * IllegalStateException.
	 */
	private boolean mCanShowDialog = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set up context
		mContext = this;
		
		// Set up layout
		setContentView(R.layout.theme_store_free_themes);

		// Get the layout inflater
		mLayoutInflater = getLayoutInflater();
		mListView = (ListView)findViewById(R.id.theme_store_free_themes_list_view);
        // Find the promo code edit text
		mReferralPromoEditText = (EditText)findViewById(R.id.theme_store_free_themes_referral_promo_edit_text);
        mLoadingTextView = (TextView)findViewById(R.id.theme_store_free_themes_loading_text_view);
		
		// Set the text watcher so the color will reset when you type again
        mReferralPromoEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mReferralPromoEditText.setTextColor(Color.rgb(255, 255, 255));
            }
        });
        
        // Set listener to use the referral code
        mReferralPromoEditText.setOnEditorActionListener(mEditorActionListener);
        
        // Make the broadcast manager
        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        // The action string must match the store's launch broadcast. LocalBroadcastManager
        // delivers only broadcasts sent within this process.
        mStoreLaunchReceiver = new StoreLaunchReceiver();
        IntentFilter service_intent_filter = new IntentFilter("lwstore_launch_finished_action");
        mBroadcastManager.registerReceiver(mStoreLaunchReceiver, service_intent_filter);
        
        // Make the adapters
        mAdapter = new ChallengeAdapter();
		// The adapter reads mChallenges directly, so every change to that list must be followed by
		// notifyDataSetChanged.
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Re-enabled on every start, since onSaveInstanceState and onStop clear it.
		mCanShowDialog = true;
		
		// Timed event, closed by endTimedEvent in onStop.
		FlurryAgent.logEvent("Free_Themes_Entered", true);

		// Get the instance of the store
		mLWStore = LWStore.getInstance();

		// Failure is checked first, so a failed store is never treated as still launching. If it
		// failed, the loading text shows the failure message and the dialog opens at once. If it
		// has not finished, the views stay hidden until the broadcast arrives. If it has finished,
		// the list is shown now.
		if (mLWStore.failedToLaunch()) { // Failed to launch
            setThemeStoreLoaded(false);
            mLoadingTextView.setText(getString(R.string.theme_store_loading_failed));
            loadingFailedPrompt();
        } else if (!mLWStore.finishedLaunching()) { // Not ready yet
			setThemeStoreLoaded(false);
		} else if (mLWStore.finishedLaunching()) { // Already finished launching
            setThemeStoreLoaded(true);
			displayChallenges();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// On an ordinary start onStart has already displayed the list, so this runs a second time.
		// Observable.addObserver skips an observer that is already registered, so notifications
		// are not doubled.
		if (mThemeStoreLoaded) {
		    displayChallenges();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Cleared before super so a launch failure that arrives after this point does not try to
		// show the dialog.
		mCanShowDialog = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mCanShowDialog = false;
		
		FlurryAgent.endTimedEvent("Free_Themes_Entered");

        // Observers are attached only by displayChallenges, which runs only after the store has
        // loaded.
        if (mThemeStoreLoaded) {
            // Stop observing changes
            stopObservingChallenges();
            // Clear the challenges
            mChallenges.clear();
        }
        
        // Runs even when the store never loaded, so the list view redraws against whatever list it
        // currently has.
        mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate. After this, no launch broadcast reaches the
		// activity.
		mBroadcastManager.unregisterReceiver(mStoreLaunchReceiver);
		mStoreLaunchReceiver = null;
	}
	
	/**
	 * Called from onStart, onResume and a successful launch broadcast. Each call attaches
	 * observers and then rebuilds the visible list.
	 */
	protected void displayChallenges() {
		// Set up the observer to know when a challenge has been updated
		observerChallenges();
		
		// Get all current challenges and set up the views
		refreshChallenges();
	}
	
	private void loadingFailedPrompt() {
		// A new dialog instance is created on each call. The tag names it in the support fragment
		// manager.
		ThemeStoreLoadFailDialogFragment promptFragment = new ThemeStoreLoadFailDialogFragment();
		promptFragment.show(getSupportFragmentManager(), "theme_store_load_failed");
	}
	
	/**
	 * The loading text stays visible in both the "still launching" and the "failed" states; only
	 * its text differs, and onStart sets the failure text.
	 */
	private void setThemeStoreLoaded(boolean loaded) {
        mThemeStoreLoaded = loaded;
		if (loaded) {
		    mReferralPromoEditText.setVisibility(View.VISIBLE);
		    mListView.setVisibility(View.VISIBLE);
	        mLoadingTextView.setVisibility(View.GONE);
		} else {
		    mReferralPromoEditText.setVisibility(View.GONE);
		    mListView.setVisibility(View.GONE);
		    mLoadingTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void observerChallenges() {
		ChallengeManager challengeManager = ChallengeManager.getInstance();
		// The cast requires getChallenges to return an ArrayList; any other List type throws
		// ClassCastException here.
		ArrayList<ChallengeManager.Challenge> listOfChallenges = (ArrayList<ChallengeManager.Challenge>)challengeManager.getChallenges();
		for (int i = 0; i < listOfChallenges.size(); i++) {
			listOfChallenges.get(i).addObserver(this);
		}
	}
	
	/**
	 * Mirrors observerChallenges and detaches this activity from whatever challenges the manager
	 * holds right now.
	 */
	private void stopObservingChallenges() {
		ChallengeManager challengeManager = ChallengeManager.getInstance();
		ArrayList<ChallengeManager.Challenge> listOfChallenges = (ArrayList<ChallengeManager.Challenge>)challengeManager.getChallenges();
		for (int i = 0; i < listOfChallenges.size(); i++) {
			listOfChallenges.get(i).deleteObserver(this);
		}
	}
	
	private void refreshChallenges() {
		// Refresh all the challenges from manager
		ChallengeManager challengeManager = ChallengeManager.getInstance();
		// Runs before the list is read, so the isValid checks below see the result of this
		// refresh.
		challengeManager.refreshAllChallenges(this);
		
		// Clear out old challenges or create the array for challenges if necessary
		if (mChallenges == null) {
			// Created lazily on the first call. Afterwards it is cleared in place, so the field
			// keeps the same list object.
			mChallenges = new ArrayList<ChallengeManager.Challenge>();
		} else {
			mChallenges.clear();
		}
		
		// Get the current challenges from the manager
		ArrayList<ChallengeManager.Challenge> listOfChallenges = (ArrayList<ChallengeManager.Challenge>)challengeManager.getChallenges();
		
		// Only display valid challenges
		for (int i = 0; i < listOfChallenges.size(); i++) {
			// Example: the manager holds three challenges and the second is invalid; mChallenges
			// then holds the first and third at positions 0 and 1.
			if (listOfChallenges.get(i).isValid() == true) {
				mChallenges.add(listOfChallenges.get(i));
			}
		}
		
		// Refresh the list
		mAdapter.notifyDataSetChanged();
	}
	
    // Use a referral code or, if it is not one, a promo code
    private void enterReferralPromoCode(String code) {
        // The referral test comes first, and any code it does not recognise is tried as a promo
        // code.
        boolean isReferral = ReferralManager.isReferralCode(code);
        if (isReferral) {
            // A referral can be entered only once. When one already has been, this branch does
            // nothing at all: no toast and no refresh.
            boolean codeEntered = ReferralManager.hasReferralCodeBeenEntered(this);
            
            // Check if the code has been entered
            if (codeEntered) {
                // code has been entered! Do nothing
            } else {
                String myCode = ReferralManager.getUserReferralCode(this);
                // An exact, case-sensitive match against the user's own code blocks self-referral
                // before any network call.
                if (code.equals(myCode)) {
                    Toast.makeText(this, getString(R.string.enter_own_referral), Toast.LENGTH_SHORT).show();
                } else {
                    FlurryAgent.logEvent("Free_Themes_Referral_Code_Entered");
                    // Try to increment their referral count
                    ReferralManager.incrementReferralCount(this, code, new ReferralManager.OnIncrementReferralCountFinishedListener() {
                        @Override
                        public void onIncrementReferralCountFinished(boolean isSuccess,
                                String referrer, int referralCount, String errorString) {
                            if (isSuccess) {
                                FlurryAgent.logEvent("Free_Themes_Referral_Code_Entered_Success");
                                Toast.makeText(getApplicationContext(), getString(R.string.referral_code_success), Toast.LENGTH_SHORT).show();
                            } else {
                                FlurryAgent.logEvent("Free_Themes_Referral_Code_Entered_Failed");
                                // Failed
                                Log.e("peldalia", "Referral code failed: " + errorString);
                                Toast.makeText(getApplicationContext(), getString(R.string.referral_code_failed), Toast.LENGTH_LONG).show();
                            }
                            // Display the latest challenges
                            refreshChallenges();
                        }
                    });
                }
            }
        } else {
            // Try the promo code
            FlurryAgent.logEvent("Free_Themes_Promo_Code_Entered");
            // Asynchronous. The callback refreshes the list on every outcome, success or failure.
            ReferralManager.usePromoCode(this, code, new ReferralManager.OnUsePromoFinishedListener() {
                @Override
                public void onUsePromoFinished(boolean success,
                        ArrayList<String> productIdentifier, String errorString) {
                    if (success) {
                        FlurryAgent.logEvent("Free_Themes_Promo_Code_Entered_Success");
                        CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Promo success! Theme identifier: " + productIdentifier.get(0));
                        // Looking up products needs a launched store. If it has not launched, the
                        // promo still succeeds, but no theme opens and no toast appears.
                        if (LWStore.getInstance().finishedLaunching()) {
                            // Try to open the earned theme from this page
                            if (productIdentifier.size() == 1) {
                                // With exactly one identifier, a paid product opens its preview, a
                                // free product is recorded through PromotionManager and announced,
                                // and an identifier the store does not know does nothing.
                                if (productIdentifier.get(0) != null) {
                                    LWProduct localProduct = LWStore.getInstance().getProduct(productIdentifier.get(0));
                                    if (localProduct != null && !localProduct.isFree()) {
                                        // Open the store preview page
                                        Intent intent = new Intent(getApplicationContext(), ThemeStoreThemePreviewActivity.class);
                                        // Passes the store product's ID rather than the identifier
                                        // string from the promo result.
                                        intent.putExtra("extra_theme_id", localProduct.getID());
                                        startActivity(intent);
                                    } else if (localProduct != null && localProduct.isFree()) {
                                        // notify them the free theme is available to them in themes
                                        PromotionManager.earnedThemeWithPromotion(localProduct.getProductIdentifier(), getApplicationContext());
                                        Toast.makeText(getApplicationContext(), localProduct.getDisplayName() + " is now in your themes!", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else if (productIdentifier.size() > 1) {
                                // Only free products are recorded in this loop. The toast count is
                                // the size of the identifier list, so with three identifiers of
                                // which one is paid, two are recorded and the toast says 3.
                                for (int i = 0; i < productIdentifier.size(); i++) {
                                    LWProduct localProduct = LWStore.getInstance().getProduct(productIdentifier.get(i));
                                    if (localProduct != null && localProduct.isFree()) {
                                        PromotionManager.earnedThemeWithPromotion(localProduct.getProductIdentifier(), getApplicationContext());
                                    }
                                }
                                Toast.makeText(getApplicationContext(), "You have " + productIdentifier.size() + " themes now available in 'Your Themes'!", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        FlurryAgent.logEvent("Free_Themes_Promo_Code_Entered_Failed");
                        // The error is lowercased before comparing, so "PROMO_ERROR" also gets the
                        // invalid-code message. Every other error string is logged and gets the
                        // generic failure message.
                        if (errorString.toLowerCase().equals("promo_error")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.invalid_promo_code), Toast.LENGTH_LONG).show();
                        } else {
                            // treat any other error as a failed promo code
                            Log.e("peldalia", "Promo code failed: " + errorString);
                            Toast.makeText(getApplicationContext(), getString(R.string.promo_code_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    // Display the latest challenges
                    refreshChallenges();
                }
            });
        }
    }
	
	/**********************************************************************************************
	 *********************************** Challenge ListView Adapter *******************************
	 *********************************************************************************************/
		
	private class ChallengeAdapter extends BaseAdapter {
		
		@Override
		public ChallengeManager.Challenge getItem(int position) {
			return mChallenges == null ? null : mChallenges.get(position);
		}

		@Override
		public int getCount() {
			// Zero until the first refreshChallenges, so the list is empty before the store loads.
			return mChallenges == null ? 0 : mChallenges.size();
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the ID, so an ID refers to a different challenge after a
			// refresh changes the filtered list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChallengeViewHolder viewHolder;
            // A null convertView means a fresh row that needs inflating; otherwise a recycled row
            // brings its holder in the tag.
            if (convertView == null) {
              // inflate the layout
              convertView = mLayoutInflater.inflate(R.layout.row_free_theme, parent, false);

              // set up the ViewHolder
              viewHolder = new ChallengeViewHolder();
              viewHolder.rowLayout = (LinearLayout)convertView.findViewById(R.id.row_free_theme_layout);
              viewHolder.challengePrincipalTextView = (TextView)convertView.findViewById(R.id.row_free_theme_theme_name_text);
              viewHolder.challengeSmallerTextView = (TextView)convertView.findViewById(R.id.row_free_theme_requirement_explanation_text);
              viewHolder.themeImageView = (NetworkImageView)convertView.findViewById(R.id.row_free_theme_image);
              // The defaults are captured from the freshly inflated row before setViews changes
              // anything. Actionable rows can then restore them after a recycled row had them
              // cleared.
              viewHolder.defaultSmallerBackground = viewHolder.challengeSmallerTextView.getBackground();
              viewHolder.defaultSmallerTextColors = viewHolder.challengeSmallerTextView.getTextColors();
              viewHolder.defaultSmallerGravity = viewHolder.challengeSmallerTextView.getGravity();

              // store the holder with the view.
              convertView.setTag(viewHolder);

            } else {
              // we've just avoided calling findViewById() on resource every time
              // just use the viewHolder
              viewHolder = (ChallengeViewHolder) convertView.getTag();
            }

            // Every row, new or recycled, is fully reset by setViews, so no state from the
            // previous position carries over.
            setViews(viewHolder, position);
            return convertView;
		}
		
		private void setViews(ChallengeViewHolder holder, int position) {
		    // Get the challenge item
			ChallengeManager.Challenge challenge = getItem(position);

			// Set the image
            LWProduct product = LWStore.getInstance().getProduct(challenge.getLWChallenge().getProductID());
            // Requires the store to hold a product for every listed challenge; a null product
            // throws NullPointerException here.
            holder.themeImageView.setImageUrl(product.getThumbnailURL(), ImageCacheManager.getInstance().getImageLoader());

			// Set the text messages
			if (challenge.isFinished(ThemeStoreFreeThemesActivity.this)) {
				holder.challengePrincipalTextView.setText(R.string.theme_unlocked);
			} else {
				holder.challengePrincipalTextView.setText(challenge.getRequirementMessage(mContext));
			}
			// The smaller text shows the remaining-requirement message whether or not the
			// challenge is finished.
			holder.challengeSmallerTextView.setText(challenge.getRemainingRequirementMessage(mContext));

			// Set some visuals
			holder.challengeSmallerTextView.setOnClickListener(null);
			// The click listener was cleared just above, so a recycled row never keeps the
			// previous row's listener. Non-actionable rows stay without one.
			if (!challenge.isActionable(mContext)) {
				// Remove the background
				holder.challengeSmallerTextView.setBackground(null);
				holder.challengeSmallerTextView.setTextColor(Color.GRAY);
				holder.challengeSmallerTextView.setGravity(Gravity.LEFT);
			} else {
				// Restores the look captured at inflation, undoing a previous non-actionable use
				// of this recycled row.
				holder.challengeSmallerTextView.setBackground(holder.defaultSmallerBackground);
				holder.challengeSmallerTextView.setTextColor(holder.defaultSmallerTextColors);
				holder.challengeSmallerTextView.setGravity(holder.defaultSmallerGravity);
				// Set up the click listeners
				switch(challenge.getActionType()) {
				// Action types other than these three match no case and leave the text with no
				// listener, even though it is styled as actionable.
				case 2: // Refer a friend
					holder.challengeSmallerTextView.setOnClickListener(mReferAFriendClickListener);
					break;
					
				case 3: // Enter a promo code
					holder.challengeSmallerTextView.setOnClickListener(mMakeEnterPromoCodeTextViewFocused);
					break;
					
				case 1: // Rewarded share
					// Track the share only while this row's click is handled
					holder.challengeSmallerTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The flag is set and reset around a synchronous call on the UI
							// thread, so no other click can observe it as true.
							mRewardShare = true;
							mReferAFriendClickListener.onClick(v);
							mRewardShare = false;
						}
					});
					break;
				}
			}
			
			// Every row gets the same background, whatever the challenge's state.
			holder.rowLayout.setBackgroundResource(R.color.menuBackgroundSlightlyDark);
		}
		
	}
	
	/**
	 * Holds one row's views plus the smaller text's original background, colors and gravity, all
	 * captured once when the row is inflated.
	 */
	private class ChallengeViewHolder {
		LinearLayout rowLayout = null;
		TextView challengePrincipalTextView = null;
		TextView challengeSmallerTextView = null;
		NetworkImageView themeImageView = null;
		Drawable defaultSmallerBackground = null;
		ColorStateList defaultSmallerTextColors = null;
		int defaultSmallerGravity = Gravity.NO_GRAVITY;
	}
	
	/**********************************************************************************************
	 *************************************** Broadcast receivers **********************************
	 *********************************************************************************************/
	
	private class StoreLaunchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as failure.
			boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
			if (success) {
				// Can run while the activity is stopped, because the receiver stays registered
				// until onDestroy.
				setThemeStoreLoaded(true);
				displayChallenges();
			} else {
			    // failed to launch
                setThemeStoreLoaded(false);
				// A failure while stopped or after state is saved skips the dialog. The next
				// onStart checks failedToLaunch and can show it then.
				if (mCanShowDialog) {
					loadingFailedPrompt();
				}
			}
		}
		
	}
	
	/**********************************************************************************************
	 ***************************************** Listeners ******************************************
	 *********************************************************************************************/
	
private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() {
        
        // Handles every editor action, whatever actionId is. Returning true consumes it.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Get the text of the Edit text view
            String promoOrReferral = mReferralPromoEditText.getText().toString();
            
            // If the edit text is not empty, try to use it.
            if (promoOrReferral != null && !promoOrReferral.equals("")) {
                // Logs the raw code before it is classified.
                CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Referral/Promocode entered: " + promoOrReferral);
                enterReferralPromoCode(promoOrReferral);
            }
            
            // Always hide the keyboard and empty the edit text
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mReferralPromoEditText.getWindowToken(), 0);
            // Clearing the text triggers the TextWatcher, which sets the text color back to white.
            mReferralPromoEditText.setText("");
            
            return true;
        }
    };
    
    /**
     * Builds a share of the user's referral code with an image attached. It tracks the share only
     * when mRewardShare is set.
     */
    private View.OnClickListener mReferAFriendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Share referral code.");
            FlurryAgent.logEvent("Free_Themes_Share_Referral_Started");
            
            // Share
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri myImageUri = Uri.parse("android.resource://com.peldalia.weatherwise/2130837592");
            shareIntent.putExtra(Intent.EXTRA_STREAM, myImageUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Weatherwise");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download @weatherwiseapp and enter the referral code " + ReferralManager.getUserReferralCode(getBaseContext()) + " to get a free theme!");
            // startActivity returns as soon as the chooser launches, so trackShare below counts
            // the tap, not a completed share.
            startActivity(Intent.createChooser(shareIntent, "Share via"));
            
            if (mRewardShare) {
                ChallengeManager.trackShare(getBaseContext());
            }
        }
        
    };
    
    private View.OnClickListener mMakeEnterPromoCodeTextViewFocused = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Use a promo code
            // Show the keyboard
            InputMethodManager imgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput hides the keyboard if it is already showing, so a second tap can
            // close it while focus stays on the box.
            imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            
            // Make the edit text focused
            mReferralPromoEditText.requestFocus();
        }
        
    };

    @Override
    public void update(Observable observable, Object data) {
        // Runs on whatever thread called notifyObservers on a challenge, and rebuilds the whole
        // list for each notification.
        refreshChallenges();
    }
	
}
