/*
 * Implements a drawer in which a top panel slides off a bottom panel in one of four allowed
 * directions, moved either by finger drags or by calls to open and close. Touch events pass
 * through onInterceptTouchEvent into onTouchEvent, which waits for a drag past the slop in a
 * permitted direction. It then moves the top panel within limits and, on release, chooses open or
 * closed from the fling velocity or from the nearer limit. The chosen end position is reached by a
 * linear animation that a Handler steps about every 16 ms. The panel offset is kept in fields and
 * reapplied on every layout pass, and a listener is told when opening begins, when it finishes and
 * when closing ends.
 */
package com.peldalia.weatherwise.slidedrawer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.peldalia.weatherwise.utils.ViewUtils;

import java.util.Arrays;
import java.util.EnumSet;

public class SlideDrawer extends RelativeLayout {
    private static final String                  DEBUG_TAG                    = "SlideDrawer";
    /**
     * Compared against velocity measured in pixels per VELOCITY_UNITS milliseconds, so a release
     * faster than 75 pixels per 100 ms counts as a fling.
     */
    private static final int                     VELOCITY_THRESHOLD           = 75;
    private static final int                     VELOCITY_UNITS               = 100;
    /**
     * Integer division gives 16 ms between animation steps, about 60 per second.
     */
    private static final int                     ANIMATION_FRAME_DURATION     = 1000 / 60;
    /**
     * Time for a slide over the full distance; shorter slides get a proportional share in
     * prepareForAnimation.
     */
    private static final int                     TOTAL_ANIMATION_DURATION     = 200;
    private static final int                     MSG_ANIMATE                  = 1000;

    private boolean                              loggingEnabled               = false;

    private AnimationHandler                     mAnimationHandler;
    private FrameLayout                          mTopLayout;
    private FrameLayout                          mBottomLayout;
    private float                                mLastTouchX;
    private float                                mLastTouchY;
    /**
     * Minimum drag distance in pixels before tracking starts; it is the platform touch slop plus
     * 40, e.g. a 24 px slop gives 64 px.
     */
    private int                                  mSlop;
    private VelocityTracker                      mVelocityTracker;
    private EnumSet<DrawerOpenPermissions>       mOpenPermissions             = EnumSet.noneOf(DrawerOpenPermissions.class);
    /**
     * Direction of the current drag or open drawer; null while fully closed, and reset to null
     * only when a close animation ends.
     */
    private DrawerOpenPermissions                mCurrentOpenPermission       = null;
    private SlideDrawerListener                  mListener;
    /**
     * True once a drag has passed the slop; while set, onInterceptTouchEvent takes all events away
     * from child views.
     */
    private boolean                              mTracking                    = false;
    private boolean                              mDrawerIsOpen                = false;
    /**
     * Width, in dp, of the strip of the top panel that stays on screen when the drawer is fully
     * open.
     */
    private float                                mAnchorWidthDP               = 60;
    private float                                mAnchorWidthPX               = 0;
    /**
     * Current top panel position; onLayout reapplies it so a layout pass does not snap the panel
     * back.
     */
    private int                                  mTopLayoutXOffset            = 0;
    private int                                  mTopLayoutYOffset            = 0;
    private boolean                              mDrawerIsLocked              = false;

    // Animation vars
    private float                                mMinLimit                    = 0;
    private float                                mMaxLimit                    = 0;
    private boolean                              mIsAnimating                 = false;
    private int                                  mAnimationEndPosition        = 0;
    private int                                  mAnimationStartPosition;
    private long                                 mAnimationStartTime          = 0;
    private long                                 mAnimationDuration           = 0;

    /**
     * Left and Top move the top panel toward positive x or y, while Right and Bottom move it
     * toward negative x or y.
     */
    public enum DrawerOpenPermissions {
        Left,
        Right,
        Top,
        Bottom
    }

    public SlideDrawer(Context context) {
        super(context);
        initFrameLayouts(context);
        initVelocityTracker();
    }

