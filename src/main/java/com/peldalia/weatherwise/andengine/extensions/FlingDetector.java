/*
 * Hands AndEngine surface gestures to a FlingListener: double taps and left and right swipes are
 * forwarded, and the listener's boolean return decides whether each one counts as handled. Single
 * taps and up or down swipes always return false here and never reach the listener. The listener
 * must be non-null, or the forwarded gestures throw.
 */
package com.peldalia.weatherwise.andengine.extensions;

import android.content.Context;

import org.andengine.input.touch.detector.SurfaceGestureDetector;

public class FlingDetector extends SurfaceGestureDetector {
		public interface FlingListener {
			public boolean onSwipeLeft();
			public boolean onSwipeRight();
			public boolean onDoubleTap();
		}
		
		/**
		 * Set once in the constructor and called for every forwarded gesture.
		 */
		FlingListener listener;
		
        public FlingDetector(final Context pContext, FlingListener listener) {
                super(pContext);
                this.listener = listener;
        }
        
        @Override
        protected boolean onDoubleTap() {
            return listener.onDoubleTap();
        }
        
        @Override
        protected boolean onSingleTap() {
                return false;
        }

        @Override
        protected boolean onSwipeDown() {
                return false;
        }

        @Override
        protected boolean onSwipeLeft() {
            return listener.onSwipeLeft();
        }

        @Override
        protected boolean onSwipeRight() {
            return listener.onSwipeRight();
        }

        @Override
        protected boolean onSwipeUp() {
                return false;
        }
}
