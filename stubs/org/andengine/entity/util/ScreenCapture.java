/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: captures the screen
 * to a PNG file. Nothing is drawn, so the file is a blank image of the asked size.
 */
package org.andengine.entity.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.andengine.entity.Entity;

public class ScreenCapture extends Entity {

	public interface IScreenCaptureCallback {
		public void onScreenCaptured(String pFilePath);

		public void onScreenCaptureFailed(String pFilePath, Exception pException);
	}

	public void capture(final int pCaptureWidth, final int pCaptureHeight, final String pFilePath, final IScreenCaptureCallback pScreenCaptureCallback) {
		try {
			final Bitmap bitmap = Bitmap.createBitmap(pCaptureWidth, pCaptureHeight, Bitmap.Config.ARGB_8888);
			final FileOutputStream out = new FileOutputStream(pFilePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			pScreenCaptureCallback.onScreenCaptured(pFilePath);
		} catch (final Exception e) {
			pScreenCaptureCallback.onScreenCaptureFailed(pFilePath, e);
		}
	}
}
