/*
 * Builds a weather scene whose images come from another installed package: the constructor opens
 * that package's context, one prepare method per condition copies resource ids and animation
 * settings out of the extras bundle into fields, and loadTextures turns those ids into texture
 * regions. The prepare methods and loadTextures share state only through these id fields, so a
 * prepare method must run before loadTextures for its condition to take effect. An id of 0 means
 * no layer, and Bundle.getInt returns 0 for a missing key, so a key absent from the bundle simply
 * drops that layer. Textures are cached under the decimal string of their id, so consecutive
 * scenes can hand regions to each other instead of loading them again.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;

import java.util.Map;

import org.andengine.engine.Engine;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WeatherSceneBundled extends WeatherScene
{
    /**
     * Resource ids inside the external package, one per scene layer, where 0 means the layer is
     * not loaded. No prepare method resets them, so any field a method does not assign keeps its
     * initial 0 or whatever value an earlier prepare call on this instance left.
     */
    private int background, clouds, stonesClose, stonesFar, ground, centerpiece, moveable, haze, sun, particleBig, particleSmall, special, animated;

    public WeatherSceneBundled(Context c, Engine e, int width, int height, Bundle b)
    {
        super(c, e, width, height, b);
        try
        {
            // Flag 0 asks for a plain package context. Every resource id in the extras is later
            // resolved through externalContext, so the ids must belong to the package named by the
            // bundle's "package" string, not to this app.
            externalContext = c.createPackageContext(b.getString("package"), 0);
        }
        catch (PackageManager.NameNotFoundException nnfe)
        {
            nnfe.printStackTrace();
            // Rethrowing as an unchecked exception aborts construction, so no instance is left
            // without an externalContext. Callers get a RuntimeException rather than the checked
            // NameNotFoundException.
            throw new RuntimeException("unable to load external package: " + nnfe.toString());
        }
    }

    @Override
    protected void prepareExtras()
    {
      // This defaults to true when the key is missing, unlike the plain getInt and getBoolean
      // calls elsewhere in this class, which fall back to 0 or false.
      anchorGroundBottom = extras.getBoolean("egab", true);

      // The animation position falls back to 0,0 when these keys are missing.
      animationXLoc = extras.getInt("anlocx", 0);
      animationYLoc = extras.getInt("anlocy", 0);
    }

    @Override
    protected void prepareDayWind()
    {
        // The wind and no-wind variants read different sheet keys. The duration key anwwd is
        // shared with prepareNightWind, and the column key andnc is shared with prepareDayNoWind.
        // The row key andwnr differs from the no-wind andnr.
        animated = extras.getInt("andt");
        animationStartFrame = extras.getInt("andtstart");
        animationEndFrame = extras.getInt("andtend");
        animationFrameDuration = extras.getInt("anwwd");
        animationCols = extras.getInt("andnc");
        animationRows = extras.getInt("andwnr");
    }

    @Override
    protected void prepareDayNoWind()
    {
        animated = extras.getInt("andtnw");
        // The still-frame flag uses the same key, usf, for day and night. When it is true, only
        // the still frame is read, and animationStartFrame, animationEndFrame and
        // animationFrameDuration keep whatever values they held before this call.
        animationUseStillFrame = extras.getBoolean("usf");
        if(animationUseStillFrame)
            animationStillFrame = extras.getInt("annwdtsf");
        else
        {
            animationStartFrame = extras.getInt("andtnwst");
            animationEndFrame = extras.getInt("andtnwend");
            animationFrameDuration = extras.getInt("annwd");
        }
        // Columns and rows are read in both branches because loadTextures needs them to slice the
        // sheet whenever it has to create the tiled region.
        animationCols = extras.getInt("andnc");
        animationRows = extras.getInt("andnr");
    }

    @Override
    protected void prepareNightWind()
    {
        // This is the night counterpart of prepareDayWind, with its own sheet, frame range,
        // columns and rows. It reuses the daytime wind duration key anwwd.
        animated = extras.getInt("annt");
        animationStartFrame = extras.getInt("anntstart");
        animationEndFrame = extras.getInt("anntend");
        animationFrameDuration = extras.getInt("anwwd");
        animationCols = extras.getInt("annnc");
        animationRows = extras.getInt("annwnr");
    }

    @Override
    protected void prepareNightNoWind()
    {
        animated = extras.getInt("anntnw");
        // The still-frame rule is the same as in prepareDayNoWind, but night keys are used for the
        // frame and range. The duration key annwd is shared with the day no-wind case.
        animationUseStillFrame = extras.getBoolean("usf");
        if(animationUseStillFrame)
            animationStillFrame = extras.getInt("annwntsf");
        else
        {
            animationStartFrame = extras.getInt("anntnwst");
            animationEndFrame = extras.getInt("anntnwend");
            animationFrameDuration = extras.getInt("annwd");
        }
        animationCols = extras.getInt("annnc");
        animationRows = extras.getInt("annnr");
    }

    @Override
    protected void prepareCloudyDay()
    {
        // Cloudy and partly cloudy daytime differ only in the clouds key, cdc or pcdc. The other
        // nine layers read the same cd keys as clear day. particleBig and particleSmall are not
        // touched here, so any earlier values stay.
        clouds = extras.getInt("cdc");
        background = extras.getInt("cdbg");
        stonesClose = extras.getInt("cdsc");
        stonesFar = extras.getInt("cdsf");
        ground = extras.getInt("cdgm");
        centerpiece = extras.getInt("cdcp");
        moveable = extras.getInt("cdmv");
        haze = extras.getInt("cdhz");
        sun = extras.getInt("cdsn");
        special = extras.getInt("cdsp");
    }

    @Override
    protected void preparePartlyCloudyDay()
    {
        clouds = extras.getInt("pcdc");
        background = extras.getInt("cdbg");
        stonesClose = extras.getInt("cdsc");
        stonesFar = extras.getInt("cdsf");
        ground = extras.getInt("cdgm");
        centerpiece = extras.getInt("cdcp");
        moveable = extras.getInt("cdmv");
        haze = extras.getInt("cdhz");
        sun = extras.getInt("cdsn");
        special = extras.getInt("cdsp");
    }

    @Override
    protected void prepareClearDay()
    {
        // Clear day leaves clouds unassigned. On a fresh instance it stays 0 and is skipped;
        // otherwise it keeps the id set by an earlier prepare call on this instance.
        background = extras.getInt("cdbg");
        stonesClose = extras.getInt("cdsc");
        stonesFar = extras.getInt("cdsf");
        ground = extras.getInt("cdgm");
        centerpiece = extras.getInt("cdcp");
        moveable = extras.getInt("cdmv");
        haze = extras.getInt("cdhz");
        sun = extras.getInt("cdsn");
        special = extras.getInt("cdsp");
    }

    @Override
    protected void prepareCloudyNight()
    {
        // The night keys for the stones-close layer end in gs rather than sc, and sun is read from
        // a different key than in daytime. The partly cloudy and clear night methods reuse these
        // same keys, and only the partly cloudy one swaps in pcnc for clouds.
        clouds = extras.getInt("cnc");
        background = extras.getInt("cnbg");
        stonesClose = extras.getInt("cngs");
        stonesFar = extras.getInt("cnsf");
        ground = extras.getInt("cngm");
        centerpiece = extras.getInt("cncp");
        moveable = extras.getInt("cnmv");
        haze = extras.getInt("cnhz");
        sun = extras.getInt("cnmn");
        special = extras.getInt("cnsp");
    }

    @Override
    protected void preparePartlyCloudyNight()
    {
        clouds = extras.getInt("pcnc");
        background = extras.getInt("cnbg");
        stonesClose = extras.getInt("cngs");
        stonesFar = extras.getInt("cnsf");
        ground = extras.getInt("cngm");
        centerpiece = extras.getInt("cncp");
        moveable = extras.getInt("cnmv");
        haze = extras.getInt("cnhz");
        sun = extras.getInt("cnmn");
        special = extras.getInt("cnsp");
    }

    @Override
    protected void prepareClearNight()
    {
        background = extras.getInt("cnbg");
        stonesClose = extras.getInt("cngs");
        stonesFar = extras.getInt("cnsf");
        ground = extras.getInt("cngm");
        centerpiece = extras.getInt("cncp");
        moveable = extras.getInt("cnmv");
        haze = extras.getInt("cnhz");
        sun = extras.getInt("cnmn");
        special = extras.getInt("cnsp");
    }

    @Override
    protected void prepareCloudySunrise()
    {
        // Sunrise follows the same pattern with cs keys. The partly cloudy variant changes only
        // the clouds key, and the clear variant does not assign clouds.
        clouds = extras.getInt("csc");
        background = extras.getInt("csbg");
        stonesClose = extras.getInt("csgs");
        stonesFar = extras.getInt("cssf");
        ground = extras.getInt("csgm");
        centerpiece = extras.getInt("cscp");
        moveable = extras.getInt("csmv");
        haze = extras.getInt("cshz");
        sun = extras.getInt("cssn");
        special = extras.getInt("cssp");
    }

    @Override
    protected void preparePartlyCloudySunrise()
    {
        clouds = extras.getInt("pcsc");
        background = extras.getInt("csbg");
        stonesClose = extras.getInt("csgs");
        stonesFar = extras.getInt("cssf");
        ground = extras.getInt("csgm");
        centerpiece = extras.getInt("cscp");
        moveable = extras.getInt("csmv");
        haze = extras.getInt("cshz");
        sun = extras.getInt("cssn");
        special = extras.getInt("cssp");
    }

    @Override
    protected void prepareClearSunrise()
    {
        background = extras.getInt("csbg");
        stonesClose = extras.getInt("csgs");
        stonesFar = extras.getInt("cssf");
        ground = extras.getInt("csgm");
        centerpiece = extras.getInt("cscp");
        moveable = extras.getInt("csmv");
        haze = extras.getInt("cshz");
        sun = extras.getInt("cssn");
        special = extras.getInt("cssp");
    }

    @Override
    protected void prepareDayRain()
    {
        background = extras.getInt("rdbg");
        stonesClose = extras.getInt("rdgs");
        stonesFar = extras.getInt("rdsf");
        ground = extras.getInt("rdgm");
        centerpiece = extras.getInt("rdcp");
        moveable = extras.getInt("rdmv");
        haze = extras.getInt("rdhz");
        sun = extras.getInt("rdsn");
        // Day rain reads the shared particle key partrn, as do night rain, ice, light rain and
        // lightning with rain, so these scenes can hand one cached particle region to each other.
        // particleSmall is not assigned.
        particleBig = extras.getInt("partrn");
        special = extras.getInt("rdsp");
    }

    @Override
    protected void prepareDaySnow()
    {
        background = extras.getInt("sdbg");
        stonesClose = extras.getInt("sdgs");
        stonesFar = extras.getInt("sdsf");
        ground = extras.getInt("sdgm");
        centerpiece = extras.getInt("sdcp");
        moveable = extras.getInt("sdmv");
        haze = extras.getInt("sdhz");
        sun = extras.getInt("sdsn");
        // Both snow methods set the two particle layers from the shared keys partsng and partsns.
        // The ice methods pair partrn with the same small particle, partsns.
        particleBig = extras.getInt("partsng");
        particleSmall = extras.getInt("partsns");
        special = extras.getInt("sdsp");
    }

    @Override
    protected void prepareSnowNight()
    {
        background = extras.getInt("snbg");
        stonesClose = extras.getInt("sngs");
        stonesFar = extras.getInt("snsf");
        ground = extras.getInt("sngm");
        centerpiece = extras.getInt("sncp");
        moveable = extras.getInt("snmv");
        haze = extras.getInt("snhz");
        sun = extras.getInt("snmn");
        particleBig = extras.getInt("partsng");
        particleSmall = extras.getInt("partsns");
        special = extras.getInt("snsp");
    }

    @Override
    protected void prepareRainNight()
    {
        background = extras.getInt("rnbg");
        stonesClose = extras.getInt("rngs");
        stonesFar = extras.getInt("rnsf");
        ground = extras.getInt("rngm");
        centerpiece = extras.getInt("rncp");
        moveable = extras.getInt("rnmv");
        haze = extras.getInt("rnhz");
        sun = extras.getInt("rnsn");
        particleBig = extras.getInt("partrn");
        special = extras.getInt("rnsp");
    }

    @Override
    protected void prepareIceDay()
    {
        background = extras.getInt("idbg");
        stonesClose = extras.getInt("idgs");
        stonesFar = extras.getInt("idsf");
        ground = extras.getInt("idgm");
        centerpiece = extras.getInt("idcp");
        moveable = extras.getInt("idmv");
        haze = extras.getInt("idhz");
        sun = extras.getInt("idsn");
        special = extras.getInt("idsp");
        particleBig = extras.getInt("partrn");
        particleSmall = extras.getInt("partsns");
    }

    @Override
    protected void prepareIceNight()
    {
        background = extras.getInt("inbg");
        stonesClose = extras.getInt("ings");
        stonesFar = extras.getInt("insf");
        ground = extras.getInt("ingm");
        centerpiece = extras.getInt("incp");
        moveable = extras.getInt("inmv");
        haze = extras.getInt("inhz");
        sun = extras.getInt("inmn");
        special = extras.getInt("insp");
        particleBig = extras.getInt("partrn");
        particleSmall = extras.getInt("partsns");
    }
    @Override
    protected void prepareLightRainDay()
    {
        background = extras.getInt("rldbg");
        stonesClose = extras.getInt("rldgs");
        stonesFar = extras.getInt("rldsf");
        ground = extras.getInt("rldgm");
        centerpiece = extras.getInt("rldcp");
        moveable = extras.getInt("rldmv");
        haze = extras.getInt("rldhz");
        sun = extras.getInt("rldsn");
        // Among the rain, snow, ice and lightning methods, only this one also sets a clouds layer.
        clouds = extras.getInt("rldcd");
        particleBig = extras.getInt("partrn");
        special = extras.getInt("rldsp");
    }

    @Override
    protected void prepareRainLightning()
    {
        // Both lightning methods read the same rln layer keys. The only difference is that this
        // one sets particleBig to the partrn particle.
        background = extras.getInt("rlnbg");
        stonesClose = extras.getInt("rlngs");
        stonesFar = extras.getInt("rlnsf");
        ground = extras.getInt("rlngm");
        centerpiece = extras.getInt("rlncp");
        moveable = extras.getInt("rlnmv");
        haze = extras.getInt("rlnhz");
        sun = extras.getInt("rlnmn");
        special = extras.getInt("rlnsp");
        particleBig = extras.getInt("partrn");
    }

    @Override
    protected void prepareLightningNoRain()
    {
        // particleBig is not assigned here. After a rain scene on the same instance, the rain
        // particle id stays set, and loadTextures still loads that particle.
        background = extras.getInt("rlnbg");
        stonesClose = extras.getInt("rlngs");
        stonesFar = extras.getInt("rlnsf");
        ground = extras.getInt("rlngm");
        centerpiece = extras.getInt("rlncp");
        moveable = extras.getInt("rlnmv");
        haze = extras.getInt("rlnhz");
        sun = extras.getInt("rlnmn");
        special = extras.getInt("rlnsp");
    }

    @Override
    protected void prepareFogDay()
    {
        background = extras.getInt("fdbg");
        stonesClose = extras.getInt("fdgs");
        stonesFar = extras.getInt("fdsf");
        ground = extras.getInt("fdgm");
        centerpiece = extras.getInt("fdcp");
        moveable = extras.getInt("fdmv");
        haze = extras.getInt("fdhz");
        // Setting sun to 0 explicitly makes loadTextures skip the sun layer, so no earlier sun id
        // carries over into fog. prepareFogNight does the same.
        sun = 0;
        special = extras.getInt("fdsp");
    }

    @Override
    protected void prepareFogNight()
    {
        background = extras.getInt("fnbg");
        stonesClose = extras.getInt("fngs");
        stonesFar = extras.getInt("fnsf");
        ground = extras.getInt("fngm");
        centerpiece = extras.getInt("fncp");
        moveable = extras.getInt("fnmv");
        haze = extras.getInt("fnhz");
        sun = 0;
        special = extras.getInt("fnsp");
    }

    @Override
    public void loadTextures(Engine engine, Map<String, ITextureRegion> oldTextures)
    {
        TextureManager tm = engine.getTextureManager();

        // Reuse textures from the previous scene, keyed by resource id; load the rest from the external package.
        if(background != 0)
        {
            // This uses remove rather than get, so after the method oldTextures holds only the
            // regions this scene did not claim. Example: with background 42, key "42" is looked
            // up. A region stored there by the previous scene is taken over; otherwise a new one
            // is built from resource 42 of the external package. Either way it is stored under
            // "42" in mReusableTextures.
            texBackground = oldTextures.remove(background + "");
            if(texBackground == null)
                texBackground = TextureRegionFactory.createFromResource(tm, externalContext, background, 0, 0);
            mReusableTextures.put(background + "", texBackground);
        }
        // Each following block repeats the take-or-create-then-register steps for one layer. A
        // zero id leaves that layer's texture field unassigned, so it keeps whatever region it
        // referenced before this call.
        if(sun != 0)
        {
            texSun = oldTextures.remove(sun + "");
            if(texSun == null)
                texSun = TextureRegionFactory.createFromResource(tm, externalContext, sun, 0, 0);
            mReusableTextures.put(sun + "", texSun);
        }
        if(clouds != 0)
        {
            texClouds = oldTextures.remove(clouds + "");
            if(texClouds == null)
                texClouds = TextureRegionFactory.createFromResource(tm, externalContext, clouds, 0, 0);
            mReusableTextures.put(clouds + "", texClouds);
        }
        if(ground != 0)
        {
            texGround = oldTextures.remove(ground + "");
            if(texGround == null)
                texGround = TextureRegionFactory.createFromResource(tm, externalContext, ground, 0, 0);
            mReusableTextures.put(ground + "", texGround);
        }
        if(centerpiece != 0)
        {
            texCenterpiece = oldTextures.remove(centerpiece + "");
            if(texCenterpiece == null)
                texCenterpiece = TextureRegionFactory.createFromResource(tm, externalContext, centerpiece, 0, 0);
            mReusableTextures.put(centerpiece + "", texCenterpiece);
        }
        if(special != 0)
        {
            texSpecial = oldTextures.remove(special + "");
            if(texSpecial == null)
                texSpecial = TextureRegionFactory.createFromResource(tm, externalContext, special, 0, 0);
            mReusableTextures.put(special + "", texSpecial);
        }
        if (stonesClose != 0)
        {
            texStonesClose = oldTextures.remove(stonesClose + "");
            if(texStonesClose == null)
                texStonesClose = TextureRegionFactory.createFromResource(tm, externalContext, stonesClose, 0, 0);
            mReusableTextures.put(stonesClose + "", texStonesClose);
        }
        if (stonesFar != 0)
        {
            texStonesFar = oldTextures.remove(stonesFar + "");
            if(texStonesFar == null)
                texStonesFar = TextureRegionFactory.createFromResource(tm, externalContext, stonesFar, 0, 0);
            mReusableTextures.put(stonesFar + "", texStonesFar);
        }
        if (haze != 0)
        {
            texHaze = oldTextures.remove(haze + "");
            if(texHaze == null)
                texHaze = TextureRegionFactory.createFromResource(tm, externalContext, haze, 0, 0);
            mReusableTextures.put(haze + "", texHaze);
        }
        if (moveable != 0)
        {
            texMoveable = oldTextures.remove(moveable + "");
            if(texMoveable == null)
                texMoveable = TextureRegionFactory.createFromResource(tm, externalContext, moveable, 0, 0);
            mReusableTextures.put(moveable + "", texMoveable);
        }
        if (particleBig != 0)
        {
            texParticleBig = oldTextures.remove(particleBig + "");
            if(texParticleBig == null)
                texParticleBig = TextureRegionFactory.createFromResource(tm, externalContext, particleBig, 0, 0);
            mReusableTextures.put(particleBig + "", texParticleBig);
        }
        if (particleSmall != 0)
        {
            texParticleSmall = oldTextures.remove(particleSmall + "");
            if(texParticleSmall == null)
                texParticleSmall = TextureRegionFactory.createFromResource(tm, externalContext, particleSmall, 0, 0);
            mReusableTextures.put(particleSmall + "", texParticleSmall);
        }
        if (animated != 0)
        {
            // A cached entry under this key must be a TiledTextureRegion, or the cast throws
            // ClassCastException. A reused region keeps the tiling it was created with, because
            // animationCols and animationRows apply only when a new region is built.
            texAnimated = (TiledTextureRegion) oldTextures.remove(animated + "");
            if(texAnimated == null)
                texAnimated = TextureRegionFactory.createTiledFromResource(tm, externalContext, animated, 0, 0, animationCols, animationRows);
            mReusableTextures.put(animated + "", texAnimated);
        }
    }
}
