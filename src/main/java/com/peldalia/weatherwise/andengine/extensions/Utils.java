/*
 * Static helpers for the AndEngine UI: centering arithmetic, a network check, texture loading or
 * in-place reloading, density scaling of sizes, file reading, app version lookup, market opening,
 * async preference commits, and screenshot sharing. The sharing path starts in takeScreenShot,
 * which attaches a ScreenCapture to the scene and writes a PNG to app external storage. From the
 * capture callback it moves to the UI thread and calls shareImage. Several methods log or toast on
 * failure instead of throwing, while readFileToString lets IOException propagate.
 */
package com.peldalia.weatherwise.andengine.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.util.ScreenCapture;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.util.FileUtils;
import org.andengine.util.math.MathUtils;

/**
 * Extending MathUtils lets callers reach AndEngine's static math helpers and these helpers through
 * the one class name.
 */
public class Utils extends MathUtils{

    /**
     * Returns the offset that centers extent w2 inside w1, which is half the leftover space; e.g.
     * center(100, 40) = (100 - 40) * 0.5 = 30, and center(40, 100) = -30.
     */
    public static float center(float w1, float w2) {
        // a negative return means w2 exceeds w1
        // which is fine...
        // elements will be outside of parent
        //  (assume they will be hidden until
        //   they move inside of parent at some time)
        return (w1 - w2) * 0.5f;
    }

    /**
     * Each width and height overload passes the parent size first and the child size second, so
     * the result is the child's offset within the parent on that axis.
     */
    public static float centerW(ITexture t1, ITexture t2) {
        return Utils.center(t1.getWidth(), t2.getWidth());
    }

    /**
     * The Float overloads unbox w1, so passing null throws NullPointerException.
     */
    public static float centerW(Float w1, ITexture t2) {
        return Utils.center(w1, t2.getWidth());
    }
    public static float centerH(Float w1, ITexture t2) {
        return Utils.center(w1, t2.getHeight());
    }

    public static float centerH(ITexture t1, ITexture t2) {
        return Utils.center(t1.getHeight(), t2.getHeight());
    }

    public static float centerW(ITiledTextureRegion t1, ITiledTextureRegion t2) {
        return Utils.center(t1.getWidth(), t2.getWidth());
    }

    public static float centerH(ITiledTextureRegion t1, ITiledTextureRegion t2) {
        return Utils.center(t1.getHeight(), t2.getHeight());
    }

    public static float centerW(float t1, ITiledTextureRegion t2) {
        return Utils.center(t1, t2.getWidth());
    }

    public static float centerH(float t1, ITiledTextureRegion t2) {
        return Utils.center(t1, t2.getHeight());
    }

    public static float centerW(float t1, ITextureRegion t2) {
        return Utils.center(t1, t2.getWidth());
    }

    public static float centerH(float t1, ITextureRegion t2) {
        return Utils.center(t1, t2.getHeight());
    }

    /**
     * Returns true only when an active network exists and reports isConnected. A missing
     * ConnectivityManager, no active network, a disconnected state, or any exception thrown while
     * querying each logs a warning and yields false.
     */
    public static boolean isConnectedToInternet(Context c) {

        boolean connected = false;

        try {
            ConnectivityManager cm =
                    (ConnectivityManager)c.getSystemService( Context.CONNECTIVITY_SERVICE );
            if( cm != null ) {
                NetworkInfo net = cm.getActiveNetworkInfo();
                if( net != null ) {
                    if (net.isConnected()) {
                        connected = true;
                    } else {
                        Log.w("peldalia", "Network Unavilable, Status: " + net.getState());
                    }
                }else{
                    Log.w("peldalia", "Network Unavilable, no status");
                }
            }else{
                Log.w("peldalia", "Network Unavilable, no manager");
            }

        }
        catch (Exception e) {
            Log.w("peldalia", "Network Unavilable");
        }

        return connected;
    }



    /**
     * With no region to reuse, this form always creates a new region from scratch.
     */
    public static ITextureRegion swapOrLoadTexture(Context context,
                                                   Engine engine, int resource){
        return swapOrLoadTexture(context,engine,resource,null);
    }

    // NOTE::: texIcon cannot be in the scene when this occurs!
    public static ITextureRegion swapOrLoadTexture(Context context,
                                            Engine engine, int resource, ITextureRegion texIcon){

        // Reuse path: the caller's region object is kept and its atlas contents are replaced by
        // the new resource drawn at 0,0, so holders of texIcon keep the same reference. Both casts
        // require the region's texture to be a BitmapTextureAtlas.
        if(texIcon != null){
            ITexture oldTex = texIcon.getTexture();
            if( oldTex != null){//clear the old picture source before changing it
                ((BitmapTextureAtlas)oldTex).clearTextureAtlasSources();
            }
            // reload the resource into the existing atlas; the old region is returned
            BitmapTextureAtlasTextureRegionFactory.createFromResource(
                    (BitmapTextureAtlas)oldTex,
                    context,
                    resource, 0, 0);
        }else{//texIcon is null
            //create from scratch
            texIcon = TextureRegionFactory.createFromResource(
                    engine.getTextureManager(),
                    context,
                    resource,
                    0,
                    0);
        }
        // Returns either the caller's region or the newly created one.
        return texIcon;
    }

