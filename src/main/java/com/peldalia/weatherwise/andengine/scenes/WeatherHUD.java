/*
 * Builds and drives an AndEngine heads-up overlay for a weather screen. It draws gradient bars, a
 * location label, the current conditions with temperature and high/low, five day-selector buttons
 * with side colour bars, a bottom menu, a geolocate button, an invisible theme touch region and a
 * row of place dots. The calls must come in order: constructor, setScreenDimensions, loadResources
 * (creates the fonts), build (uses the fonts, camera size and engine), then updateButtons,
 * updateLabel and updateDots as data arrives. Every button reports back through onClick, which
 * forwards the ID to the outer listener only while btnsEnabled is true.
 */
package com.peldalia.weatherwise.andengine.scenes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.peldalia.weatherwise.R;
import com.peldalia.weatherwise.andengine.extensions.TextureRegionFactory;
import com.peldalia.weatherwise.andengine.extensions.Utils;
import com.peldalia.weatherwise.andengine.gui.AlphaButton;
import com.peldalia.weatherwise.andengine.gui.ButtonContainer;
import com.peldalia.weatherwise.andengine.gui.ChangeableText;
import com.peldalia.weatherwise.andengine.gui.Container;
import com.peldalia.weatherwise.andengine.gui.DotWidget;
import com.peldalia.weatherwise.andengine.gui.ILWButtonListener;
import com.peldalia.weatherwise.andengine.gui.LWRadioGroup;
import com.peldalia.weatherwise.andengine.gui.MeasurableSprite;
import com.peldalia.weatherwise.andengine.gui.Padding;
import com.peldalia.weatherwise.andengine.gui.ResizeableText;
import com.peldalia.weatherwise.andengine.gui.SimpleButton;
import com.peldalia.weatherwise.andengine.gui.SpriteContainer;
import com.peldalia.weatherwise.andengine.gui.TiledButton;
import com.peldalia.weatherwise.structures.Hourly;
import com.peldalia.weatherwise.structures.ThemeTouchRegion;
import com.peldalia.weatherwise.structures.Weather;
import com.peldalia.weatherwise.utils.LocalTimeConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The HUD passes itself as the click listener to its own buttons and the theme region, so every
 * click reaches onClick here first and can be filtered before it goes to the outer listener.
 */
public class WeatherHUD extends HUD implements ILWButtonListener {
	// ===========================================================
	// Constants
	// ===========================================================
	public final static int BUTTON_TIME= 1;
	/**
	 * Button IDs are handed to the widgets at construction and forwarded unchanged to the outer
	 * listener. The five day IDs are also the values updateColorBars switches on, so changing them
	 * means changing that switch.
	 */
	public final static int BUTTON_DAY1= 3;
	public final static int BUTTON_DAY2= 4;
	public final static int BUTTON_DAY3= 5;
	public final static int BUTTON_DAY4= 6;
	public final static int BUTTON_DAY5= 7;
	public final static int BUTTON_TEST= 8;
	public final static int BUTTON_MENU_STORE= 9;
	public final static int BUTTON_MENU_THEMES= 10;
	public final static int BUTTON_MENU_SETTINGS= 11;
	public final static int BUTTON_MENU_PLACES= 12;
	public final static int BUTTON_MENU_CREDITS= 13;
	public final static int BUTTON_LOCATION = 14;
	public final static int BUTTON_SHARE = 15;
	public final static int FAIL_RETRY_BUTTON = 16;
	public final static int FAIL_OK_BUTTON = 17;
	public final static int BUTTON_HOURLY = 24;
	public final static int BUTTON_THEME_TOUCHABLE_REGION = 25;

	// ===========================================================
	// Fields
	// ===========================================================
	private GregorianCalendar gregorianCalendar;
	/**
	 * Holds 12 until build reads the device clock; updateButtons later overwrites it with the hour
	 * from LocalTimeConverter. getCurrentHour returns whichever value was set last.
	 */
	private int mHour= 12;
	/**
	 * Set only by updateButtons and read by updateLocation, which shortens it for the label.
	 */
	private String currentLoc= "";

	private ButtonContainer btnDay1, btnDay2,btnDay3,btnDay4,btnDay5;
	private ChangeableText day1, day2, day3, day4, day5;
	private MeasurableSprite iconDay1, iconDay2, iconDay3, iconDay4, iconDay5;
	private MeasurableSprite colorBarDay1, colorBarDay2, colorBarDay3, colorBarDay4, colorBarDay5;
	private ResizeableText lbLocation;
	private Container lbCurrent, highLowBox, threeTempsBox;
	private SpriteContainer lbDesc;
	private ChangeableText textCurrent, textDesc;
	private ChangeableText textCurrentHigh;
	private ChangeableText textCurrentLow;
	private ChangeableText textHigh;
	private ChangeableText textLow;
	private AlphaButton btnHourly;
	/**
	 * Stays null until build runs. updateDots checks for null, but setSelectedIndex does not, so
	 * calling it before build throws.
	 */
	private DotWidget mDots= null;
	/**
	 * Written by setVisible. While it is false, toggleVisibility does nothing, so a HUD hidden
	 * through setVisible(false) stays hidden until setVisible(true).
	 */
	public boolean canBeToggled= true;
	SharedPreferences mSharedPrefs= null;
	/**
	 * Stays 0 until setScreenDimensions is called. build uses both values for every x and y it
	 * computes, so the dimensions must be set before build.
	 */
	private float CAMERA_HEIGHT= 0;
	private float CAMERA_WIDTH= 0;

	private Font mFontCity = null;
	private Font mFontButtons = null;
	private Font mFontTemp = null;
	private Font mFontCondition = null;
	private Font mFontMenu = null;
	private Font mFontHigh = null;
	private Font mFontLow = null;
	private Font mFontCurrentH = null;
	private Font mFontCurrentL = null;
	private Font mFontHLLabels = null;
	private Font mFontDegreeSym = null;

	private Engine mEngine = null;
	private AlphaButton geoButton;
	private ILWButtonListener listener;

	/**
	 * Together with screenSize, this is passed to Utils.toDIP to turn design sizes into screen
	 * units.
	 */
	private int density;

	private int screenSize;

	/**
	 * Only setButtonsEnabled writes this. onClick reads it to decide whether a click is forwarded.
	 */
	private boolean btnsEnabled;

	/**
	 * Covers a region of the theme scene. It stays zero-sized, disabled and transparent until
	 * setTouchableThemeArea gives it a size and position.
	 */
	private SimpleButton btnThemeTouchableRegion;

