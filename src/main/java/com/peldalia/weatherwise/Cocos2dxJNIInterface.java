/*
 * Declares the Java side of native scene calls. Each static method has its body in the C++ layer,
 * so a call throws UnsatisfiedLinkError unless that library has been loaded beforehand.
 */
package com.peldalia.weatherwise;

/**
 * Native methods implemented by the Cocos2d-x C++ layer
 */
public class Cocos2dxJNIInterface {


    public static native void nativeResumeScene();

    public static native void nativePauseScene();

    public static native void nativeReloadAllTextures();

    public static native void nativeRemoveAllTextures();

    public static native void nativeLoadScene(final int sceneEnum, final int viewWidth,
            final int viewHeight, final boolean deleteCachedImages,
            final String currentConditions);

    public static native void nativeExitApp();

    public static native boolean nativeSaveScreenshot(String screenshotName);

}
