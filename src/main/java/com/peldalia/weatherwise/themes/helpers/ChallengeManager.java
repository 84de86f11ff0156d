/*
 * Counts user activity (all shares, shares at least 24 hours apart, and sessions at least 24 hours
 * apart) in a private preferences file, and turns the store's challenge definitions into Challenge
 * objects that report progress toward unlocking a product. setupInstance builds the single
 * manager, which listens for the store's launch-finished broadcast. On a successful broadcast it
 * builds the challenge list from the store's challenges, choosing a subclass by key, and marks the
 * challenges as created. The static tracking methods write the counters that the share and session
 * challenges read on every call. Referral challenges get their counts through ReferralManager
 * listeners and tell their Observable observers when the count changes.
 */
package com.peldalia.weatherwise.themes.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.iab.models.LWChallenge;
import com.peldalia.weatherwise.iab.models.LWProduct;
import com.peldalia.weatherwise.iab.store.LWStore;
import com.peldalia.weatherwise.utils.CrashlyticsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class ChallengeManager {

	/**
	 * Matched against LWChallenge.getKey() in createChallenge; a key equal to none of these gets
	 * no Challenge object.
	 */
	private static final String CHALLENGE_TYPE_SHARING 				= "sharing";
	private static final String CHALLENGE_TYPE_DAILY_SHARING 		= "daily_sharing";
	private static final String CHALLENGE_TYPE_USER_REFERRAL		= "user_referral";
	private static final String CHALLENGE_TYPE_WAS_REFERRED			= "was_referred";
	private static final String CHALLENGE_TYPE_COMMUNITY_REFERRAL 	= "community_referral";
	private static final String CHALLENGE_TYPE_DAILY_SESSION 		= "daily_session";

	/**
	 * Values returned by Challenge.getActionType().
	 */
	public static final int CHALLENGE_ACTION_NONE 				= 0;
	public static final int CHALLENGE_ACTION_SHARE_WEATHERWISE 	= 1;
	public static final int CHALLENGE_ACTION_SHARE_PROMO_CODE 	= 2;
	public static final int CHALLENGE_ACTION_ENTER_CODE 		= 3;
	
	/**
	 * Preferences file shared by the static tracking methods and by the getCurrentCount methods of
	 * the share and session challenges.
	 */
	private static final String TRACKING_PREFS_NAME 			= "tracking_prefs";
	
	private static final String TRACKING_SHARING_COUNT 			= "tracking_sharing_count";	
	private static final String TRACKING_DAILY_SHARING_LAST_TIME = "tracking_daily_sharing_last_time";
	private static final String TRACKING_DAILY_SHARING_COUNT 	= "tracking_daily_sharing_count";
	private static final String TRACKING_DAILY_SESSION_LAST_TIME = "tracking_daily_session_last_time";	
	private static final String TRACKING_DAILY_SESSION_COUNT 	= "tracking_daily_session_count";
	
	/**
	 * 24 * 60 * 60 * 1000 milliseconds; the daily trackers count an event only when more than this
	 * has passed since the last counted one.
	 */
	private static final long TIME_24_HOURS 	= 86400000;
			
	private static ChallengeManager instance 				= null;

	/**
	 * Stays null until a successful store launch broadcast has run CreateChallenges.
	 */
	private ArrayList<Challenge> mChallenges 				= null;
	private LocalBroadcastManager mBroadcastManager 		= null;	
	private StoreLaunchReceiver mStoreLaunchReceiver 		= null;	
	private boolean mChallengesCreated						= false;
	
	private ChallengeManager(Context context){
		super();
		// The application context is used because the manager is held in a static field and lives
		// as long as the process.
		mBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());		
		
		// setup observers
		mStoreLaunchReceiver = new StoreLaunchReceiver();				
		// The action string must match the one the store broadcasts; the receiver builds the
		// challenges when it arrives.
		mBroadcastManager.registerReceiver(mStoreLaunchReceiver, new IntentFilter("lwstore_launch_finished_action"));	
	}
	
	/**
	 * Only the first call creates the manager and uses its context; later calls do nothing, and
	 * getInstance returns null until the first call.
	 */
	public static void setupInstance(Context context){
		// create instance if it has not been created already
		if(instance == null){
			instance = new ChallengeManager(context);
		}
	}
	
	public static ChallengeManager getInstance(){		
		return instance;
	}
		
	public boolean challengesWereCreated(){
		return mChallengesCreated;
	}
	
	public List<Challenge> getChallenges(){
		return mChallenges;
	}
	
	// ***************** Challenge Tracking Methods Begin
	public static SharedPreferences getTrackingPreferences(Context context){
		return context.getSharedPreferences(ChallengeManager.TRACKING_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	public static void trackSession(Context context){		
		ChallengeManager.trackDailySession(context);
	}
	
	/**
	 * Adds one to the total share counter on every call, then offers the share to the daily
	 * counter, which may ignore it.
	 */
	public static void trackShare(Context context){
		// get tracking preferences
		SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);
				
		// increment sharing tracking counter
		int sharingTrackingCount = prefs.getInt(TRACKING_SHARING_COUNT, 0);		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(TRACKING_SHARING_COUNT, ++sharingTrackingCount);
		editor.commit();
		
		// track share as potential daily share
		ChallengeManager.trackDailyShare(context);
	}
	
	/**
	 * With no saved time, lastTime defaults to 0, so the first share always counts. Example: a
	 * share counted at 10:00 and another at 09:00 the next day gives a 23-hour difference and is
	 * not counted.
	 */
	private static void trackDailyShare(Context context){
		long currentTime = System.currentTimeMillis();	
		SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);
		long lastTime = prefs.getLong(TRACKING_DAILY_SHARING_LAST_TIME, 0);
		long dailyTimeDiff = currentTime - lastTime;
		
		if(dailyTimeDiff > TIME_24_HOURS){
			SharedPreferences.Editor editor = prefs.edit();
			int dailySharingTrackingCount = prefs.getInt(TRACKING_DAILY_SHARING_COUNT, 0);
			
			// The saved time moves only when a share is counted, so the window is rolling and not
			// a calendar day. After the skipped 09:00 share, one at 10:01 counts.
			editor.putLong(TRACKING_DAILY_SHARING_LAST_TIME, currentTime);
			editor.putInt(TRACKING_DAILY_SHARING_COUNT, ++dailySharingTrackingCount);
			editor.commit();
		}
	}
	
	/**
	 * Same 24-hour rule as trackDailyShare, applied to sessions with separate keys; trackSession
	 * is the public entry point.
	 */
	private static void trackDailySession(Context context){
		long currentTime = System.currentTimeMillis();	
		SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);	
		long lastTime = prefs.getLong(TRACKING_DAILY_SESSION_LAST_TIME, 0);		
		long dailyTimeDiff = currentTime - lastTime;
		
		CrashlyticsHelper.log(Log.DEBUG, "peldalia", "Current Time: " + currentTime + " Last Time: " + lastTime  + " diff: " + dailyTimeDiff);
				
		if(dailyTimeDiff  > TIME_24_HOURS){			
			SharedPreferences.Editor editor = prefs.edit();
			int dailySessionTrackingCount = prefs.getInt(TRACKING_DAILY_SESSION_COUNT, 0);
						
			editor.putLong(TRACKING_DAILY_SESSION_LAST_TIME, currentTime);
			editor.putInt(TRACKING_DAILY_SESSION_COUNT, ++dailySessionTrackingCount);
			editor.commit();
		}
	}
	// ***************** Challenge Tracking Methods End	
	
	public void CreateChallenges(Context context, LWChallenge[] lwChallenges){
		// The new list is built fully and only then replaces mChallenges.
		ArrayList<Challenge> challenges = new ArrayList<Challenge>();
		Challenge challenge = null;
		
		// create challenges from lw challenges
		for(int i=0; i<lwChallenges.length; i++){
			// A null result, for an unknown key or a user referral challenge without a referral
			// code, is skipped.
			challenge = createChallenge(context,lwChallenges[i]);
			if(challenge != null){
				challenge.refresh(context);
				challenges.add(challenge);				
			}
		}
				
		// add challenges to list
		mChallenges = challenges;
	}
	
	/**
	 * Needs mChallenges to be built first, as do isChallengeProductUnlocked and getChallenge;
	 * check challengesWereCreated() before calling.
	 */
	public void refreshAllChallenges(Context context){
		for(int i=0; i<mChallenges.size(); i ++){
			mChallenges.get(i).refresh(context);
		}
	}
		
	/**
	 * Returns true when any finished challenge's product, looked up in the store by product ID,
	 * has the given identifier.
	 */
	public boolean isChallengeProductUnlocked(Context context, String productIdentifier){
		for(Challenge challenge: mChallenges){
			if(challenge.isFinished(context)){				
				// product just unlocked, check if it matches what we want
				LWProduct product = LWStore.getInstance().getProduct(challenge.getLWChallenge().getProductID());
				
				if(productIdentifier.equals(product.getProductIdentifier())){
					return true;
				}
			}
		}		
		
		return false;
	}
	
	/**
	 * Returns the first challenge whose store product has the given identifier, or null when none
	 * matches.
	 */
	public Challenge getChallenge(String associatedProductIdentifier){
		for(Challenge challenge:mChallenges){
			LWProduct product = LWStore.getInstance().getProduct(challenge.getLWChallenge().getProductID());
			if(associatedProductIdentifier.equals(product.getProductIdentifier())){
				return challenge;
			}
		}
		
		return null;
	}
	
	private static Challenge createChallenge(Context context, LWChallenge lwChallenge){
		// sharing challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_SHARING)){
			return new SharingChallenge(lwChallenge);
		}
		
		// daily sharing challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_DAILY_SHARING)){
			return new DailySharingChallenge(lwChallenge);
		}
		
		// user referral challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_USER_REFERRAL)){						
			// With an empty user referral code no branch below matches this key, so the method
			// returns null.
			if (!ReferralManager.getUserReferralCode(context).isEmpty()){
				return new UserReferralChallenge(context, lwChallenge);
			}
		}
		
		// community referral challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_COMMUNITY_REFERRAL)){		
			return new CommunityReferralChallenge(context, lwChallenge);
		}
		
		// daily session challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_DAILY_SESSION)){
			return new DailySessionChallenge(lwChallenge);
		}
		
		// was referred challenge
		if(lwChallenge.getKey().equals(ChallengeManager.CHALLENGE_TYPE_WAS_REFERRED)){
			return new WasReferredChallenge(context, lwChallenge);
		}
		
		return null;
	}
	
	/**
	 * Base for every challenge type; subclasses supply the count, messages and action type, and
	 * may override isFinished and getProgress.
	 */
	public abstract static class Challenge extends Observable{
		
		protected LWChallenge lwChallenge 	= null;
		/**
		 * True once the challenge has data to show; the share and session types set it at
		 * construction, referral types after a successful lookup.
		 */
		protected boolean isValid 			= false;
		
		protected Challenge(LWChallenge lwChallenge){
			this.lwChallenge = lwChallenge;
		}
		
		public LWChallenge getLWChallenge(){
			return lwChallenge;
		}
		
		public boolean isValid(){
			return isValid;
		}
		
		public abstract boolean isSharable();
		public abstract boolean isActionable(Context context);
		
		public String getCode(){
			return lwChallenge.getCode();
		}
		
		public abstract String getRequirementMessage(Context context);
		public abstract String getRemainingRequirementMessage(Context context);
		public abstract String getShareMessage(Context context);
		public abstract int getActionType();
		
		/**
		 * Percentage truncated to an int: 2 of 3 gives 66.67, cast to 66. Counts past the unlock
		 * count exceed 100 (5 of 3 gives 166). An unlock count of 0 makes the float division give
		 * infinity (or NaN when the count is also 0), which the cast turns into Integer.MAX_VALUE
		 * or 0.
		 */
		public int getProgress(Context context){
			int currentCount = getCurrentCount(context);
			int unlockCount = lwChallenge.getUnlockCount();
			return (int)(((float)currentCount / (float)unlockCount) * 100.0f);
		}
		
		public boolean isFinished(Context context){
			return getCurrentCount(context) >= lwChallenge.getUnlockCount();
		}
		
		public abstract int getCurrentCount(Context context);
		public abstract void refresh(Context context);	
		
	}
	
	/**
	 * Progress is the number of referrals on the challenge's own code, held in referralCount and
	 * updated by refresh.
	 */
	public static class CommunityReferralChallenge extends Challenge{

		protected int referralCount = 0;
		
		protected CommunityReferralChallenge(Context context, LWChallenge lwChallenge) {
			super(lwChallenge);
			refresh(context);
		}

		public boolean isSharable() {
			return true;
		}

		public boolean isActionable(Context context) {
			return true;
		}

		public int getCurrentCount(Context context) {
			return referralCount;
		}

		public void refresh(Context context) {
			// Without a code no lookup is made, so the challenge stays invalid with a count of 0.
			if(lwChallenge.getCode() != null){
				ReferralManager.getReferralCount(context, lwChallenge.getCode(), new ReferralManager.OnGetReferralCountFinishedListener() {
					
					public void onGetReferralCountFinished(boolean success,
							String referralCode, int referralCount, String message) {
						if(success){
							// Observers refresh every challenge when told, so only a change is told.
							if(!isValid || CommunityReferralChallenge.this.referralCount != referralCount){
								setChanged();
							}
							// Set after the change check so that the first successful lookup
							// counts as a change even when the count is still 0. On failure the
							// old count and validity are kept.
							isValid = true;					
							CommunityReferralChallenge.this.referralCount = referralCount;
							
							notifyObservers();
						} else{
							Log.e("peldalia", "Failed to create community referral challenge!");
						}

					}
				});
			}
						
		}

		public String getShareMessage(Context context) {
			return null;
		}

		public String getRequirementMessage(Context context) {
			String message = context.getString(R.string.challenge_community_referral_requirement_message);
			// Replaces every '%' in the string resource with the unlock count, for example 5.
			message = message.replace("%", ""+lwChallenge.getUnlockCount());
			return message;
		}

		public String getRemainingRequirementMessage(Context context) {
			// Clamped at zero: an unlock count of 5 with 7 referrals gives -2, shown as 0.
			int countRemaining = lwChallenge.getUnlockCount() - getCurrentCount(context);
			if(countRemaining < 0){
				countRemaining = 0;
			}
			
			return countRemaining + " " + context.getString(R.string.challenge_community_referral_remaining_message);
		}

		public int getActionType() {
			return CHALLENGE_ACTION_NONE;
		}
		
	}
	
	/**
	 * Finished as soon as ReferralManager reports that a referral code was entered; no count is
	 * kept, so it is valid at once.
	 */
	public static class WasReferredChallenge extends Challenge{

		public WasReferredChallenge(Context context, LWChallenge lwChallenge){
			super(lwChallenge);
			refresh(context);
			isValid = true;
		}
		
		public boolean isSharable() {
			return false;
		}

		public boolean isActionable(Context context) {			
			return !isFinished(context);
		}

		public String getRequirementMessage(Context context) {
			return context.getString(R.string.challenge_was_referred_requirement_message);
		}

		public String getRemainingRequirementMessage(Context context) {
			return isFinished(context) ? context.getString(R.string.challenge_promo_complete_message) : context.getString(R.string.challenge_promo_remaining_message);
		}

		/**
		 * The count is always 0, so getProgress is overridden to give 0 or 100 from isFinished.
		 */
		public int getCurrentCount(Context context){
			return 0;
		}
				
		public int getProgress(Context context){
			return isFinished(context) ? 100 : 0;
		}
		
		public void refresh(Context context) {
			// don't need to do anything
		}

		public boolean isFinished(Context context) {
			return ReferralManager.hasReferralCodeBeenEntered(context);
		}

		public int getActionType() {
			return CHALLENGE_ACTION_ENTER_CODE;
		}
		
		public String getShareMessage(Context context) {
			return null;
		}
	}
	
	/**
	 * Progress is the number of referrals on the user's own referral code; createChallenge makes
	 * this type only when that code is non-empty.
	 */
	public static class UserReferralChallenge extends Challenge{
				
		protected int referralCount = 0;
		protected String code		= null;
		
		protected UserReferralChallenge(Context context, LWChallenge lwChallenge) {
			super(lwChallenge);
			refresh(context);
		}
		
		public boolean isSharable() {
			return true;
		}

		public boolean isActionable(Context context) {		
			return true;
		}

		public String getRequirementMessage(Context context){
			String message;
			// An unlock count above 1 uses the plural message; 1 or less uses the single-referral
			// message.
			if(lwChallenge.getUnlockCount() > 1){
				message = context.getString(R.string.challenge_user_referral_requirement_message);
			} else{
				message = context.getString(R.string.challenge_user_referral_requirement_message_single);
			}
			
			return message;
		}
		
		public String getRemainingRequirementMessage(Context context){
			return context.getString(R.string.challenge_user_referral_remaining_message);
		}
		
		public int getCurrentCount(Context context){
			return referralCount;
		}
				
		/**
		 * Returns the user's own referral code, read in refresh, instead of the code from the
		 * LWChallenge.
		 */
		public String getCode(){
			return code;
		}
		
		public void refresh(Context context) {
			// The code is read again on every refresh; a lookup is made only when it is non-empty.
			code = ReferralManager.getUserReferralCode(context);
						
			if(!code.isEmpty()){
				ReferralManager.getReferralCount(context, code, new ReferralManager.OnGetReferralCountFinishedListener() {
					
					public void onGetReferralCountFinished(boolean success,
							String referralCode, int referralCount, String message) {
						if(success){
							// Observers refresh every challenge when told, so only a change is told.
							if(!isValid || UserReferralChallenge.this.referralCount != referralCount){
								setChanged();
							}
							isValid = true;
							
							UserReferralChallenge.this.referralCount = referralCount;
							notifyObservers();
						} else{
							Log.e("peldalia", "Failed to create referral challenge!");
						}
												
					}
				});
			}		
			
		}


		public String getShareMessage(Context context) {
			return null;
		}

		public int getActionType() {
			return CHALLENGE_ACTION_SHARE_PROMO_CODE;
		}
		
	}
	
	/**
	 * Progress is the daily share counter written by trackShare, read fresh on every call, so
	 * refresh has nothing to do.
	 */
	public static class DailySharingChallenge extends Challenge{

		protected DailySharingChallenge(LWChallenge lwChallenge) {
			super(lwChallenge);
			isValid = true;
		}

		public boolean isSharable() {
			return true;
		}

		public boolean isActionable(Context context) {
			return true;
		}
		
		public String getShareMessage(Context context) {
			return null;
		}

		public String getRequirementMessage(Context context) {
			String requirementMessage = context.getString(R.string.challenge_sharing_daily_requirement_message);
			requirementMessage = requirementMessage.replace("%", ""+lwChallenge.getUnlockCount());
			
			return requirementMessage;
		}
		
		public String getRemainingRequirementMessage(Context context){
			return context.getString(R.string.challenge_sharing_daily_remaining_message);
		}		
		
		public int getCurrentCount(Context context){
			SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);
			return prefs.getInt(TRACKING_DAILY_SHARING_COUNT, 0);
		}

		public void refresh(Context context) {
			// do nothing
		}	

		public int getActionType() {
			return CHALLENGE_ACTION_NONE;
		}
		
	}
	
	/**
	 * Progress is the total share counter written by trackShare on every share.
	 */
	public static class SharingChallenge extends Challenge{

		protected SharingChallenge(LWChallenge lwChallenge){
			super(lwChallenge);
			isValid = true;
		}
		
		public boolean isSharable() {
			return true;
		}

		public boolean isActionable(Context context) {
			return true;
		}

		public String getRequirementMessage(Context context) {
			return context.getString(R.string.challenge_sharing_requirement_message);
		}
		
		public String getRemainingRequirementMessage(Context context) {
			return context.getString(R.string.challenge_sharing_remaining_message);
		}

		public int getCurrentCount(Context context) {
			SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);
			return prefs.getInt(TRACKING_SHARING_COUNT, 0);
		}

		public void refresh(Context context) {
			// do nothing
		}
		
		public String getShareMessage(Context context) {			
			return null;
		}

		public int getActionType() {
			return CHALLENGE_ACTION_SHARE_WEATHERWISE;
		}
		
	}
	
	/**
	 * An inner class so that it can set mChallengesCreated on the manager.
	 */
	private class StoreLaunchReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra is read as false, so nothing is built.
			boolean success = intent.getBooleanExtra("lwstore_broadcast_extra_success", false);
			
			if(success){
				ChallengeManager.getInstance().CreateChallenges(context, LWStore.getInstance().getChallenges());
				// Set after CreateChallenges, so a true flag means mChallenges is already filled.
				mChallengesCreated = true;
			}
		}
	}
	
	/**
	 * Progress is the daily session counter written by trackSession; it has no share or user
	 * action.
	 */
	public static class DailySessionChallenge extends Challenge{

		protected DailySessionChallenge(LWChallenge lwChallenge) {
			super(lwChallenge);
			isValid = true;
		}

		public boolean isSharable() {
			return false;
		}

		public boolean isActionable(Context context) {
			return false;
		}

		public String getRequirementMessage(Context context) {
			return context.getString(R.string.challenge_daily_session_requirement_message);
		}

		public String getRemainingRequirementMessage(Context context) {			
			int countRemaining = lwChallenge.getUnlockCount() - getCurrentCount(context);
			if(countRemaining < 0){
				countRemaining = 0;
			}
			
			return countRemaining + " " + context.getString(R.string.challenge_daily_session_remaining_message);
		}
		
		public int getCurrentCount(Context context){
			SharedPreferences prefs = ChallengeManager.getTrackingPreferences(context);
			return prefs.getInt(TRACKING_DAILY_SESSION_COUNT, 0);
		}

		public void refresh(Context context) {
			// do nothing
		}
		
		public String getShareMessage(Context context) {
			return null;
		}

		public int getActionType() {
			return CHALLENGE_ACTION_NONE;
		}
		
	}
}
