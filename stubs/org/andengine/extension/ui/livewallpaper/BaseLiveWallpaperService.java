/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: its live-wallpaper
 * extension. The service makes its engine from the game's options when created; the first
 * wallpaper surface creates the game's resources and scene, and the engine updates the scene while
 * a wallpaper shows. Nothing is drawn.
 */
package org.andengine.extension.ui.livewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.andengine.ui.IGameInterface;

public abstract class BaseLiveWallpaperService extends WallpaperService implements IGameInterface {

	protected org.andengine.engine.Engine mEngine;

	public org.andengine.engine.Engine getEngine() {
		return this.mEngine;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mEngine = new org.andengine.engine.Engine(this.onCreateEngineOptions());
	}

	@Override
	public Engine onCreateEngine() {
		return new Engine() {
			@Override
			public void onSurfaceCreated(final SurfaceHolder pSurfaceHolder) {
				super.onSurfaceCreated(pSurfaceHolder);
				if (mEngine.getScene() == null) {
					try {
						onCreateGame();
					} catch (final Exception e) {
						throw new RuntimeException(e);
					}
				}
			}

			@Override
			public void onVisibilityChanged(final boolean pVisible) {
				super.onVisibilityChanged(pVisible);
				if (pVisible) {
					mEngine.start();
				} else {
					mEngine.stop();
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		this.mEngine.stop();
		super.onDestroy();
	}

	private void onCreateGame() throws Exception {
		this.onCreateResources(() -> { });
		this.onCreateScene(pScene -> this.mEngine.setScene(pScene));
		// Runs with a null scene if the callback never fired; AndEngine waits for each callback.
		this.onPopulateScene(this.mEngine.getScene(), () -> { });
	}
}
