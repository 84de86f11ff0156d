package com.peldalia.weatherwise.fragments;

import android.support.v4.app.Fragment;

import java.lang.reflect.Field;

/**
 * Base for fragments that hold child fragments and are retained across activity recreation. The
 * support library keeps a detached fragment's child fragment manager bound to the destroyed
 * activity, and the next child transaction then fails with IllegalStateException ("Activity has
 * been destroyed"). The manager is dropped on detach so a fresh one is made for the new activity.
 */
public class FixInvalidStateFragment extends Fragment {

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Looked up on Fragment.class, the declaring class, because getDeclaredField doesn't
			// search superclasses.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			// If the library has no such field, detach throws rather than silently keeping the
			// stale manager.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
