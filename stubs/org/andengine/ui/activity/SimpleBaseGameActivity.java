/*
 * Stand-in for AndEngine (org.andengine), a game engine that is not rebuilt: the activity a game
 * runs in.
 */
package org.andengine.ui.activity;

import android.app.Activity;

import org.andengine.ui.IGameInterface;

/**
 * Never runs the IGameInterface steps, unlike AndEngine's.
 */
public abstract class SimpleBaseGameActivity extends Activity implements IGameInterface {
}