	private TiledTextureRegion themeTouchable;

	private Context mContext;

	/**
	 * Only stores its arguments and builds no entities. loadResources and build must run before
	 * any update method, because those methods dereference fields that stay null until then.
	 */
	public WeatherHUD (Context context, Engine engine, int density, int screenSize, ILWButtonListener listener) {
		this.mEngine = engine;
		this.density = density;
		this.listener = listener;
		this.screenSize = screenSize;
		this.btnsEnabled = true;
		this.mContext = context;
	}

	/**
	 * Must be called before build, which positions everything from these values.
	 */
	public void setScreenDimensions(float w, float h) {
		this.CAMERA_WIDTH = w;
		this.CAMERA_HEIGHT = h;
	}

	public int getCurrentHour () {
		return this.mHour;
	}

	/**
	 * Passing true shows the items and passing false hides them, despite the parameter name. The
	 * day buttons are also enabled or disabled along with their visibility. The location label,
	 * highLowBox, menu and geolocate button are not touched.
	 */
	public void setInfoVisible(boolean hide) {
		btnDay1.setVisible(hide);
		btnDay2.setVisible(hide);
		btnDay3.setVisible(hide);
		btnDay4.setVisible(hide);
		btnDay5.setVisible(hide);

		btnDay1.setEnabled(hide);
		btnDay2.setEnabled(hide);
		btnDay3.setEnabled(hide);
		btnDay4.setEnabled(hide);
		btnDay5.setEnabled(hide);

		lbCurrent.setVisible(hide);
		lbDesc.setVisible(hide);
		btnHourly.setVisible(hide);
	}

	/**
	 * Only drops the engine reference. loadResources and build call methods on mEngine directly,
	 * so they cannot run after this.
	 */
	public void unloadResources() {
		this.mEngine = null;
	}