    public SlideDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFrameLayouts(context);
        initVelocityTracker();
    }

    public SlideDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFrameLayouts(context);
        initVelocityTracker();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        setDrawerLayout(mTopLayoutXOffset, mTopLayoutYOffset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The bottom panel is added first and the top panel second, so the top one draws over it and
     * covers it until moved; both share one set of parameters that fill this view.
     */
    private void initFrameLayouts(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mBottomLayout = new FrameLayout(context);
        mBottomLayout.setLayoutParams(params);
        mTopLayout = new FrameLayout(context);
        mTopLayout.setLayoutParams(params);

        ViewConfiguration vc = ViewConfiguration.get(mTopLayout.getContext());
        mSlop = vc.getScaledTouchSlop() + 40;

        addView(mBottomLayout);
        addView(mTopLayout);

        mAnimationHandler = new AnimationHandler();
        // The anchor is converted to pixels once here; setAnchorWidth updates it later.
        mAnchorWidthPX = ViewUtils.convertDpToPixel(mAnchorWidthDP, getContext());
    }

    private void initVelocityTracker() {
        mVelocityTracker = VelocityTracker.obtain();
    }

    /**
     * Returns the velocity tracker to the platform pool; onTouchEvent uses the tracker without a
     * null check, so the view must stop receiving touches before this is called.
     */
    public void cleanup() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
    }

    /**
     * Moves the top panel by laying it out with its top-left corner at (x, y), keeping its current
     * width and height.
     */
    private void setDrawerLayout(int x, int y) {
        mTopLayout.layout(x, y, mTopLayout.getWidth() + x, mTopLayout.getHeight() + y);
    }

    /**
     * While locked, touches are ignored and openDrawer does nothing; closeDrawer does not check
     * the lock.
     */
    public void setDrawerLocked(boolean locked) {
        mDrawerIsLocked = locked;
    }

    /**
     * Null or empty input clears every direction, so no drag can start; duplicate values collapse
     * into one in the EnumSet.
     */
    public void setOpenPermissions(DrawerOpenPermissions... permissions) {
        if ((permissions != null) && (permissions.length > 0)) {
            mOpenPermissions = EnumSet.copyOf(Arrays.asList(permissions));
        } else {
            mOpenPermissions = EnumSet.noneOf(DrawerOpenPermissions.class);
        }
    }

    /**
     * Replaces whatever the top panel held; passing null leaves it empty.
     */
    public void setTopContent(View v) {
        mTopLayout.removeAllViews();

        if (v != null) {
            mTopLayout.addView(v);
        }
    }

    /**
     * Same replacement rule as setTopContent, for the bottom panel.
     */
    public void setBottomContent(View v) {
        mBottomLayout.removeAllViews();

        if (v != null) {
            mBottomLayout.addView(v);
        }
    }

    public FrameLayout getTopContainer() {
        return mTopLayout;
    }

    public FrameLayout getBottomContainer() {
        return mBottomLayout;
    }

    /**
     * The value is in dp; the new pixel width takes effect when limits are next computed, at the
     * next drag or animation.
     */
    public void setAnchorWidth(float value) {
        mAnchorWidthDP = value;
        mAnchorWidthPX = ViewUtils.convertDpToPixel(value, getContext());
    }

    public boolean canMoveInDirection(DrawerOpenPermissions direction) {
        return mOpenPermissions.contains(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;

        if (mIsAnimating || mDrawerIsLocked) {
            return false;
        }

        // Every event is recorded so the release velocity covers the whole gesture; the tracker is
        // cleared on up or cancel.
        mVelocityTracker.addMovement(event);

        float x, y;

        y = 0;
        x = 0;
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The start point is recorded only when the press lands on the visible top panel;
                // a press on the exposed bottom panel keeps the old point.
                if (isTouchInTopLayout(event)) {
                    mLastTouchX = event.getX();
                    mLastTouchY = event.getY();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Before tracking starts the reference point stays at the press, so x and y are
                // the total drag distances compared with the slop.
                x = (event.getX() - mLastTouchX);
                y = (event.getY() - mLastTouchY);

                float absDX = Math.abs(x);
                float absDY = Math.abs(y);

                // Once tracking, the reference point moves with every event, so dir is the step
                // since the previous move, taken along the drawer's axis only.
                if (mTracking && (mCurrentOpenPermission != null)) {
                    mLastTouchX = event.getX();
                    mLastTouchY = event.getY();

                    int dir = 0;

                    switch (mCurrentOpenPermission) {
                        case Left:
                        case Right:
                            dir = (int) x;
                            break;

                        case Top:
                        case Bottom:
                            dir = (int) y;
                            break;
                    }

                    // The first tracked move marks the drawer open and notifies the listener, even
                    // if the release later sends it back closed.
                    if (!mDrawerIsOpen) {
                        mDrawerIsOpen = true;

                        if (mListener != null) {
                            mListener.onDrawerBeganOpening(mCurrentOpenPermission);
                        }
                    }

                    moveDrawer(mCurrentOpenPermission, dir);
                    invalidate();
                } else if (isTouchInTopLayout(event)) {
                    attemptTracking(x, y, absDX, absDY);
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release handling runs only for a release on the top panel or one that ends a
                // drag.
                if (isTouchInTopLayout(event) || mTracking) {
                    // Velocity in pixels per 100 ms, read later by cancelTouch.
                    mVelocityTracker.computeCurrentVelocity(VELOCITY_UNITS);

                    // A tap on the top panel of an open drawer, with no drag, closes it.
                    if (!mTracking && mDrawerIsOpen && isTouchInTopLayout(event)) {
                        animateDrawer(false);
                    } else if (mCurrentOpenPermission != null) {
                        cancelTouch();
                    }

                    mVelocityTracker.clear();
                    mTracking = false;
                }

                break;
        }

        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;

        if (mTracking || mIsAnimating) {
            result = true;
        } else {
            if (!mDrawerIsLocked) {
                onTouchEvent(ev);
            }

            result = false;
        }

        return result;
    }

    /**
     * The hit rectangle is in this view's coordinates and follows the panel's current offset, so
     * it can be compared with event.getX and getY directly.
     */
    private boolean isTouchInTopLayout(MotionEvent event) {
        Rect hitRect = new Rect();
        mTopLayout.getHitRect(hitRect);
        return hitRect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * With the drawer open, a drag past the slop in any direction resumes tracking in the existing
     * direction; when closed, the first permitted direction checked in the order Left, Right, Top,
     * Bottom whose axis distance passes the slop with a matching sign is chosen.
     */
    private void attemptTracking(float x, float y, float absDX, float absDY) {
        if (mDrawerIsOpen && ((absDX > mSlop) || (absDY > mSlop))) // Any
                                                                   // direction
        {
            mTracking = true;
        } else if (canMoveInDirection(DrawerOpenPermissions.Left) && (absDX > mSlop) && (x > 0)) {
            debugLog("Open Left");
            mTracking = true;
            mCurrentOpenPermission = DrawerOpenPermissions.Left;
        } else if (canMoveInDirection(DrawerOpenPermissions.Right) && (absDX > mSlop) && (x < 0)) {
            debugLog("Open Right");
            mTracking = true;
            mCurrentOpenPermission = DrawerOpenPermissions.Right;
        } else if (canMoveInDirection(DrawerOpenPermissions.Top) && (absDY > mSlop) && (y > 0)) {
            debugLog("Open Top");
            mTracking = true;
            mCurrentOpenPermission = DrawerOpenPermissions.Top;
        } else if (canMoveInDirection(DrawerOpenPermissions.Bottom) && (absDY > mSlop) && (y < 0)) {
            debugLog("Open Bottom");
            mTracking = true;
            mCurrentOpenPermission = DrawerOpenPermissions.Bottom;
        }

        // Runs on every untracked move; with no direction chosen it sets both limits to 0.
        calculateMovementLimits(mCurrentOpenPermission);
    }

    /**
     * A fling faster than the threshold opens or closes by its sign; otherwise the panel goes to
     * the nearer limit. For Left with limits 0 and 900, position 500 lies 500 from min and 400
     * from max, so it opens; for Right with limits -900 and 0, position -500 lies 400 from min and
     * 500 from max, so it also opens.
     */
    private void cancelTouch() {
        boolean open = false;

        float velocity = getVelocity(mVelocityTracker, mCurrentOpenPermission);
        debugLog("Velocity: " + velocity);

        if (Math.abs(velocity) > VELOCITY_THRESHOLD) {
            switch (mCurrentOpenPermission) {
                case Left:
                    open = (velocity > 0);
                    break;
                case Right:
                    open = (velocity < 0);
                    break;
                case Top:
                    open = (velocity > 0);
                    break;
                case Bottom:
                    open = (velocity < 0);
                    break;
            }
        } else {
            int currentPosition;

            switch (mCurrentOpenPermission) {
                case Left:
                    currentPosition = mTopLayout.getLeft();
                    open = ((currentPosition - mMinLimit) > (mMaxLimit - currentPosition));
                    break;
                case Right:
                    currentPosition = mTopLayout.getLeft();
                    open = ((currentPosition - mMinLimit) < (mMaxLimit - currentPosition));
                    break;
                case Top:
                    currentPosition = mTopLayout.getTop();
                    open = ((currentPosition - mMinLimit) > (mMaxLimit - currentPosition));
                    break;
                case Bottom:
                    currentPosition = mTopLayout.getTop();
                    open = ((currentPosition - mMinLimit) < (mMaxLimit - currentPosition));
                    break;
            }
        }

        // Covers a release that comes before any tracked move has marked the drawer open.
        if (open && !mDrawerIsOpen) {
            mDrawerIsOpen = true;

            if (mListener != null) {
                mListener.onDrawerBeganOpening(mCurrentOpenPermission);
            }
        }

        animateDrawer(open);
    }

    /**
     * Returns the velocity along the drawer's axis, or 0 when there is no direction or tracker.
     */
    private float getVelocity(VelocityTracker vT, DrawerOpenPermissions openPerm) {
        float result = 0;

        if ((openPerm != null) && (vT != null)) {
            switch (openPerm) {
                case Left:
                case Right:
                    result = vT.getXVelocity();
                    break;

                case Top:
                case Bottom:
                    result = vT.getYVelocity();
                    break;
            }
        }

        return result;
    }

    /**
     * Clamps the step so the moving edge stays within the limits, e.g. with the left edge at 880,
     * a step of 50 and a max of 900, the step becomes 20; the new position is then stored for
     * onLayout.
     */
    private void moveDrawer(DrawerOpenPermissions openPerm, int dir) {
        if (openPerm != null) {
            switch (openPerm) {
                case Left:
                case Right:
                    if (((mTopLayout.getLeft() + dir) < mMinLimit)) {
                        dir = (int) (mMinLimit - mTopLayout.getLeft());
                    } else if (((mTopLayout.getLeft() + dir) > mMaxLimit)) {
                        dir = (int) (mMaxLimit - mTopLayout.getLeft());
                    }

                    setDrawerLayout(mTopLayout.getLeft() + dir, mTopLayout.getTop());
                    break;

                case Top:
                case Bottom:
                    if (((mTopLayout.getTop() + dir) < mMinLimit)) {
                        dir = (int) (mMinLimit - mTopLayout.getTop());
                    } else if (((mTopLayout.getTop() + dir) > mMaxLimit)) {
                        dir = (int) (mMaxLimit - mTopLayout.getTop());
                    }

                    setDrawerLayout(mTopLayout.getLeft(), mTopLayout.getTop() + dir);
                    break;
            }

            mTopLayoutXOffset = mTopLayout.getLeft();
            mTopLayoutYOffset = mTopLayout.getTop();
        }
    }

    /**
     * The closed position is always 0 and the open one leaves mAnchorWidthPX of the panel in view;
     * e.g. a width of 1080 and an anchor of 180 px give Left 0..900 and Right -900..0.
     */
    private void calculateMovementLimits(DrawerOpenPermissions openPerm) {
        mMaxLimit = 0;
        mMinLimit = 0;

        if (openPerm != null) {
            switch (openPerm) {
                case Left:
                    mMinLimit = 0;
                    mMaxLimit = (getWidth() - mAnchorWidthPX);
                    break;

                case Right:
                    mMinLimit = (0 - getWidth() + mAnchorWidthPX);
                    mMaxLimit = 0;
                    break;

                case Top:
                    mMinLimit = 0;
                    mMaxLimit = (getHeight() - mAnchorWidthPX);
                    break;

                case Bottom:
                    mMinLimit = (0 - getHeight() + mAnchorWidthPX);
                    mMaxLimit = 0;
                    break;
            }
        }
    }

    /**
     * Ignored while dragging, animating, locked or already open; the listener hears about the
     * opening before the animation starts.
     */
    public void openDrawer(DrawerOpenPermissions permission) {
        if (!mTracking && !mIsAnimating && !mDrawerIsOpen && !mDrawerIsLocked) {
            mCurrentOpenPermission = permission;

            if (mListener != null) {
                mListener.onDrawerBeganOpening(permission);
            }

            animateDrawer(true);
        }
    }

    /**
     * Closes only an open drawer with a known direction that is not being dragged or animated.
     */
    public void closeDrawer() {
        if (!mTracking && !mIsAnimating && mDrawerIsOpen && (mCurrentOpenPermission != null)) {
            animateDrawer(false);
        }
    }

    public boolean drawerIsOpen() {
        return mDrawerIsOpen;
    }

    /**
     * Sets the start and end of the slide and scales the duration by the share of the full
     * distance left, e.g. Left with limits 0..900 opening from 450 takes 450/900 of 200 ms, which
     * is 100 ms.
     */
    private void prepareForAnimation(boolean open) {
        mIsAnimating = true;

        // Limits are recomputed here because openDrawer can start an animation without a prior
        // drag.
        calculateMovementLimits(mCurrentOpenPermission);

        mAnimationStartTime = SystemClock.uptimeMillis();
        float totalDistance = Math.abs(mMaxLimit - mMinLimit);

        switch (mCurrentOpenPermission) {
            case Left:
                mAnimationStartPosition = mTopLayout.getLeft();
                mAnimationEndPosition = (open) ? (int) mMaxLimit : 0;
                break;

            case Right:
                mAnimationStartPosition = mTopLayout.getLeft();
                mAnimationEndPosition = (open) ? (int) mMinLimit : 0;
                break;

            case Top:
                mAnimationStartPosition = mTopLayout.getTop();
                mAnimationEndPosition = (open) ? (int) mMaxLimit : 0;
                break;

            case Bottom:
                mAnimationStartPosition = mTopLayout.getTop();
                mAnimationEndPosition = (open) ? (int) mMinLimit : 0;
                break;
        }

        float distanceRatio = (Math.abs(mAnimationStartPosition - mAnimationEndPosition) / totalDistance);
        mAnimationDuration = (int) (TOTAL_ANIMATION_DURATION * distanceRatio);
    }

    /**
     * Resets the animation state and stores the final position; a close also clears the direction,
     * and an open makes the bottom panel focusable in touch mode.
     */
    private void endAnimation(boolean open) {
        mIsAnimating = false;
        mAnimationEndPosition = 0;
        mAnimationStartPosition = 0;
        mAnimationStartTime = 0;

        mTopLayoutXOffset = mTopLayout.getLeft();
        mTopLayoutYOffset = mTopLayout.getTop();

        if (!open) {
            mCurrentOpenPermission = null;

            if (mListener != null) {
                mListener.onDrawerClose();
            }
        } else {
            mBottomLayout.setFocusableInTouchMode(true);

            if (mListener != null) {
                mListener.onDrawerFinishedOpening(mCurrentOpenPermission);
            }
        }

    }

    /**
     * mDrawerIsOpen takes the target state at the start, so drawerIsOpen reports it during the
     * slide and doAnimation passes it to endAnimation; the first step runs one frame later.
     */
    private void animateDrawer(boolean open) {
        if (mCurrentOpenPermission != null) {
            prepareForAnimation(open);
            mDrawerIsOpen = open;

            long now = SystemClock.uptimeMillis();
            mAnimationHandler.sendMessageAtTime(mAnimationHandler.obtainMessage(MSG_ANIMATE), now + ANIMATION_FRAME_DURATION);
        }
    }

    /**
     * Each step places the panel from elapsed time rather than a step count, so late messages do
     * not slow the slide; it reschedules itself until the end position is reached.
     */
    private void doAnimation() {
        long nowTime = SystemClock.uptimeMillis();
        long timeDiff = nowTime - mAnimationStartTime;

        int nextPosition = getAnimationPosition(mAnimationStartPosition, mAnimationEndPosition, mAnimationDuration, timeDiff);

        switch (mCurrentOpenPermission) {
            case Left:
            case Right:
                setDrawerLayout(nextPosition, mTopLayout.getTop());
                break;

            case Top:
            case Bottom:
                setDrawerLayout(mTopLayout.getLeft(), nextPosition);
                break;
        }

        mTopLayoutXOffset = mTopLayout.getLeft();
        mTopLayoutYOffset = mTopLayout.getTop();

        invalidate();

        if (nextPosition != mAnimationEndPosition) {
            mAnimationHandler.sendMessageAtTime(mAnimationHandler.obtainMessage(MSG_ANIMATE), nowTime + ANIMATION_FRAME_DURATION);
        } else {
            endAnimation(mDrawerIsOpen);
        }
    }

    /**
     * Linear interpolation that returns endPos exactly once the elapsed time reaches the duration,
     * which ends the loop in doAnimation; e.g. from 0 to 900 over 200 ms, 50 ms gives 225, and a
     * zero duration returns endPos at once.
     */
    private int getAnimationPosition(int startPos, int endPos, long totalDuration, long currentTime) {
        int result = endPos;

        if (currentTime < totalDuration) {
            float interpolatedTime = (float) ((double) currentTime / (double) totalDuration);
            result = startPos + (int) ((endPos - startPos) * interpolatedTime);
        }

        return result;
    }

    /**
     * Built with the default Handler constructor, so doAnimation runs on the looper of the thread
     * that created the view.
     */
    private class AnimationHandler extends Handler {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case MSG_ANIMATE:
                    doAnimation();
                    break;
            }
        }
    }

    public void setSlideDrawerListener(SlideDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Turns debugLog output on or off; it is off by default.
     */
    public void setDebugLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    private void debugLog(String message) {
        if (loggingEnabled) {
            Log.d(DEBUG_TAG, message);
        }
    }
}