    /**
     * Scales a size given for the medium-density baseline: ldpi multiplies by 0.75, hdpi by 1.5
     * and xhdpi by 2, so 100 becomes 75, 150 or 200.
     */
    public static float toDIP(float in, int density, int screenSize) {
        switch(density){//ldpi, hdpi, xhdpi
            case DisplayMetrics.DENSITY_LOW:// 120, for ldpi devices
                in *= 240f/320f;
                break;
            case DisplayMetrics.DENSITY_HIGH:// 240, for hdpi devices
                in *= 240f/160f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:// 320, for xhdpi devices
                in *= 320f/160f;
                break;
            // Reached for medium density and for any density not listed, including values above
            // xhdpi. Here only large and xlarge screen layouts scale, using the hdpi factor of
            // 1.5, so 100 becomes 150.
            default:
                // special LARGE screen fix:
                switch(screenSize){
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        in *= 240f/160f;
                        break;
                    default://do nothing
                }
                break;
        }
        return in;

    }

    /**
     * Share the provided file
     *
     * @param ctx
     * @param path the file, in as a path
     */
    public static void shareImage(Context ctx, String path, String shareMessage) {
        // The image goes out as a file Uri, and the message is put in both EXTRA_TEXT and the
        // sms_body extra so that messaging apps also pick it up.
        Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
        File temp = new File(path);
        if (temp.exists()) {
            Uri imageUri = Uri.fromFile(temp);
            shareImageIntent.setType("image/*");
            shareImageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareImageIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            shareImageIntent.putExtra("sms_body", shareMessage);
            ctx.startActivity(Intent.createChooser(shareImageIntent,
                    "Share image using:"));
        } else {
            // A missing file only logs an error, and no chooser is shown.
            Log.e("peldalia", "File to be shared does not exist: " + path);
        }
    }

    /**
     * Read a file into a buffer and return the buffer as a string.
     */
    public static String readFileToString(File file) throws IOException {
        // The buffer is sized once from file.length() and filled by a single read call. The bytes
        // are decoded with the platform default charset, and an empty file yields an empty string.
        byte[] buffer = new byte[(int) file.length()];
        BufferedInputStream f = null;
        try {
            f = new BufferedInputStream(new FileInputStream(file));
            f.read(buffer);
        } finally {
            // Close failures are swallowed so that they never replace the read's own exception or
            // result.
            if (f != null) try { f.close(); } catch (IOException ignored) { }
        }
        return new String(buffer);
    }

    /**
     * Get the app version code or -1 if there was in error obtaining it.
     */
    public static int getAppVersionCode(Context context) {
        // Returns -1 for a null context or when the package lookup fails.
        if (context != null) {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignored) {
                //should never occur
            }
        }
        return -1;
    }
    /**
     * Open android market without crashing when it is unavailable.
     * @param c
     */
    public static void safeOpenMarket(Context c){
        // Any exception from building or starting the market intent falls back to a short toast.
        // The toast is guarded as well, so exceptions do not leave this method.
        try {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + c.getPackageName()));
            c.startActivity(goToMarket);
        }catch (Exception e){
            e.printStackTrace();
            try {
                Toast.makeText(c,"Unable to open Android Market",Toast.LENGTH_SHORT).show();
            }catch (Exception er){
                er.printStackTrace();
            }
        }
    }


    /**
     * Commits preferences asyncronously so we avoid the hanging commit delay
     * on androids.
     * @param editor
     */
    public static void commitPrefsAsync(final SharedPreferences.Editor editor){
        // The commit runs on a background thread and this method returns at once. The boolean
        // result of commit is discarded, so callers cannot tell whether it succeeded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                editor.commit();
                return null;
            }
        }.execute();
    }

    /**
     *  Take a screenshot of the current screen.
     * @param renderSurfaceView
     * @param scene
     */
    public static void takeScreenShot(final Activity context,
                                      RenderSurfaceView renderSurfaceView,
                                      Scene scene,
                                      final String shareMessage){
        // The toast and the Flurry event fire before the storage check, so they still appear when
        // the capture is skipped.
        Toast.makeText(context,"Taking Screenshot...",Toast.LENGTH_SHORT).show();
        FlurryAgent.onEvent("Button - Share");

        // The capture entity is attached to the scene before capture is requested, because
        // ScreenCapture reads the frame when it is drawn as part of the scene.
        ScreenCapture screenCapture = new ScreenCapture();

        // The capture covers the full render surface size in view pixels.
        final int viewWidth = renderSurfaceView.getWidth();
        final int viewHeight = renderSurfaceView.getHeight();

        scene.attachChild(screenCapture);

        boolean writable = FileUtils.isExternalStorageWriteable();
        if(!writable) {
            Toast.makeText(context, "SDCard not writable!", Toast.LENGTH_SHORT).show();
        }else{
            // The external storage directory is created first so the file screenshot.png can be
            // written into it. mkdirs simply returns false when the directory already exists.
            final String dirPath = FileUtils.getAbsolutePathOnExternalStorage(context, "");
            File f = new File(dirPath);
            f.mkdirs();

            final String path = FileUtils.getAbsolutePathOnExternalStorage(context, "screenshot.png");
            Log.d("peldalia", "external path: " + path);
            screenCapture.capture(viewWidth,
                    viewHeight,
                    path,
                    new ScreenCapture.IScreenCaptureCallback() {
                        @Override
                        public void onScreenCaptured(final String pFilePath) {
                            // The capture callbacks hop to the UI thread because starting the
                            // chooser and showing toasts need it.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shareImage(context, pFilePath, shareMessage);
                                    Log.i("peldalia", "success");
                                }
                            });
                        }
                        @Override
                        public void onScreenCaptureFailed(final String pFilePath, final Exception pException) {
                            // On failure the exception text is shown in a toast and logged, and
                            // nothing is shared.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,
                                            "FAILED capturing Screenshot! " +
                                                    pException.toString(), Toast.LENGTH_SHORT).show();
                                    Log.e("peldalia", "failed: " +
                                            pException.toString());
                                    pException.printStackTrace();
                                }
                            });
                        }
                    });
        }

    }


}