	/**
	 * Each font gets its own texture atlas. The 70-unit current-temperature font is the only one
	 * on a 512x512 atlas; the others use 256x256. This must run before build, which hands these
	 * fonts to the text entities it creates.
	 */
	public void loadResources() {
		TextureManager textureManager = mEngine.getTextureManager();

		ITexture mTexCity = new BitmapTextureAtlas(textureManager, 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexButtons= new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexTemp= new BitmapTextureAtlas(textureManager, 512, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexCondition= new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexMenu= new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexHigh= new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexLow= new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexCH = new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexCL = new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexHLL = new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		ITexture mTexDeg = new BitmapTextureAtlas(textureManager, 256, 256, TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		// Design sizes go through toDIP so the glyphs scale with the screen density and size
		// class.
		float tCity= toDIP(12.0f);		
		float tButtons= toDIP(14.0f);
		float tCondition= toDIP(20.0f);
		float tMenu= toDIP(12.0f);
		float tColorf= toDIP(16.0f);
		float tHighLowLabels= toDIP(16.0f);
		float tDegreeSign= toDIP(16.0f);
		float tCurrentTemp= toDIP(70.0f);
		float tCurrentHL= toDIP(14.0f);

		// The three weights are read from the app's assets folder and reused across several fonts
		// below.
		Typeface HelveticaNeueLTStdBold = Typeface.createFromAsset(this.mContext.getAssets(), "fonts/HelveticaNeueBold.otf");
		Typeface HelveticaNeueLTStdRoman= Typeface.createFromAsset(this.mContext.getAssets(), "fonts/HelveticaNeueRoman.otf");
		Typeface HelveticaNeueLTStdLight= Typeface.createFromAsset(this.mContext.getAssets(), "fonts/HelveticaNeue-Light.otf");

		FontManager fm = this.mEngine.getFontManager();

		//Location name font
		this.mFontCity = FontFactory.create(fm, mTexCity, HelveticaNeueLTStdRoman, tCity, true, Color.WHITE);
		// FontFactory.create only describes the font; load() registers its texture with the engine
		// so it can be drawn.
		this.mFontCity.load();

		//Button names (i.e. days) font
		this.mFontButtons = FontFactory.create(fm, mTexButtons, HelveticaNeueLTStdBold, tButtons, true, Color.WHITE);
		this.mFontButtons.load();

		//Current temperature font
		this.mFontTemp = FontFactory.create(fm, mTexTemp, HelveticaNeueLTStdLight, tCurrentTemp, true, Color.WHITE);
		this.mFontTemp.load();

		//Conditions font
		this.mFontCondition = FontFactory.create(fm, mTexCondition, HelveticaNeueLTStdLight, tCondition, true, Color.WHITE);
		this.mFontCondition.load();

		//Bottom menu font
		this.mFontMenu = FontFactory.create(fm, mTexMenu, HelveticaNeueLTStdBold, tMenu, true, Color.WHITE);
		this.mFontMenu.load();

		//Temperature high/low fonts
		this.mFontHigh = FontFactory.create(fm, mTexHigh, HelveticaNeueLTStdBold, tColorf, true, Color.WHITE);
		this.mFontHigh.load();
		// The high and low fonts share a size but use separate textures and Font objects.
		this.mFontLow = FontFactory.create(fm, mTexLow, HelveticaNeueLTStdBold, tColorf, true, Color.WHITE);
		this.mFontLow.load();

		//Current temperature high/low fonts
		this.mFontCurrentH = FontFactory.create(fm, mTexCH, HelveticaNeueLTStdBold, tCurrentHL, true, Color.WHITE);
		this.mFontCurrentH.load();
		this.mFontCurrentL = FontFactory.create(fm, mTexCL, HelveticaNeueLTStdBold,tCurrentHL, true, Color.WHITE);
		this.mFontCurrentL.load();

		//High/Low labels font
		this.mFontHLLabels = FontFactory.create(fm, mTexHLL, HelveticaNeueLTStdRoman, tHighLowLabels, true, Color.WHITE);
		this.mFontHLLabels.load();
		
		this.mFontDegreeSym = FontFactory.create(fm, mTexDeg, HelveticaNeueLTStdBold, tDegreeSign, true, Color.WHITE);
		this.mFontDegreeSym.load();

	}

	/**
	 * Lays the HUD out from top to bottom. The running value offset becomes the y of each section,
	 * taken from the previous container's y plus its height after layout, so a section must be
	 * laid out before the next one reads it. gregorianCalendar starts at the current time and
	 * moves forward one day for each day button. numPlaces sets how many dots DotWidget starts
	 * with.
	 */
	public void build(Context c, int numPlaces) {
		final VertexBufferObjectManager vbo= mEngine.getVertexBufferObjectManager();
		// The pattern "E" gives the short weekday name in the default locale, such as "Mon", which
		// becomes each day button's label.
		final SimpleDateFormat df= new SimpleDateFormat("E");
		gregorianCalendar= new GregorianCalendar();
		mHour= gregorianCalendar.get(Calendar.HOUR_OF_DAY);

		float buttonPadding= toDIP(4.0f);

		final float padding= toDIP(2.0f);

		float offset;
		// The location label starts at CAMERA_WIDTH minus w2; updateLocation later moves it next
		// to the geolocate button.
		float w2= toDIP(150.0f) + buttonPadding;

		//Build Gradient bar at TOP______________________________________________________________________________________________
		ITextureRegion texTopBar= TextureRegionFactory.createFromResource(mEngine.getTextureManager(), c, R.drawable.top_grad, 0, 0);
		// A full-width strip 40 units tall at the top edge.
		Sprite topBar= new Sprite(0, 0, CAMERA_WIDTH, toDIP(40.0f), texTopBar, vbo);
		this.attachChild(topBar);

		//Build top right corner		
		ITextureRegion texTopRightCorner= TextureRegionFactory.createFromResource(mEngine.getTextureManager(), c, R.drawable.right_corner_gradient, 0, 0);
		// The x value is CAMERA_WIDTH minus the sprite width, which anchors the 308x305 gradient
		// to the top-right corner.
		Sprite topRightCorner= new Sprite(CAMERA_WIDTH-toDIP(308f), 0, toDIP(308f), toDIP(305f), texTopRightCorner, vbo);
		this.attachChild(topRightCorner);

		//Build Gradient bar at BOTTOM______________________________________________________________________________________________
		ITextureRegion texBottomBar= TextureRegionFactory.createFromResource(mEngine.getTextureManager(), c, R.drawable.bottom_grad, 0, 0);
		// Placed at CAMERA_HEIGHT minus its own height, so the 80-unit strip sits flush with the
		// bottom edge.
		Sprite bottomBar= new Sprite(0, CAMERA_HEIGHT-toDIP(80.0f), CAMERA_WIDTH, toDIP(80.0f), texBottomBar, vbo);
		this.attachChild(bottomBar);
		//_________________________________________________________________________________________________________________________

		//Label name for the current Location
		this.lbLocation= new ResizeableText(CAMERA_WIDTH-w2, toDIP(10.0f), buttonPadding, mFontCity, vbo);
		this.lbLocation.addToLayer(this);
		// A single space is the placeholder until updateButtons supplies a location name.
		this.lbLocation.setText(" ");

		float width= toDIP(80.0f);
		float height= toDIP(40.0f);

		new Padding(toDIP(22f),toDIP(22f),toDIP(1f),toDIP(1f));
		// offset is assigned inside the argument list here and is then reused as the running y
		// value for the sections below.
		this.lbDesc= new SpriteContainer(CAMERA_WIDTH, offset=toDIP(8f) , 2, 
				new Padding(toDIP(0f),toDIP(12f),toDIP(2f),0), 2, 1);

		// "Sunny" is placeholder text; updateLabel replaces it with the forecast description.
		this.textDesc= new ChangeableText(0, 0, mFontCondition, "Sunny", vbo);

		this.lbDesc.addChild(textDesc);
		this.lbDesc.addToLayer(this);
		// Layout must finish here, because the next line reads this container's y and height to
		// place the temperature block.
		this.lbDesc.layoutChildren();

		// Ten units are subtracted, so the temperature block starts slightly above the bottom edge
		// of the description and overlaps it.
		offset=(this.lbDesc.getY()+this.lbDesc.getHeight())-toDIP(10f);		

		//Main Container for the current temperature
		this.lbCurrent= new Container(CAMERA_WIDTH, offset, 1, 
				new Padding(0,0,0,0), 2, 0);

		//New Container for Current temp label and High Low	
		threeTempsBox= new Container(0,0,3, new Padding(0,toDIP(12.0f),0,0), 0, 1);
		
		//Current temp label
		this.textCurrent=new ChangeableText(0, 0, mFontTemp, "9999°", vbo);

		//Add current temp label to threeTempsBox
		threeTempsBox.addChild(textCurrent);
		
		//Temp High Low Container
		Container twoTextBox= new Container(0,0,2, new Padding(toDIP(6.0f),0,0,0), 0, 0);

		//Add degree symbol for current temperature
		MeasurableSprite deg= new MeasurableSprite(0,0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.deg), vbo);
		// The degree sign is a 14x17 sprite rather than a glyph in the temperature font.
		deg.setWidth(toDIP(14.0f));
		deg.setHeight(toDIP(17.0f));
		
		//Load High text
		this.textCurrentHigh= new ChangeableText(0, 0, mFontCurrentH, "9999", vbo);
		// RGB (255, 139, 61) gives the orange used for highs; textHigh uses the same value.
		this.textCurrentHigh.setColor(1f, 139f/255.0f, 61f/255.0f);
		
		//Load Low text
		this.textCurrentLow= new ChangeableText(0, 0, mFontCurrentL, "9999", vbo);
		// RGB (122, 202, 255) gives the light blue used for lows; textLow uses the same value.
		this.textCurrentLow.setColor(122f/255.0f, 202f/255.0f, 1f);
		
		//Add Text to Container twoTextBox
		twoTextBox.addChild(deg).addChild(this.textCurrentHigh).addChild(this.textCurrentLow);

		//Add twoTextBox to threeTempsBox
		threeTempsBox.addChild(twoTextBox);
		
		//Add temp box to the Main Container
		lbCurrent.addChild(threeTempsBox);
		
		// Lives inside lbCurrent beside the temperature block, so updateLabel can hide it together
		// with threeTempsBox when a later day is shown.
		this.btnHourly= new AlphaButton(0, 0, 4, new Padding(0, toDIP(12.f), 0, toDIP(5.0f)), 0, 0, this, BUTTON_HOURLY);
		MeasurableSprite iconHourly= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.hourly_detail_button), vbo);
		// Standard non-premultiplied alpha blending for the button's transparent edges.
		iconHourly.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		iconHourly.setWidth(toDIP(100.0f));
		iconHourly.setHeight(toDIP(37.0f));
		iconHourly.setUserData("hourly");
		this.btnHourly.addChild(iconHourly);
		// Touches are tested against the icon sprite, and the button registers with the HUD so the
		// HUD routes touches to it.
		this.btnHourly.setTouchArea(iconHourly);
		this.registerTouchArea(this.btnHourly);
		this.lbCurrent.addChild(this.btnHourly);
		
		// Holds the High/Low labels and their values. updateLabel shows it only for day indices
		// above 1.
		this.highLowBox= new Container(CAMERA_WIDTH, 0, 1, new Padding(0,toDIP(12.f),toDIP(10.0f),0f), 0, 1);
		Container highLowText= new Container(0,0,1, new Padding(0,toDIP(7.0f),toDIP(4.0f),toDIP(4.0f)), 0, 0);
		ChangeableText textHighs= new ChangeableText(0, 0, mFontHLLabels, "High", vbo);
		ChangeableText textLows= new ChangeableText(0, 0, mFontHLLabels, "Low", vbo);
		highLowText.addChild(textHighs).addChild(textLows);
		highLowBox.addChild(highLowText);
		Container highLowTemps= new Container(0,0,4, new Padding(toDIP(7.0f),0,toDIP(4.0f),toDIP(4.0f)), 0, 0);
		this.textHigh= new ChangeableText(0, 0, mFontHigh, "9999", vbo);
		this.textHigh.setColor(1f, 139f/255.0f, 61f/255.0f);
		this.textLow= new ChangeableText(0, 0, mFontLow, "9999", vbo);
		this.textLow.setColor(122f/255.0f, 202f/255.0f, 1f);
		highLowTemps.addChild(this.textHigh).addChild(this.textLow);
		highLowBox.addChild(highLowTemps);
		this.lbCurrent.addChild(highLowBox);		

		this.lbCurrent.addToLayer(this);
		// Starts hidden, because the first view shows today's block with the current temperature.
		this.highLowBox.setVisible(false);
		this.lbCurrent.layoutChildren();
		
		height= toDIP(50.0f);
		// The day rows start 15 units below the bottom of the current-conditions block.
		offset= this.lbCurrent.getY()+this.lbCurrent.getHeight()+toDIP(15.0f);
		Padding btnPadding= new Padding(toDIP(2.0f), toDIP(0.0f), toDIP(2.0f), toDIP(10.0f));
		Padding textPadding= new Padding(0, toDIP(6.0f), 0, 0);

		float iconDimen= toDIP(42.0f);

		//btn 1 set
		Container btn1Container= new Container(CAMERA_WIDTH, offset, 3, 
				new Padding(0), 2, 1);
		this.colorBarDay1= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.line_gray), vbo);
		btn1Container.addChild(colorBarDay1);
		// Overrides setState so that gaining focus also calls updateColorBars(BUTTON_DAY1), which
		// leaves only this row's colour bar visible. The same pattern repeats for the other four
		// days with their own IDs.
		this.btnDay1= new TiledButton(0, 0, 3, btnPadding, 0, 1, this, BUTTON_DAY1) {

			@Override
			public void setState(boolean hasFocus) {
				super.setState(hasFocus);

				if(hasFocus)
					updateColorBars(BUTTON_DAY1);
			}


		};
		this.btnDay1.setBackground(this.btnDay1.loadTiledResource(c, mEngine, R.drawable.rightbar, 1, 2));

		Container CText= new Container(0,0,4, textPadding, 0, 0);
		// The label starts as today's short weekday name; updateButtons rewrites it from local
		// time.
		this.day1= new ChangeableText(0, 0, mFontButtons, df.format(gregorianCalendar.getTime()), vbo);
		CText.addChild(this.day1);
		btnDay1.addChild(CText);

		this.iconDay1= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.death_rain), vbo);
		iconDay1.setWidth(iconDimen);
		iconDay1.setHeight(iconDimen);
		this.btnDay1.addChild(iconDay1);
		// Day 1 is laid out immediately because its height, read just below, sets the vertical
		// spacing of the other four rows.
		this.btnDay1.layoutChildren();
		this.registerTouchArea(this.btnDay1);
		this.btnDay1.getBackground().setUserData("day1");
		btn1Container.addChild(this.btnDay1);
		btn1Container.addToLayer(this);
		// This container is added and laid out now, while containers 2 to 5 are added together
		// after all rows are built.
		btn1Container.layoutChildren();

		//btn2 set
		float h= this.btnDay1.getHeight();
		int index= 1;
		// The calendar moves forward one day for each later row; Calendar.DATE rolls over month
		// and year ends correctly.
		gregorianCalendar.add(Calendar.DATE, 1);
		// Rows are stacked at offset plus index times (row height plus padding). With h = 60 and
		// padding = 2, row 2 sits 62 below row 1 and row 5 sits 248 below.
		Container btn2Container= new Container(CAMERA_WIDTH, offset+index*(h+padding), 3, 
				new Padding(0), 2, 1);
		this.colorBarDay2= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.line_gray), vbo);
		btn2Container.addChild(colorBarDay2);
		this.btnDay2= new TiledButton(0, 0, 3, btnPadding, 0, 1, this, BUTTON_DAY2) {

			@Override
			public void setState(boolean hasFocus) {
				super.setState(hasFocus);

				if(hasFocus)
					updateColorBars(BUTTON_DAY2);
			}


		};
		this.btnDay2.setBackground(this.btnDay2.loadTiledResource(c, mEngine, R.drawable.rightbar, 1, 2));

		Container CText1= new Container(0,0,4, textPadding, 0, 0);
		this.day2= new ChangeableText(0, 0, mFontButtons, df.format(gregorianCalendar.getTime()), vbo);
		CText1.addChild(this.day2);
		btnDay2.addChild(CText1);

		this.iconDay2= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.death_rain), vbo);
		iconDay2.setWidth(iconDimen);
		iconDay2.setHeight(iconDimen);
		this.btnDay2.addChild(iconDay2);
		// Rows 2 to 5 are not laid out here; they are laid out after the fixed widths are applied
		// further down.
		this.btnDay2.getBackground().setUserData("day2");
		btn2Container.addChild(this.btnDay2);

		//btn3 set
		index= 2;
		gregorianCalendar.add(Calendar.DATE, 1);
		Container btn3Container= new Container(CAMERA_WIDTH, offset+index*(h+padding), 3, 
				new Padding(0), 2, 1);
		this.colorBarDay3= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.line_gray), vbo);
		btn3Container.addChild(colorBarDay3);
		this.btnDay3= new TiledButton(0, 0, 3, btnPadding, 0, 1, this, BUTTON_DAY3) {

			@Override
			public void setState(boolean hasFocus) {
				super.setState(hasFocus);

				if(hasFocus)
					updateColorBars(BUTTON_DAY3);
			}
		};
		this.btnDay3.setBackground(this.btnDay3.loadTiledResource(c, mEngine, R.drawable.rightbar, 1, 2));

		Container CText2= new Container(0,0,4, textPadding, 0, 0);
		this.day3= new ChangeableText(0, 0, mFontButtons, df.format(gregorianCalendar.getTime()), vbo);
		CText2.addChild(this.day3);
		btnDay3.addChild(CText2);

		this.iconDay3= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.death_rain), vbo);
		iconDay3.setWidth(iconDimen);
		iconDay3.setHeight(iconDimen);
		this.btnDay3.addChild(iconDay3);
		this.btnDay3.getBackground().setUserData("day3");
		btn3Container.addChild(this.btnDay3);

		//btn4 set
		index= 3;
		gregorianCalendar.add(Calendar.DATE, 1);
		Container btn4Container= new Container(CAMERA_WIDTH, offset+index*(h+padding), 3, 
				new Padding(0), 2, 1);
		this.colorBarDay4= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.line_gray), vbo);
		btn4Container.addChild(colorBarDay4);
		this.btnDay4= new TiledButton(0, 0, 3, btnPadding, 0, 1, this, BUTTON_DAY4) {
			
			@Override
			public void setState(boolean hasFocus) {
				super.setState(hasFocus);
				
				if(hasFocus)
					updateColorBars(BUTTON_DAY4);
			}
		};
		this.btnDay4.setBackground(this.btnDay4.loadTiledResource(c, mEngine, R.drawable.rightbar, 1, 2));

		Container CText3= new Container(0,0,4, textPadding, 0, 0);
		this.day4= new ChangeableText(0, 0, mFontButtons, df.format(gregorianCalendar.getTime()), vbo);
		CText3.addChild(this.day4);
		btnDay4.addChild(CText3);

		this.iconDay4= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.death_rain), vbo);
		iconDay4.setWidth(iconDimen);
		iconDay4.setHeight(iconDimen);
		this.btnDay4.addChild(iconDay4);
		this.btnDay4.getBackground().setUserData("day4");
		btn4Container.addChild(this.btnDay4);

		//btn5 set
		index= 4;
		gregorianCalendar.add(Calendar.DATE, 1);
		Container btn5Container= new Container(CAMERA_WIDTH, offset+index*(h+padding), 3,
				new Padding(0), 2, 1);
		this.colorBarDay5= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.line_gray), vbo);
		btn5Container.addChild(colorBarDay5);
		this.btnDay5= new TiledButton(0, 0, 3, btnPadding, 0, 1, this, BUTTON_DAY5) {
			
			@Override
			public void setState(boolean hasFocus) {
				super.setState(hasFocus);
				
				if(hasFocus)
					updateColorBars(BUTTON_DAY5);
			}
		};
		this.btnDay5.setBackground(this.btnDay5.loadTiledResource(c, mEngine, R.drawable.rightbar, 1, 2));

		Container CText4= new Container(0,0,4, textPadding, 0, 0);
		this.day5= new ChangeableText(0, 0, mFontButtons, df.format(gregorianCalendar.getTime()), vbo);
		CText4.addChild(this.day5);
		btnDay5.addChild(CText4);

		this.iconDay5= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.death_rain), vbo);
		iconDay5.setWidth(iconDimen);
		iconDay5.setHeight(iconDimen);
		this.btnDay5.addChild(iconDay5);
		this.btnDay5.getBackground().setUserData("day5");
		btn5Container.addChild(this.btnDay5);
		
		// Containers 2 to 5 are added to the HUD and their buttons registered for touch only once
		// all rows exist.
		btn2Container.addToLayer(this);
		this.registerTouchArea(this.btnDay2);
		btn3Container.addToLayer(this);
		this.registerTouchArea(this.btnDay3);
		btn4Container.addToLayer(this);
		this.registerTouchArea(this.btnDay4);
		btn5Container.addToLayer(this);
		this.registerTouchArea(this.btnDay5);

		// RADIO BUTTONS
		LWRadioGroup group= new LWRadioGroup();
		// All five day buttons share one radio group.
		this.btnDay1.setRadioGroup(group);
		this.btnDay2.setRadioGroup(group);
		this.btnDay3.setRadioGroup(group);
		this.btnDay4.setRadioGroup(group);
		this.btnDay5.setRadioGroup(group);

		// Finds the widest weekday label and gives every label that width so the icons line up.
		// For example, label widths of 30, 34, 28, 31 and 29 all become 34.
		float maxW= this.day1.getWidth();
		float w= this.day2.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.day3.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.day4.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.day5.getWidth();
		maxW= w>maxW? w:maxW;

		this.day1.setWidth(maxW);
		this.day2.setWidth(maxW);
		this.day3.setWidth(maxW);
		this.day4.setWidth(maxW);
		this.day5.setWidth(maxW);

		// maxW is reused to hold the widest day button, and every button is then fixed to that
		// width.
		maxW= this.btnDay1.getWidth();
		w= this.btnDay2.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.btnDay3.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.btnDay4.getWidth();
		maxW= w>maxW? w:maxW;
		w= this.btnDay5.getWidth();
		maxW= w>maxW? w:maxW;

		// Each colour bar is 7 units wide and matches its own button's height.
		this.colorBarDay1.setWidth(toDIP(7.0f));
		this.colorBarDay1.setHeight(this.btnDay1.getHeight());
		this.colorBarDay2.setWidth(toDIP(7.0f));
		this.colorBarDay2.setHeight(this.btnDay2.getHeight());
		this.colorBarDay3.setWidth(toDIP(7.0f));
		this.colorBarDay3.setHeight(this.btnDay3.getHeight());
		this.colorBarDay4.setWidth(toDIP(7.0f));
		this.colorBarDay4.setHeight(this.btnDay4.getHeight());
		this.colorBarDay5.setWidth(toDIP(7.0f));
		this.colorBarDay5.setHeight(this.btnDay5.getHeight());


		// Fixing the width changes each button's size, so each one is laid out again.
		this.btnDay1.setFixedWidth(true, maxW);
		this.btnDay1.layoutChildren();
		this.btnDay2.setFixedWidth(true, maxW);
		this.btnDay2.layoutChildren();
		this.btnDay3.setFixedWidth(true, maxW);
		this.btnDay3.layoutChildren();
		this.btnDay4.setFixedWidth(true, maxW);
		this.btnDay4.layoutChildren();
		this.btnDay5.setFixedWidth(true, maxW);
		this.btnDay5.layoutChildren();


		// The row containers are laid out again so they pick up the resized buttons.
		btn1Container.layoutChildren();
		btn2Container.layoutChildren();
		btn3Container.layoutChildren();
		btn4Container.layoutChildren();
		btn5Container.layoutChildren();
		
		// setState(true) on day 1 triggers updateColorBars through the override. The explicit
		// visibility calls below set the same state directly.
		this.btnDay1.setState(true);
		this.btnDay2.setState(false);
		this.btnDay3.setState(false);
		this.btnDay4.setState(false);
		this.btnDay5.setState(false);
		
		this.colorBarDay1.setVisible(true);
		this.colorBarDay2.setVisible(false);
		this.colorBarDay3.setVisible(false);
		this.colorBarDay4.setVisible(false);
		this.colorBarDay5.setVisible(false);


		//Lower Menu______________________________________________________________________________________________________________
		Padding btnPadding1= new Padding(toDIP(3.0f));		
		// The menu bar sits 3 units above the bottom edge and is fixed to the full camera width.
		SpriteContainer Menu= new SpriteContainer(0, CAMERA_HEIGHT-toDIP(3.0f), 2, btnPadding1, 1, 1);
		Menu.setFixedWidth(true, CAMERA_WIDTH);

		Padding btnPadding2= new Padding(10.0f);
		height= toDIP(29.0f);
		width= toDIP(32.0f);
		// Each menu item follows the same pattern: an icon set as the touch area, a text label,
		// registration with the HUD, and a user-data tag on the icon.
		AlphaButton store= new AlphaButton(0,0, 4, btnPadding2, 0, 0, this, BUTTON_MENU_STORE);
		MeasurableSprite sprite= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.theme_store), vbo);
		sprite.setWidth(width);
		sprite.setHeight(height);
		store.addChild(sprite);
		store.setTouchArea(sprite);
		store.addChild(new ChangeableText(0, 0, mFontMenu, "Store", vbo));
		this.registerTouchArea(store);
		Menu.addChild(store);
		sprite.setUserData("store");		

		AlphaButton themes= new AlphaButton(0,0, 4, btnPadding2, 0, 0, this, BUTTON_MENU_THEMES);
		MeasurableSprite sprite1= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.themes), vbo);
		sprite1.setWidth(width);
		sprite1.setHeight(height);
		themes.addChild(sprite1);
		themes.setTouchArea(sprite1);
		themes.addChild(new ChangeableText(0, 0, mFontMenu, "Themes", vbo));
		this.registerTouchArea(themes);
		Menu.addChild(themes);
		sprite1.setUserData("themes");		

		AlphaButton settings= new AlphaButton(0,0, 4, btnPadding2, 0, 0, this, BUTTON_MENU_SETTINGS);
		MeasurableSprite sprite2= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.settings), vbo);
		sprite2.setWidth(width);
		sprite2.setHeight(height);
		settings.addChild(sprite2);
		settings.setTouchArea(sprite2);	
		settings.addChild(new ChangeableText(0, 0, mFontMenu, "Settings", vbo));
		this.registerTouchArea(settings);
		Menu.addChild(settings);
		sprite2.setUserData("settings");		

		AlphaButton places= new AlphaButton(0,0, 4, btnPadding2, 0, 0, this, BUTTON_MENU_PLACES);
		MeasurableSprite sprite3= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.my_places), vbo);
		sprite3.setWidth(width);
		sprite3.setHeight(height);
		places.addChild(sprite3);
		places.setTouchArea(sprite3);	
		places.addChild(new ChangeableText(0, 0, mFontMenu, "Locations", vbo));
		this.registerTouchArea(places);
		Menu.addChild(places);
		sprite3.setUserData("my places");		

		AlphaButton share= new AlphaButton(0, 0, 4, btnPadding2, 0, 0, this, BUTTON_SHARE);
		MeasurableSprite sprite4= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.share), vbo);
		// The share icon is a 27x27 square, while the other menu icons are 32 wide and 29 high.
		sprite4.setWidth(toDIP(27.0f));
		sprite4.setHeight(toDIP(27.0f));
		share.addChild(sprite4);
		share.setTouchArea(sprite4);
		share.addChild(new ChangeableText(0, 0, mFontMenu, "Share", vbo));
		this.registerTouchArea(share);
		Menu.addChild(share);
		sprite4.setUserData("share");

		Menu.addToLayer(this);
		Menu.layoutChildren();		

		//_________________________________________________________________________________________________________________________
		//_______Current Location button
		Padding btnPadding3= new Padding(toDIP(5.0f));

		// Added straight to the HUD at (0, 0). updateLocation reads its width to place the
		// location label just to its right.
		geoButton= new AlphaButton(0,0, 4, btnPadding3, 0, 0, this, BUTTON_LOCATION);
		MeasurableSprite sprite6= new MeasurableSprite(0, 0, Utils.swapOrLoadTexture(c, mEngine, R.drawable.geo_locate), vbo);
		sprite6.setWidth(toDIP(33.0f));
		sprite6.setHeight(toDIP(33.0f));
		geoButton.addChild(sprite6);
		geoButton.setTouchArea(sprite6);	
		this.registerTouchArea(geoButton);
		geoButton.addToLayer(this);
		geoButton.layoutChildren();
		sprite6.setUserData("current loc");

		// The tiled region comes from the "empty" drawable with one column and one row.
		themeTouchable = TextureRegionFactory.createTiledFromResource(mEngine.getTextureManager(), c, R.drawable.empty, 0, 0, 1, 1);
		// setState is overridden with an empty body, so touching the region produces no visual
		// state change.
		this.btnThemeTouchableRegion = new SimpleButton(0, 0, BUTTON_THEME_TOUCHABLE_REGION, this, themeTouchable, vbo) {
			@Override
			public void setState(boolean hasFocus) {
				
			}
		};
		this.registerTouchArea(btnThemeTouchableRegion);
		this.btnThemeTouchableRegion.setBlendFunction(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Zero size, disabled and fully transparent: the region does nothing until
		// setTouchableThemeArea gives it a size and position.
		this.btnThemeTouchableRegion.setWidth(0);
		this.btnThemeTouchableRegion.setHeight(0);
		this.btnThemeTouchableRegion.addToScene(this);
		this.btnThemeTouchableRegion.setEnabled(false);
		this.btnThemeTouchableRegion.setAlpha(0f);
		
		//_________________________________________________________________________________________________________________________
		//Dots_____________________________________
		width= CAMERA_WIDTH/3.0f;
		// The dot row is one third of the camera width and is horizontally centred with
		// Utils.center. Its y is 85 percent of the camera height, for example 1088 on a
		// 1280-unit-high camera.
		mDots= new DotWidget(Utils.center(CAMERA_WIDTH, width), CAMERA_HEIGHT*0.85f, width, 0.0f, numPlaces, c, mEngine, this, density, screenSize);

		this.mSharedPrefs= PreferenceManager.getDefaultSharedPreferences(this.mContext);
	}

	/**
	 * Adds or removes dots from the end until the count equals numDots, then selects index. For
	 * example, with 5 dots and numDots = 3, the dots at positions 4 and then 3 are removed.
	 * Nothing happens before build has created mDots.
	 */
	public void updateDots(Context c, int numDots, int index) {
		if(mDots != null) {
			int num= mDots.getNumberOfDots();

			if(num > numDots) {
				for(int i=0; i<num-numDots; i++) {
					// The count is read again on each pass, so this always removes whatever is
					// currently the last dot.
					mDots.removeDot(mDots.getNumberOfDots()-1, mEngine);
				}
			} else if (num < numDots) {
				for(int i=0; i<numDots-num; i++) {
					mDots.addDot(c, mEngine);					
				}
			}

			setSelectedIndex(index);
		}
	}

	/**
	 * Has no null check, so it needs build to have run first.
	 */
	public void setSelectedIndex(int index) {
		mDots.setSelected(index);
	}

	/**
	 * Needs at least two forecast entries, and the second needs at least one Hourly entry;
	 * otherwise get throws. Stack.get(0) returns the first element pushed, not the top of the
	 * stack.
	 */
	private void setLocalTime(Stack<Weather> forecast) {
		Weather curWeather= forecast.get(0);
		Weather nextForecast= forecast.get(1);
		Hourly aHourly= forecast.get(1).getHourly().get(0);

		LocalTimeConverter.setDatesAndTimes(nextForecast.date, aHourly.time, aHourly.utcDate, aHourly.utcTime, curWeather.obsTime, curWeather.localObsTime);
	}

	/**
	 * Button 1 shows element 0; buttons 2 to 5 show elements 2 to 5, so element 1 is never shown
	 * on a button. Button n is visible only when the size is greater than n. For example, a size
	 * of 3 shows buttons 1 and 2 and hides 3 to 5.
	 */
	public void updateButtons(Context c, Stack<Weather> mForecast, String locationName) {	
		setLocalTime(mForecast);
		SharedPreferences config= PreferenceManager.getDefaultSharedPreferences(c);
		// Local time is used unless the preference is explicitly false.
		boolean useLT= config.getBoolean(c.getString(R.string.pref_use_local_time), true);
		Time locTime= LocalTimeConverter.getTime(useLT);
		// Resets the shared calendar to the converter's time, so the weekday labels below start
		// from that day rather than from the device clock.
		gregorianCalendar.set(locTime.year, locTime.month, locTime.monthDay, locTime.hour, locTime.minute);
		final SimpleDateFormat df= new SimpleDateFormat("E");
		mHour= gregorianCalendar.get(Calendar.HOUR_OF_DAY);


		btnDay1.onSelect();
		int size= mForecast.size();
		// With a single element, even button 1 is hidden; setLocalTime above would already have
		// thrown in that case.
		if(size>1) {
			btnDay1.setVisible(true);
			day1.setText(df.format(gregorianCalendar.getTime()));
			// Swaps the image into the sprite's existing texture region instead of creating a new
			// sprite.
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(0).getIcon(useLT), this.iconDay1.getTextureRegion());
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(0).getColorBar(useLT), colorBarDay1.getTextureRegion());
		} else
			btnDay1.setVisible(false);

		if(size>2) {
			// The calendar advances only inside each branch. Because the size thresholds are
			// nested, the visible buttons always get consecutive days.
			gregorianCalendar.add(Calendar.DATE, 1);
			btnDay2.setVisible(true);
			day2.setText(df.format(gregorianCalendar.getTime()));
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(2).getIcon(useLT), this.iconDay2.getTextureRegion());
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(2).getColorBar(useLT), colorBarDay2.getTextureRegion());
		} else
			btnDay2.setVisible(false);

		if(size>3) {
			gregorianCalendar.add(Calendar.DATE, 1);
			btnDay3.setVisible(true);
			day3.setText(df.format(gregorianCalendar.getTime()));
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(3).getIcon(useLT), this.iconDay3.getTextureRegion());
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(3).getColorBar(useLT), colorBarDay3.getTextureRegion());
		} else
			btnDay3.setVisible(false);

		if(size>4) {
			gregorianCalendar.add(Calendar.DATE, 1);
			btnDay4.setVisible(true);
			day4.setText(df.format(gregorianCalendar.getTime()));
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(4).getIcon(useLT), this.iconDay4.getTextureRegion());
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(4).getColorBar(useLT), colorBarDay4.getTextureRegion());
		} else
			btnDay4.setVisible(false);

		if(size>5) {
			gregorianCalendar.add(Calendar.DATE, 1);
			btnDay5.setVisible(true);
			day5.setText(df.format(gregorianCalendar.getTime()));
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(5).getIcon(useLT), this.iconDay5.getTextureRegion());
			Utils.swapOrLoadTexture(c, mEngine, mForecast.get(5).getColorBar(useLT), colorBarDay5.getTextureRegion());
		} else
			btnDay5.setVisible(false);

		currentLoc= locationName;
		updateLocation();
	}

	/**
	 * Names longer than the cutoff keep cutOffVal - 1 characters plus "...". For example, with a
	 * cutoff of 10, "San Francisco" becomes "San Franc...". A NullPointerException, such as from a
	 * null name, is caught and the label is cleared.
	 */
	private void updateLocation() {
		int cutOffVal= mContext.getResources().getInteger(R.integer.location_text_cutoff);
		try{
			//To Adjust Location Name
			String tempString= currentLoc;		
			if(currentLoc.length() > cutOffVal)
				tempString= currentLoc.substring(0, cutOffVal-1) + "...";

			lbLocation.setText(tempString);
			// x becomes the geolocate button's width minus 8, so the label sits just right of that
			// button at x = 0; y is left unchanged.
			lbLocation.move(geoButton.getWidth()-toDIP(8.0f), lbLocation.getY());
		}catch (NullPointerException e) {
			if(lbLocation!= null)
				lbLocation.setText("");
		}
	}

	/**
	 * Indices 0 and 1 show the current temperature, the hourly button and the current high/low;
	 * higher indices show only the High/Low box. For indices 0 and 1, current is replaced with
	 * element 1, so both high/low pairs below come from that element.
	 */
	public void updateLabel(Context c, int index, Weather current, Stack<Weather> mForcast)
	{		
		this.textDesc.setText(current.weatherDesc);
		lbDesc.layoutChildren();

		SharedPreferences config= PreferenceManager.getDefaultSharedPreferences(c);
		// Fahrenheit is used unless the Celsius preference is set.
		boolean useC= config.getBoolean(c.getString(R.string.pref_display_temp_c), false);

		switch(index) {
		case 0:		
		case 1:
			if(!useC)
				this.textCurrent.setText(current.currentF);
			else
				this.textCurrent.setText(current.currentC);
			
			current= mForcast.get(1);
			this.threeTempsBox.setVisible(true);
			this.btnHourly.setVisible(true);
			this.highLowBox.setVisible(false);
			this.textCurrentHigh.setText(useC?current.tempMaxC:current.tempMaxF);
			this.textCurrentLow.setText(useC?current.tempMinC:current.tempMinF);
			break;
		default:
			this.threeTempsBox.setVisible(false);
			this.btnHourly.setVisible(false);
			this.highLowBox.setVisible(true);
			break;
		}

		if(!useC) {
			this.textHigh.setText(current.tempMaxF);
			this.textLow.setText(current.tempMinF);
		} else {
			this.textHigh.setText(current.tempMaxC);
			this.textLow.setText(current.tempMinC);
		}		

		// Clears any fixed width so both containers resize to the new text lengths during the
		// layouts below.
		int parentWidth= 0;
		this.lbCurrent.setFixedWidth(false, parentWidth);
		this.lbDesc.setFixedWidth(false, parentWidth);

		this.lbCurrent.layoutChildren();
		this.lbCurrent.layoutChildren();
		this.lbDesc.layoutChildren();
	}

	/**
	 * Hides all five bars, then shows the one matching the button ID. Any other ID leaves all bars
	 * hidden.
	 */
	public void updateColorBars(int button) {
		Log.d("COLOR", "BAR SET: "+button);
		
		colorBarDay1.setVisible(false);
		colorBarDay2.setVisible(false);
		colorBarDay3.setVisible(false);
		colorBarDay4.setVisible(false);
		colorBarDay5.setVisible(false);
		
		
		switch(button) {
		case WeatherHUD.BUTTON_DAY1:
			colorBarDay1.setVisible(true);
			break;
		case WeatherHUD.BUTTON_DAY2:
			colorBarDay2.setVisible(true);
			break;
		case WeatherHUD.BUTTON_DAY3:
			colorBarDay3.setVisible(true);
			break;
		case WeatherHUD.BUTTON_DAY4:
			colorBarDay4.setVisible(true);
			break;
		case WeatherHUD.BUTTON_DAY5:
			colorBarDay5.setVisible(true);
			break;
		default:
			break;
		}
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	@Override
	public void setVisible(boolean visible) {
		// Besides the HUD's own visibility, this enables or disables the day buttons, shows or
		// hides the info items, and sets canBeToggled. Hiding here therefore also blocks
		// toggleVisibility.
		super.setVisible(visible);
		setButtonsEnabled(visible);
		setInfoVisible(visible);
		canBeToggled = visible;
	}

	/**
	 * hidden actually holds the new visibility: it is flipped from isVisible and then applied.
	 * Only the HUD's visibility and the day buttons change; setInfoVisible and canBeToggled are
	 * left as they were.
	 */
	public void toggleVisibility() {
		boolean hidden = this.isVisible();

		if(this.canBeToggled) {
			if(hidden)
				hidden= false;
			else
				hidden= true;

			super.setVisible(hidden);
			setButtonsEnabled(hidden);
		}
	}

	public boolean getButtonsEnabled() {
		return this.btnsEnabled;
	}
	
	/**
	 * touchRegion.x and y are fractions of the camera size, with x as the horizontal centre and y
	 * as the top edge. Width and height are multiplied by scale. For example, on a 720x1280 camera
	 * with x = 0.5, y = 0.2, w = 100, h = 50 and scale = 2, the region is 200x100 at (260, 256). A
	 * null region disables the button but keeps its last size and position.
	 */
	public void setTouchableThemeArea(ThemeTouchRegion touchRegion, float scale) {
		if(touchRegion != null) {
			float w= touchRegion.w*scale;
			float h= touchRegion.h*scale;
			float x= (float) (CAMERA_WIDTH*touchRegion.x-(w/2.0));
			float y= CAMERA_HEIGHT*touchRegion.y;
						
			btnThemeTouchableRegion.setPosition(x, y);
			btnThemeTouchableRegion.setWidth(w);
			btnThemeTouchableRegion.setHeight(h);
			btnThemeTouchableRegion.setEnabled(true);
		}
		else
			btnThemeTouchableRegion.setEnabled(false);
	}

	/**
	 * Enables or disables only the five day buttons, but the flag it stores also stops onClick
	 * from forwarding clicks from every other button.
	 */
	public void setButtonsEnabled(boolean enabled) {
		this.btnsEnabled = enabled;
		this.btnDay1.setEnabled(enabled);
		this.btnDay2.setEnabled(enabled);
		this.btnDay3.setEnabled(enabled);
		this.btnDay4.setEnabled(enabled);
		this.btnDay5.setEnabled(enabled);
	}

	/**
	 * Every layout size in this class passes through here so it scales with the density and screen
	 * size given at construction.
	 */
	public float toDIP(final float pPixelSize) {
		return Utils.toDIP(pPixelSize, this.density, this.screenSize);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	@Override
	public void onClick(int id) {
		// All of the HUD's buttons report here. Clicks are dropped while btnsEnabled is false.
		if(btnsEnabled)
			listener.onClick(id);
	}
}
