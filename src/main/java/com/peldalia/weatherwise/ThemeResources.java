/*
 * Pass-through activity that immediately relaunches the package's MainActivity with a theme bundle
 * and then finishes itself. onCreate forwards only the caller's currentIndex extra, or -1, and
 * merges in the bundle from getBundle. That bundle maps short keys to drawable resource ids and to
 * plain integers and flags. For the drawable keys, 0 is given where a scene has no such layer,
 * since 0 is never a valid resource id. Each getBundle call builds a new Bundle, so every caller
 * gets its own instance.
 */
package com.peldalia.weatherwise;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class ThemeResources extends Activity {

	public void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);
		Intent res = new Intent();
		
		String mPackage = "com.peldalia.weatherwise";
		// The explicit component names MainActivity by package and class name. CLEAR_TOP brings an
		// existing instance forward and closes the activities above it in the task.
		res.setComponent(new ComponentName(mPackage, mPackage + ".MainActivity"));
		res.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Intent i = getIntent();
		// An empty default lets the getInt below run when the launch intent is null or has no
		// extras. In that case getInt falls back to -1.
		Bundle extras = new Bundle();
		if (i != null && i.getExtras()!= null){
			extras = i.getExtras();
		}
		
		// Any other extras of the incoming intent are dropped. The getBundle keys are added
		// afterwards, and none of them is currentIndex.
		res.putExtra("currentIndex", extras.getInt("currentIndex", -1));
		res.putExtras(getBundle());
		
		startActivity(res);
		// Finishing right after starting the target takes this activity off the back stack, so
		// Back does not return here.
		finish();
	}
	
	/**
	 * Keys are grouped by two- or three-letter prefixes, and each group is filled from the
	 * drawables whose resource names share a scene. For example, cd uses standard_clear_day and rn
	 * uses standard_rain_night. Day groups end with an sn key and night groups with an mn key.
	 */
	public static Bundle getBundle(){
		Bundle b = new Bundle();
		
		b.putBoolean("egab", true);
		b.putInt("cdbg", R.drawable.standard_clear_day_back_hd);
		b.putInt("cdsc", R.drawable.standard_clear_day_foreground_hd);
		b.putInt("cdsf", R.drawable.standard_clear_day_foreground2_hd);
		b.putInt("cdgm", R.drawable.standard_clear_day_background_hd);
		b.putInt("cdcp", R.drawable.standard_clear_day_main_hd);
		b.putInt("cdmv", R.drawable.standard_clear_day_front_hd);
		// The clear groups leave the hz slot at 0. The rain, snow and icemix groups fill it from a
		// tgradient drawable.
		b.putInt("cdhz", 0);
		b.putInt("cdsn", R.drawable.standard_sun);

		b.putInt("cnbg", R.drawable.standard_clear_night_back_hd);
		b.putInt("cngs", R.drawable.standard_clear_night_foreground_hd);
		b.putInt("cnsf", R.drawable.standard_clear_night_foreground2_hd);
		b.putInt("cngm", R.drawable.standard_clear_night_background_hd);
		b.putInt("cncp", R.drawable.standard_clear_night_main_hd);
		b.putInt("cnmv", R.drawable.standard_clear_night_front_hd);
		b.putInt("cnhz", 0);
		b.putInt("cnmn", R.drawable.standard_moon);

		b.putInt("csbg", R.drawable.standard_clear_sunrise_back_hd);
		b.putInt("csgs", R.drawable.standard_clear_sunrise_foreground_hd);
		b.putInt("cssf", R.drawable.standard_clear_sunrise_foreground2_hd);
		b.putInt("csgm", R.drawable.standard_clear_sunrise_background_hd);
		b.putInt("cscp", R.drawable.standard_clear_sunrise_main_hd);
		b.putInt("csmv", R.drawable.standard_clear_sunrise_front_hd);
		b.putInt("cshz", 0);
		b.putInt("cssn", R.drawable.standard_sun);

		b.putInt("rdbg", R.drawable.standard_rain_day_back_hd);
		b.putInt("rdgs", R.drawable.standard_rain_day_foreground_hd);
		b.putInt("rdsf", R.drawable.standard_rain_day_foreground2_hd);
		b.putInt("rdgm", R.drawable.standard_rain_day_background_hd);
		b.putInt("rdcp", R.drawable.standard_rain_day_main_hd);
		b.putInt("rdmv", R.drawable.standard_rain_day_front_hd);
		b.putInt("rdhz", R.drawable.standard_rain_day_tgradient_hd);
		// The rain and snow groups set the last slot to 0, while the clear groups set it to the
		// sun or moon drawable.
		b.putInt("rdsn", 0);

		b.putInt("rnbg", R.drawable.standard_rain_night_back_hd);
		b.putInt("rngs", R.drawable.standard_rain_night_foreground_hd);
		b.putInt("rnsf", R.drawable.standard_rain_night_foreground2_hd);
		b.putInt("rngm", R.drawable.standard_rain_night_background_hd);
		b.putInt("rncp", R.drawable.standard_rain_night_main_hd);
		b.putInt("rnmv", R.drawable.standard_rain_night_front_hd);
		b.putInt("rnhz", R.drawable.standard_rain_night_tgradient_hd);
		b.putInt("rnsn", 0);

		b.putInt("sdbg", R.drawable.standard_snow_day_back_hd);
		b.putInt("sdgs", R.drawable.standard_snow_day_foreground_hd);
		// Both snow groups have no sf layer.
		b.putInt("sdsf", 0);
		b.putInt("sdgm", R.drawable.standard_snow_day_background_hd);
		b.putInt("sdcp", R.drawable.standard_snow_day_main_hd);
		b.putInt("sdmv", R.drawable.standard_snow_day_front_hd);
		b.putInt("sdhz", R.drawable.standard_snow_day_tgradient_hd);
		b.putInt("sdsn", 0);

		b.putInt("snbg", R.drawable.standard_snow_night_back_hd);
		b.putInt("sngs", R.drawable.standard_snow_night_background2_hd);
		b.putInt("snsf", 0);
		b.putInt("sngm", R.drawable.standard_snow_night_background_hd);
		b.putInt("sncp", R.drawable.standard_snow_night_main_hd);
		b.putInt("snmv", R.drawable.standard_snow_night_front_hd);
		b.putInt("snhz", R.drawable.standard_snow_night_tgradient_hd);
		b.putInt("snmn", 0);

		// Both icemix groups take their bg drawable from the matching snow back image rather than
		// an icemix one.
		b.putInt("idbg", R.drawable.standard_snow_day_back_hd);
		b.putInt("idgs", R.drawable.standard_icemix_day_foreground_hd);
		b.putInt("idsf", R.drawable.standard_icemix_day_foreground2_hd);
		b.putInt("idgm", R.drawable.standard_icemix_day_back_hd);
		b.putInt("idcp", R.drawable.standard_icemix_day_main_hd);
		b.putInt("idmv", R.drawable.standard_icemix_day_front_hd);
		b.putInt("idhz", R.drawable.standard_icemix_day_tgradient_hd);
		b.putInt("idsn", 0);

		b.putInt("inbg", R.drawable.standard_snow_night_back_hd);
		b.putInt("ings", R.drawable.standard_icemix_night_foreground_hd);
		b.putInt("insf", R.drawable.standard_icemix_night_foreground2_hd);
		b.putInt("ingm", R.drawable.standard_icemix_night_background_hd);
		b.putInt("incp", R.drawable.standard_icemix_night_main_hd);
		b.putInt("inmv", R.drawable.standard_icemix_night_front_hd);
		b.putInt("inhz", R.drawable.standard_icemix_day_tgradient_hd);
		b.putInt("inmn", R.drawable.standard_moon);

		// The rld group reuses the clear-day layers but replaces cp and hz with lightrain
		// drawables. It adds rldcd, a key no other group has. The rln group reuses the rain-night
		// drawables and leaves hz and mn at 0.
		b.putInt("rldbg", R.drawable.standard_clear_day_back_hd);
		b.putInt("rldgs", R.drawable.standard_clear_day_foreground_hd);
		b.putInt("rldsf", R.drawable.standard_clear_day_foreground2_hd);
		b.putInt("rldgm", R.drawable.standard_clear_day_background_hd);
		b.putInt("rldcp", R.drawable.standard_lightrain_day_main_hd);
		b.putInt("rldmv", R.drawable.standard_clear_day_front_hd);
		b.putInt("rldhz", R.drawable.standard_lightrain_day_tgradient_hd);
		b.putInt("rldsn", R.drawable.standard_sun);
		b.putInt("rldcd", R.drawable.standard_lightrain_day_clouds_hd);
		b.putInt("rlnbg", R.drawable.standard_rain_night_back_hd);
		b.putInt("rlngs", R.drawable.standard_rain_night_foreground_hd);
		b.putInt("rlnsf", R.drawable.standard_rain_night_foreground2_hd);
		b.putInt("rlngm", R.drawable.standard_rain_night_background_hd);
		b.putInt("rlncp", R.drawable.standard_rain_night_main_hd);
		b.putInt("rlnmv", R.drawable.standard_rain_night_front_hd);
		b.putInt("rlnhz", 0);
		b.putInt("rlnmn", 0);

		// The fog groups reuse the clear day or night layers for gs, sf, cp and mv. Both take bg
		// and gm from the fog_day images and differ in hz.
		b.putInt("fdbg", R.drawable.standard_fog_day_back_hd);
		b.putInt("fdgs", R.drawable.standard_clear_day_foreground_hd);
		b.putInt("fdsf", R.drawable.standard_clear_day_foreground2_hd);
		b.putInt("fdgm", R.drawable.standard_fog_day_background_hd);
		b.putInt("fdcp", R.drawable.standard_clear_day_main_hd);
		b.putInt("fdmv", R.drawable.standard_clear_day_front_hd);
		b.putInt("fdhz", R.drawable.standard_fog_day_gradient_hd);
		b.putInt("fdmn", 0);

		b.putInt("fnbg", R.drawable.standard_fog_day_back_hd);
		b.putInt("fngs", R.drawable.standard_clear_night_foreground_hd);
		b.putInt("fnsf", R.drawable.standard_clear_night_foreground2_hd);
		b.putInt("fngm", R.drawable.standard_fog_day_background_hd);
		b.putInt("fncp", R.drawable.standard_clear_night_main_hd);
		b.putInt("fnmv", R.drawable.standard_clear_night_front_hd);
		b.putInt("fnhz", R.drawable.standard_fog_night_gradient_hd);
		b.putInt("fnmn", 0);

		// The pc and c keys each give one cloud drawable for the clear day, night and sunrise
		// scenes.
		b.putInt("pcdc", R.drawable.standard_clear_day_pclouds_hd);
		b.putInt("pcnc", R.drawable.standard_clear_night_pclouds_hd);
		b.putInt("pcsc", R.drawable.standard_clear_sunrise_pclouds_hd);

		b.putInt("cdc", R.drawable.standard_clear_day_clouds_hd);
		b.putInt("cnc", R.drawable.standard_clear_night_clouds_hd);
		b.putInt("csc", R.drawable.standard_clear_sunrise_clouds_hd);

		// Each animation drawable is paired with integer start and end keys. These are 0 and 1 for
		// andtnw and anntnw here, and 0 and 20 for andt and annt below.
		b.putInt("andtnw", R.drawable.standard_day_ani);
		b.putInt("anntnw", R.drawable.standard_night_ani);
		b.putInt("andtnwst", 0);
		b.putInt("anntnwst", 0);
		b.putInt("andtnwend", 1);
		b.putInt("anntnwend", 1);
		b.putInt("annwd", 60);

		b.putBoolean("usf", true);

		b.putInt("annwdtsf", 21);
		b.putInt("annwntsf", 21);

		b.putInt("andt", R.drawable.standard_day_ani);
		b.putInt("annt", R.drawable.standard_night_ani);
		b.putInt("andtstart", 0);
		b.putInt("anntstart", 0);
		b.putInt("andtend", 20);
		b.putInt("anntend", 20);
		b.putInt("anwwd", 60);
		b.putInt("anlocx", 55);
		b.putInt("anlocy", 210);

		b.putInt("andnc", 9);
		b.putInt("annnc", 9);

		b.putInt("andnc", 9);
		b.putInt("annnc", 9);

		b.putInt("andnr", 3);
		b.putInt("annnr", 3);

		b.putInt("andwnr", 3);
		b.putInt("annwnr", 3);

        
        // Particle drawables, set independently of scene or time of day.
        b.putInt("partsng", R.drawable.snow_particle_big);
		b.putInt("partsns", R.drawable.snow_particle_small);
		b.putInt("partrn", R.drawable.rain_particle);
		// This is the same package string that onCreate uses to address MainActivity.
		b.putString("package", "com.peldalia.weatherwise");
		return b;

	}
}
