/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: a tiled sprite that
 * steps through its tiles, each shown for its own duration.
 */
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends TiledSprite {

	private long[] mFrameDurations;
	private int mFirstTileIndex;
	private boolean mLoop;
	private boolean mAnimationRunning;
	private int mCurrentFrame;
	private long mFrameMillisElapsed;
	private float mSecondsCarried;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	/**
	 * Shows tiles pFirstTileIndex..pLastTileIndex, one frame duration (ms) per tile.
	 */
	public void animate(final long[] pFrameDurations, final int pFirstTileIndex, final int pLastTileIndex, final boolean pLoop) {
		// Here pLastTileIndex is ignored: the tiles shown run from pFirstTileIndex for as many
		// frames as pFrameDurations holds, while AndEngine derives the frame count from the first
		// and last tile indices.
		this.mFrameDurations = pFrameDurations;
		this.mFirstTileIndex = pFirstTileIndex;
		this.mLoop = pLoop;
		this.mCurrentFrame = 0;
		this.mFrameMillisElapsed = 0;
		this.mSecondsCarried = 0;
		this.mAnimationRunning = true;
		this.setCurrentTileIndex(pFirstTileIndex);
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (!this.mAnimationRunning) {
			return;
		}
		this.mSecondsCarried += pSecondsElapsed;
		final long millis = (long) (this.mSecondsCarried * 1000);
		this.mSecondsCarried -= millis / 1000f;
		this.mFrameMillisElapsed += millis;
		while (this.mAnimationRunning && this.mFrameMillisElapsed >= this.mFrameDurations[this.mCurrentFrame]) {
			this.mFrameMillisElapsed -= this.mFrameDurations[this.mCurrentFrame];
			if (this.mCurrentFrame + 1 < this.mFrameDurations.length) {
				this.mCurrentFrame++;
			} else if (this.mLoop) {
				this.mCurrentFrame = 0;
			} else {
				this.mAnimationRunning = false;
			}
			this.setCurrentTileIndex(this.mFirstTileIndex + this.mCurrentFrame);
			if (this.mFrameDurations[this.mCurrentFrame] <= 0) {
				break;
			}
		}
	}
}
