/*
 * Runs an animated live wallpaper. The service hands each request a WallpaperEngine, which scales
 * its bitmaps to the surface in onSurfaceChanged and then, while visible, redraws about every 20
 * ms through drawFrame and drawBackground. Each frame scrolls two cloud layers by elapsed time,
 * swings a star back and forth near ±25 degrees, and steps two two-frame Animation loops (blink
 * and mouth) whose frames hold for random spans. Settings come from a private preferences file
 * that onSharedPreferenceChanged rereads in full, while the premium flag comes from the default
 * preferences. A double tap opens the active wallpaper's settings activity, and two helpers post
 * deviceID to a remote endpoint on a background PostThread.
 */
package com.brineria.wallpaper.moonbun.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class WallpaperMoonBun extends WallpaperService {
	/**
	 * Bound to the looper of the thread that constructs the service; every engine posts and
	 * cancels its drawRunnable through this single handler.
	 */
	private final Handler mHandler = new Handler();
    private String license = "This wallpaper is unlicensed.";
    private String license2 = "If this is an error, ";
    private String license3 = "please email: ";
    private String license4 = "";
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    boolean doubleTap = true;
    /**
     * Milliseconds since the last ACTION_UP, advanced only by drawBackground as frames are drawn.
     * On the first frame lastTime is still 0, so the whole elapsedRealtime is added, which keeps
     * an early single tap from counting as a double tap.
     */
    long timeSinceLastTap = 0L;
    /**
     * Sent as the imei form field by postAddBlackListData and postRemoveBlackListData.
     */
    String deviceID = "";
    private boolean isLicensed = true;
    /**
     * Read from the lwpPremium key of the default preferences, not from the engine's private
     * settings file; refreshed in onCreate and whenever the engine's settings file changes.
     */
    boolean isPremium = false;
    PackageManager getInstallerPackageName;
    
    private final Runnable licenseRunnable = new Runnable() {
        public void run() {
          doCheck();
        }
    };
    /**
     * Set in onCreate, which runs before onCreateEngine, so the engine's density-based field
     * initialisers see the real value.
     */
    private float density;

	public Handler getHandler() {
		return mHandler;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Only the display density is kept, for pixel offsets such as offsetYLandscape: 12 ×
		// density gives 24 px at density 2.0.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		density = outMetrics.density;
		
		// The premium flag lives in the app's default preferences, separate from the
		// moonbunwallpapersettings file the engine listens to.
		SharedPreferences checkPro = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		isPremium = checkPro.getBoolean("lwpPremium", false);
		
		if (outMetrics.widthPixels > 720) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Each call makes a separate engine with its own bitmaps, animations and preference
		// listener; all of them post through the service's mHandler.
		return new WallpaperEngine();
	}

	/**
	 * onSurfaceChanged must run before drawBackground, which dereferences the bitmaps and
	 * animations built there. drawFrame catches any exception from drawing, so a frame requested
	 * before the surface is sized is skipped but still reschedules.
	 */
	public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * mOffset holds half of the launcher's xPixels scroll; mCenterX and mCenterY are the
		 * surface centre used to place the background, moon, bun and star.
		 */
		private float mOffset, mCenterX, mCenterY;
		private final Paint mPaint = new Paint();
		private float mTouchX = -1, mTouchY = -1;
		/**
		 * Scaled copies made in onSurfaceChanged. bun and mouth are not separate images: each
		 * frame they point at whichever bitmap the animations return (blank, eyesClosed or
		 * mouthOpen).
		 */
		Bitmap background;
		Bitmap upperClouds;
		Bitmap lowerClouds;
		Bitmap bun;
		Bitmap eyesClosed;
		Bitmap moon;
		Bitmap star;
		Bitmap mouth;
		Bitmap blank;
		Bitmap mouthOpen;
		/**
		 * Shared by both Animation loops to draw random frame hold times.
		 */
		Random random = new Random();
		int signalPercentage = -1;
		private long mStartTime ;
		int percentage = -1;
		int reading = -1;
		boolean isLandscape = false;
		float textWidth = 0.0f;
		float textHeight = 0.0f;
		Typeface typeFace;
		private boolean mVisible;
		Calendar cal;
		boolean isDay = true;
		/**
		 * Each cloud layer is drawn twice, at two offsets one bitmap width apart, so one copy
		 * fills the gap as the other scrolls away; drawBackground leapfrogs whichever copy has
		 * moved a full width.
		 */
		float cloudOffset = 0f;
		float cloudNextOffset = 0f;
		float cloudLowerOffset = 0f;
		float cloudNextLowerOffset = 0f;
		/**
		 * Milliseconds per pixel of cloud scroll: 80 gives 12.5 px per second.
		 */
		int cloudSpeed = 80;
    	/**
    	 * Extra pixel shift added to every layer; onSurfaceChanged picks the portrait or landscape
    	 * pair. 0 × density keeps the portrait and preview X shifts at 0.
    	 */
    	int offsetXPortrait = (int)(0.0f*density);
    	int offsetXLandscape = 0;
    	int offsetXPreview = (int)(0.0f*density);
    	int offsetX = offsetXPreview;
    	int offsetYPortrait = 0;
    	int offsetYLandscape = (int)(12.0f*density);
    	int offsetY = offsetYPortrait;
    	/**
    	 * Star angle in degrees, stepped each frame in drawBackground.
    	 */
    	float currentRotation = 0.0f;
		SharedPreferences preferences;
		long lastTime = 0l;
		Resources res;
    	/**
    	 * Direction of the star swing, flipped only when the ±25 degree clamp trips.
    	 */
    	boolean rotateForward = true;
    	/**
    	 * Last portrait mOffset, restored when the surface returns to portrait.
    	 */
    	float resetOffsetPortrait = 0.0f;
		boolean showBackgroundClouds = true;
		boolean showForegroundClouds = true;
		/**
		 * Milliseconds per degree of star swing, so lower is faster; the starSpeed preference sets
		 * 25, 17 or 10.
		 */
		int starSwingSpeed = 50;
		/**
		 * Two-frame loops rebuilt on every onSurfaceChanged: frame 0 shows blank, frame 1 the
		 * eyes-closed or open-mouth image.
		 */
		Animation bunAnim = new Animation();
		Animation mouthAnim = new Animation();
		/**
		 * Frame count over a one-second window, used by drawBackground to compute framesPerSecond
		 * and adjust frameDelay.
		 */
		int frames = 0;
		int timeSinceLastFrame = 0;
		int framesPerSecond = 0;
		int frameDelay = 20;
		int screen_width = 0;
		int screen_height = 0;

		/**
		 * Sets up the paint, records mStartTime as the zero point for cloud scrolling and
		 * registers for changes to the private settings file. The direct call with a null key
		 * loads every setting once, because the listener only fires on later changes.
		 */
		WallpaperEngine() {
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);

			res = getResources();
			
			mStartTime = SystemClock.elapsedRealtime();
			
			mPaint.setFakeBoldText(false);
			mPaint.setStrokeWidth(0.0f);
			mPaint.setTextSize(16.0f);
			
			preferences = WallpaperMoonBun.this.getSharedPreferences("moonbunwallpapersettings", Context.MODE_PRIVATE);
			preferences.registerOnSharedPreferenceChangeListener(this);
			
			onSharedPreferenceChanged(preferences, null);
		}

		/**
		 * Rasterises a Drawable at its intrinsic size onto a new bitmap of the given config. An
		 * intrinsic width or height of -1, as a plain color drawable reports, makes createBitmap
		 * throw IllegalArgumentException.
		 */
		public Bitmap loadBitmap(Drawable drawable, Bitmap.Config bitmapConfig)
		{
			int width = drawable.getIntrinsicWidth( );

			int height = drawable.getIntrinsicHeight( );

			Bitmap bitmap = Bitmap.createBitmap( width, height, bitmapConfig);

			Canvas canvas = new Canvas( bitmap );

			drawable.setBounds( 0, 0, width, height );

			drawable.draw( canvas );

			return bitmap;
		}
	    
	    /**
	     * The bounds-only decode into o returns no bitmap. The second decode, with inSampleSize 1,
	     * loads the image at full resolution, so callers scale it afterwards; inPurgeable is
	     * honoured only on older Android releases.
	     */
	    private Bitmap decodeBitmap(int resId) {
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, resId, o);

		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    o2.inSampleSize = 1;
		    o2.inPurgeable = true;
		    return BitmapFactory.decodeResource(res, resId, o2);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}

		/**
		 * Recycles each bitmap that exists. Since bun and mouth alias frame bitmaps, nothing may
		 * draw after this, which is why onDestroy cancels drawRunnable first.
		 */
		private void cleanResources(){
			if (background != null){
				background.recycle();
			}
			if (bun != null){
				bun.recycle();
			}
			if (lowerClouds != null){
				lowerClouds.recycle();
			}
			if (upperClouds != null){
				upperClouds.recycle();
			}
			if (moon != null){
				moon.recycle();
			}
			if (star != null){
				star.recycle();
			}
			if (mouth != null){
				mouth.recycle();
			}
			if (blank != null){
				blank.recycle();
			}
			if (mouthOpen != null){
				mouthOpen.recycle();
			}
			if (eyesClosed != null){
				eyesClosed.recycle();
			}
	        System.gc();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			preferences.unregisterOnSharedPreferenceChangeListener(this);
			// Cancels the queued redraw before the bitmaps are recycled, so no pending frame runs
			// against them.
			mHandler.removeCallbacks(drawRunnable);
			cleanResources();
	        System.gc();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Becoming visible draws at once, and drawFrame keeps rescheduling itself while
			// mVisible stays true; hiding cancels the queued frame.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(drawRunnable);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Landscape scales images by width and portrait by height, so every image is a fixed
			// fraction of the longer side; all bitmaps are rebuilt at each size change.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			screen_width = width;
			screen_height = height;
			// Equal width and height counts as portrait.
			if (width > height){isLandscape = true;}else{isLandscape = false;}
			if (isLandscape) {
				offsetX = offsetXLandscape;
				offsetY = offsetYLandscape;
			} else {
				offsetX = offsetXPortrait;
				offsetY = offsetYPortrait;
				// Restores the last portrait launcher scroll.
				mOffset = resetOffsetPortrait;
				
			}
			
	        System.gc();
			eyesClosed = decodeBitmap(R.drawable.bun_eyesclosed);
	        System.gc();
			// At 1080×1920 portrait this gives (int)(1920 × .6101) = 1171 by (int)(1920 × .6453) =
			// 1238 px.
			eyesClosed = Bitmap.createScaledBitmap(eyesClosed, 
					isLandscape ? (int)(screen_width * .6101f) : (int)(screen_height * .6101f), 
					isLandscape ? (int)(screen_width * .6453f) : (int)(screen_height * .6453f), true);
	        System.gc();
			mouthOpen = decodeBitmap(R.drawable.bun_mouthopen);
	        System.gc();
			mouthOpen = Bitmap.createScaledBitmap(mouthOpen, 
					isLandscape ? (int)(screen_width * .05f) : (int)(screen_height * .05f), 
					isLandscape ? (int)(screen_width * .1656f) : (int)(screen_height * .1656f), true);
	        System.gc();
			// Decoded without scaling, so it keeps its resource size after BitmapFactory's density
			// scaling.
			blank = BitmapFactory.decodeResource(res, R.drawable.blank);
	        System.gc();
			
			// blinkingClosed shows blank for 2–5 s; blinkingOpen keeps the AnimationFrame default
			// of 100 ms, so the eyes-closed image only flashes.
			AnimationFrame blinkingClosed = new AnimationFrame();
			blinkingClosed.setBitmap(blank);
			blinkingClosed.setRandomizeTimeToNextFrame(true);
			blinkingClosed.setBoundsForTimeToNextFrame(2000,5000);
			
			AnimationFrame blinkingOpen = new AnimationFrame();
	        System.gc();
			blinkingOpen.setBitmap(eyesClosed);
			
			// Clearing keeps repeated surface changes from appending frames. currentFrame isn't
			// reset, which is fine only because each loop is rebuilt with two frames again.
			bunAnim.animation.clear();
			bunAnim.addFrame(blinkingClosed);
			bunAnim.addFrame(blinkingOpen);
			
			// Mouth loop: blank for 4–8 s, open mouth for 5–10 s.
			AnimationFrame mouthClosed = new AnimationFrame();
			mouthClosed.setBitmap(blank);
			mouthClosed.setRandomizeTimeToNextFrame(true);
			mouthClosed.setBoundsForTimeToNextFrame(4000,8000);
			
			AnimationFrame mouthOpenFrame = new AnimationFrame();
			mouthOpenFrame.setBitmap(mouthOpen);
			mouthOpenFrame.setRandomizeTimeToNextFrame(true);
			mouthOpenFrame.setBoundsForTimeToNextFrame(5000,10000);
			
			mouthAnim.animation.clear();
			mouthAnim.addFrame(mouthClosed);
			mouthAnim.addFrame(mouthOpenFrame);
			
	        System.gc();
			// Rendered from a Drawable in RGB_565, then scaled to a square whose side is the
			// longer surface side. At 1080×1920 it becomes 1920×1920, overhanging the narrow side,
			// and drawBackground centres it.
			background = loadBitmap(res.getDrawable(R.drawable.background), Bitmap.Config.RGB_565);
	        System.gc();
			background = Bitmap.createScaledBitmap(background, 
					isLandscape ? screen_width : screen_height,
					isLandscape ? screen_width : screen_height, true);
	        System.gc();
			upperClouds = decodeBitmap(R.drawable.clouds_upper);
	        System.gc();
	        // 1.31 × the longer side wide: 2515 px at 1920.
	        upperClouds = Bitmap.createScaledBitmap(upperClouds, 
	        		isLandscape ? (int)(screen_width * 1.3100f) : (int)(screen_height * 1.3100f),
	        		isLandscape ? (int)(screen_width * .6828f) : (int)(screen_height * .6828f), true);
	        System.gc();
	        lowerClouds = decodeBitmap(R.drawable.clouds_lower);
	        System.gc();
	        lowerClouds = Bitmap.createScaledBitmap(lowerClouds, 
	        		isLandscape ? (int)(screen_width * .9515f) : (int)(screen_height * .9515f),
	        		isLandscape ? (int)(screen_width * .3671f) : (int)(screen_height * .3671f), true);
	        System.gc();
	        moon = decodeBitmap(R.drawable.moon);
	        System.gc();
	        moon = Bitmap.createScaledBitmap(moon, 
	        		isLandscape ? (int)(screen_width * .8000f) : (int)(screen_height * .8000f),
	        		isLandscape ? (int)(screen_width * .7789f) : (int)(screen_height * .7789f), true);
	        System.gc();
	        star = decodeBitmap(R.drawable.star);
	        System.gc();
	        // At 1920 this gives (int)(185.99) = 185 by 984 px.
	        star = Bitmap.createScaledBitmap(star, 
	        		isLandscape ? (int)(screen_width * .09687f) : (int)(screen_height * .09687f),
	        		isLandscape ? (int)(screen_width * .5125f) : (int)(screen_height * .5125f), true);
	        System.gc();
        	
        	// The upper layer scrolls left, so its spare copy starts one width to the right; the
        	// lower layer scrolls right, so its spare copy starts one width to the left.
        	cloudNextOffset = upperClouds.getWidth();
        	cloudNextLowerOffset = -lowerClouds.getWidth();
        	
            try {
    			// Draws at once with the new bitmaps instead of waiting for the queued frame.
    			drawFrame();
            } catch (Exception e){
            	
           }
		}

		@Override
		public void onSurfaceCreated(final SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible stops drawFrame from reposting once the surface is gone.
			mVisible = false;
			mHandler.removeCallbacks(drawRunnable);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep,	float yStep, int xPixels, int yPixels) {
			// Half the launcher's pixel scroll: xPixels -540 gives -270. Saved in portrait so a
			// rotation back can restore it.
			mOffset = xPixels * 0.5f;
			if (!isLandscape){resetOffsetPortrait = mOffset;}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// A second tap within 300 ms opens the wallpaper's settings activity
			if (doubleTap && event.getAction() == MotionEvent.ACTION_UP){
				// The gap is counted only in drawn frame time since the previous release. Nothing
				// opens if the current wallpaper info or its settings activity is null.
				if (timeSinceLastTap < 300l){
					WallpaperManager wpm = (WallpaperManager) getSystemService(WALLPAPER_SERVICE);
					WallpaperInfo info = wpm.getWallpaperInfo();
					String showActivityName;
					if (info != null){
						showActivityName = info.getSettingsActivity();
						if (showActivityName != null){
							String showPackageName = info.getPackageName();
							Intent showIntent = new Intent();
							ComponentName compName = new ComponentName(showPackageName, showActivityName);
							showIntent.setComponent(compName);                    
							// Needed because the activity is started from a service context, not
							// an activity.
							showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(showIntent);
						}
					}
				}
				// Reset on every release, whether or not settings opened, so a third quick tap
				// opens them again.
				timeSinceLastTap = 0l;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				mTouchX = -1;
				mTouchY = -1;
			} else {
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			super.onTouchEvent(event);
		}

		/**
		 * One instance per engine, so removeCallbacks cancels only this engine's pending frame.
		 */
		private final Runnable drawRunnable = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		
		/**
		 * finally always unlocks a canvas that was locked, even if drawing threw. Removing before
		 * posting keeps at most one frame queued, and the next one is posted 20 ms out only while
		 * visible.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c);
				}
			} catch (Exception e){
			} finally {
				if (c != null){
					holder.unlockCanvasAndPost(c);
				}
			}

			try {
				mHandler.removeCallbacks(drawRunnable);
				if (mVisible) {
					mHandler.postDelayed(drawRunnable, 20);
				}
			} catch (Exception e){
			}
		}

		/**
		 * Advances all time-based state, then paints back to front: background, upper clouds,
		 * moon, bun frame, mouth frame, star, lower clouds.
		 */
		void drawBackground(Canvas c){
			// Landscape ignores launcher scrolling.
			if (isLandscape) {mOffset = 0;}
			long now = SystemClock.elapsedRealtime();
			// Long division happens before the float conversion, so the clouds move in whole
			// pixels. After 8000 ms at cloudSpeed 80, upperCloudScroll is 100 and
			// lowerCloudScroll is 85.
			float upperCloudScroll = (now - mStartTime) / cloudSpeed;
			float lowerCloudScroll = ((now - mStartTime) / cloudSpeed) - 15;
			
			timeSinceLastTap = timeSinceLastTap + (now - lastTime);
			
			long timeDiff = now - lastTime;
			// The first frame and any pause longer than 2 s, such as after being hidden, count as
			// 0 ms, so the one-second frame window does not jump.
			if (lastTime == 0) {timeDiff = 0;}
			if (timeDiff > 2000){timeDiff = 0;}
			// Degrees to step this frame, so such a gap doesn't swing the star either. With
			// starSwingSpeed 25, a 50 ms gap gives a 2-degree step and a 20 ms gap 0.8 degrees.
			float swingStep = timeDiff / (float) starSwingSpeed;
			
			// Once a second of frame time has built up, more than 35 frames adds 2 ms to
			// frameDelay and 15 or fewer subtracts 2, within 1..50. For example, 40 frames takes
			// 20 to 22.
			timeSinceLastFrame = timeSinceLastFrame + (int)timeDiff;
			
			if (timeSinceLastFrame >= 1000){
				framesPerSecond = frames;
				if (framesPerSecond > 35){frameDelay = frameDelay + 2;}
				if (framesPerSecond <= 15){frameDelay = frameDelay - 2;}
				if (frameDelay > 50){frameDelay = 50;}
				if (frameDelay < 1) {frameDelay = 1;}
				timeSinceLastFrame = 0;
				frames = 0;
			}
			
			// Two damping stages halve the step past ±15° and quarter it past ±20°, so the star
			// slows near its turn. A 2° step becomes 1° at 17° and 0.5° at 22°.
			if (currentRotation > 15.0f || currentRotation < -15.0f) {swingStep = (float) (swingStep * .5);}
			if (currentRotation > 20.0f || currentRotation < -20.0f) {swingStep = (float) (swingStep * .5);}
			
			// The clamp comes before the step, so the angle can overshoot 25 by one step before it
			// is pulled back and reversed on the next frame.
			if (currentRotation > 25.0f ){
				currentRotation = 25.0f;
				rotateForward = false;
			} else {
				if (currentRotation < -25.0f){
					currentRotation = -25.0f;
					rotateForward = true;
				}
			}
			
			if (rotateForward){
				currentRotation = currentRotation + swingStep;
			} else {
				currentRotation = currentRotation - swingStep;
			}
			
			// A copy's right edge is width - scroll + its offset; once that is negative, the copy
			// jumps to one width beyond the other. With width 2515, the first copy leaves when the
			// scroll passes 2515 and moves to offset 5030.
			if (upperClouds.getWidth() - upperCloudScroll + cloudOffset < 0){
				cloudOffset = upperClouds.getWidth() + cloudNextOffset;
			}
			
			// Math.abs makes the negative lower offsets into distances, so the test holds once a
			// copy's left edge has moved more than one width right of its start. With width 1826,
			// the copy at 0 then jumps to -3652, one width left of the copy at -1826.
			if (lowerClouds.getWidth() - lowerCloudScroll + Math.abs(cloudLowerOffset) < 0){
				cloudLowerOffset = cloudNextLowerOffset - lowerClouds.getWidth();
			}
			
			// Same test for the spare lower copy, which jumps one width left of the first.
			if (lowerClouds.getWidth() - lowerCloudScroll + Math.abs(cloudNextLowerOffset) < 0){
				cloudNextLowerOffset = cloudLowerOffset - lowerClouds.getWidth();
			}
			
			// Same test for the spare upper copy, which jumps one width right of the first.
			if (upperClouds.getWidth() + cloudNextOffset - upperCloudScroll < 0){
				cloudNextOffset = upperClouds.getWidth() + cloudOffset;
			}
			
			// At 1080×1920 portrait the 1920 px square is drawn at x = 540 - 960 = -420, y = 960 -
			// 960 = 0.
			c.drawBitmap(background, offsetX + mCenterX - background.getWidth()/2, offsetY + mCenterY - background.getHeight()/2, mPaint);
			// Advances both loops by wall time; bun and mouth then point at a frame's bitmap, not
			// a copy.
			bun = bunAnim.getNextFrame(now).getBitmap();
			mouth = mouthAnim.getNextFrame(now).getBitmap();
			
			if (showBackgroundClouds){
				// Upper clouds rest their bottom on the background's bottom edge plus offsetY:
				// 1920 - 1310 = 610 px at 1920.
				c.drawBitmap(upperClouds, -upperCloudScroll + offsetX + cloudOffset, background.getHeight() - upperClouds.getHeight() + offsetY, mPaint);
				c.drawBitmap(upperClouds, -upperCloudScroll + offsetX + cloudNextOffset, background.getHeight() - upperClouds.getHeight() + offsetY, mPaint);
			}
			// Moon, bun and mouth are placed from the background's top-left corner.
			c.drawBitmap(moon, offsetX + mCenterX - background.getWidth()/2, offsetY + mCenterY - background.getHeight()/2, mPaint);
			
			c.drawBitmap(bun, offsetX + mCenterX - background.getWidth()/2, offsetY + mCenterY - background.getHeight()/2, mPaint);
			// The mouth is right- and bottom-aligned in the eyesClosed box, using whichever mouth
			// bitmap is current. The open mouth at 1920 is 96×317, giving shifts of 1171 - 96 =
			// 1075 and 1238 - 317 = 921.
			c.drawBitmap(mouth, offsetX + mCenterX - background.getWidth()/2 + (eyesClosed.getWidth() - mouth.getWidth()),  offsetY + mCenterY - background.getHeight()/2 + (eyesClosed.getHeight() - mouth.getHeight()), mPaint);
			// The star is drawn centred on the shifted canvas centre, and that same point is the
			// rotation pivot, so it rocks about its own centre. At 1920 that is about 203 px right
			// of and 600 px above the surface centre; restore keeps the transform off the lower
			// clouds.
			c.save();
			c.translate(star.getWidth() * 1.1f, -star.getHeight() * 0.61f);
			c.rotate(currentRotation, c.getWidth() / 2, c.getHeight() / 2);
			c.drawBitmap(star, mCenterX - star.getWidth()/2, mCenterY - star.getHeight()/2, mPaint);
			c.restore();
			if (showForegroundClouds){
				// Lower clouds move right by adding the scroll, and they are drawn last so they
				// cover the star.
				c.drawBitmap(lowerClouds, offsetX + lowerCloudScroll + cloudLowerOffset, background.getHeight() - lowerClouds.getHeight() + offsetY, mPaint);
				c.drawBitmap(lowerClouds, offsetX + lowerCloudScroll + cloudNextLowerOffset, background.getHeight() - lowerClouds.getHeight() + offsetY, mPaint);
			}
			// Feeds the next frame's timeDiff and timeSinceLastTap.
			lastTime = now;
			frames = frames + 1;
		}
		
		void drawTouchPoint(Canvas c) {
			if (mTouchX >= 0) {
			}
		}

		/**
		 * Rereads every setting whatever the key, so the constructor's null-key call and each
		 * change apply the full state. starSpeed maps the first three star_speed entries to 25, 17
		 * or 10; any other string leaves starSwingSpeed unchanged, at 50 before the first match.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (sharedPreferences.contains("showNotifications")) {
				boolean showNotifications = sharedPreferences.getBoolean("showNotifications", true);
			}
			showBackgroundClouds = sharedPreferences.getBoolean("showBackgroundClouds", true);
			showForegroundClouds = sharedPreferences.getBoolean("showForegroundClouds", true);
			
			doubleTap = sharedPreferences.getBoolean("prefTap", true);
			
			String starSpeedString = sharedPreferences.getString("starSpeed", res.getStringArray(R.array.star_speed)[0]);
			if (starSpeedString.equals(res.getStringArray(R.array.star_speed)[0])){starSwingSpeed = 25;}
			else if (starSpeedString.equals(res.getStringArray(R.array.star_speed)[1])){starSwingSpeed = 17;}
			else if (starSpeedString.equals(res.getStringArray(R.array.star_speed)[2])){starSwingSpeed = 10;}
			
	        SharedPreferences checkPro = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            isPremium = checkPro.getBoolean("lwpPremium", false);
		}
		
	    /**
	     * An ordered list of frames with a cursor that getNextFrame advances once the shown
	     * frame's hold time passes. The chaining and reverse fields only change what happens at
	     * the last frame; the two loops here set none of them, so they wrap to frame 0.
	     */
	    public class Animation {
	    	int currentFrame = 0;
	    	Animation nextAnimation;
	    	boolean hasNextAnimation = false;
	    	boolean animationComplete = false;
	    	Animation previousAnimation;
	    	boolean hasPreviousAnimation = false;
	    	boolean reverseWhenCompleted = false;
	    	boolean autoReverse = false;
	        ArrayList<AnimationFrame> animation = new ArrayList<AnimationFrame>();

	        /**
	         * Overwrites the hold time only of frames already added.
	         */
	        public void setDefaultTimeToNextFrame(int timeToNextFrame){
	        	for (AnimationFrame af : animation){
	        		af.setTimeToNextFrame(timeToNextFrame);
	        	}
	        }
	        
	        public boolean getIsAnimationComplete(){
	        	return animationComplete;
	        }
	        
	        public void setIsAnimationComplete(boolean complete){
	        	animationComplete = complete;
	        }
	        
	        public boolean getHasNextAnimation(){
	        	return hasNextAnimation;
	        }
	        
	        public void setHasNextAnimation(boolean hasNext){
	        	hasNextAnimation = hasNext;
	        }
	        
	        public boolean getHasPreviousAnimation(){
	        	return hasPreviousAnimation;
	        }
	        
	        public void setHasPreviousAnimation(boolean hasPrevious){
	        	hasPreviousAnimation = hasPrevious;
	        }
	        
	        public boolean getReverseWhenCompleted(){
	        	return reverseWhenCompleted;
	        }
	        
	        public void setReverseWhenCompleted(boolean reverse){
	        	reverseWhenCompleted = reverse;
	        }
	        
	        public boolean getAutoReverse(){
	        	return autoReverse;
	        }
	        
	        public void setAutoReverse(boolean reverse){
	        	autoReverse = reverse;
	        }
	        
	        public Animation getNextAnimation(){
	        	return nextAnimation;
	        }
	        
	        public Animation getPreviousAnimation(){
	        	return previousAnimation;
	        }
	        
	        /**
	         * Once a target is set, the animation stops at its end, marked complete, instead of
	         * looping, unless autoReverse is on.
	         */
	        public void atCompletionGoTo(Animation a){
	        	nextAnimation = a;
	        	hasNextAnimation = true;
	        }
	        
	        public void atReverseGoTo(Animation a){
	        	previousAnimation = a;
	        	hasPreviousAnimation = true;
	        }
	        
	        /**
	         * The frame number comes from indexOf, the first position holding this object, so
	         * adding one frame twice gives both entries the first index.
	         */
	        public void addFrame(AnimationFrame f){
	        	animation.add(f);
	        	f.setFrameNumber(animation.indexOf(f));
	        }
	    	
	        /**
	         * Rebuilds the list back to front, renumbers it and restarts at frame 0: [A,B,C]
	         * becomes [C,B,A] with C numbered 0.
	         */
	        public void reverse(){
	        	ArrayList<AnimationFrame> newAnimation = new ArrayList<AnimationFrame>();
	        	for (int x = animation.size() - 1; x >= 0; x--){
	        		AnimationFrame f = animation.get(x);
	        		newAnimation.add(f);
	        		f.setFrameNumber(newAnimation.indexOf(f));
	        	}
	        	animation = newAnimation;
	        	currentFrame = 0;
	        }
	        
	        /**
	         * Swaps the next and previous targets; both has-flags become true even if a swapped
	         * target is null.
	         */
	        public void reverseDestinations(){
	        	Animation currentNextAnimation = this.getNextAnimation();
	        	Animation currentPreviousAnimation = this.getPreviousAnimation();
	        	
	        	this.atCompletionGoTo(currentPreviousAnimation);
	        	this.atReverseGoTo(currentNextAnimation);
	        }
	        
	        /**
	         * At the last frame it first reverses the list when autoReverse or
	         * reverseWhenCompleted is set. It then marks the animation complete if a next
	         * animation exists and autoReverse is off; otherwise it wraps to 0. With autoReverse,
	         * [A,B] at B becomes [B,A] and resumes at B, so B shows twice in a row.
	         */
	        public void updateCurrentFrame(){
	        	if (currentFrame < animation.size() - 1){
	        		currentFrame++;
	        	} else {
	        		if (this.autoReverse || this.reverseWhenCompleted){this.reverse();}
	        		if (!this.autoReverse && this.getHasNextAnimation()){
	        			this.setIsAnimationComplete(true);
	        		} else {
	        			currentFrame = 0;
	        		}
	        	}
	        }
	        
	    	/**
	    	 * Frames start with lastTime 0, so the first call advances at once. A randomized hold
	    	 * is redrawn when its frame expires and applies the next time that frame comes round.
	    	 * nextInt(high - low) + low spans low..high-1, such as 2000..4999, and high ≤ low
	    	 * makes nextInt throw.
	    	 */
	    	public AnimationFrame getNextFrame(long currentTime){
	    		AnimationFrame currentAnimationFrame = animation.get(currentFrame);
	    		
	    	    long elapsedTime = currentTime - currentAnimationFrame.lastTime;
	    		if (elapsedTime >= currentAnimationFrame.timeToNextFrame){
	    			if (currentAnimationFrame.randomizeTimeToNextFrame){
	    				currentAnimationFrame.setTimeToNextFrame(random.nextInt(currentAnimationFrame.timeToNextFrameHighBounds - currentAnimationFrame.timeToNextFrameLowBounds) + currentAnimationFrame.timeToNextFrameLowBounds);
	    			}
		    		updateCurrentFrame();
		    		currentAnimationFrame = animation.get(currentFrame);
		    		currentAnimationFrame.lastTime = currentTime;
	    		}
	    		return currentAnimationFrame;
	    	}
	    	
	    	/**
	    	 * Every frame must hold a bitmap here, because each one is recycled through
	    	 * getBitmap(). currentFrame is not reset, so frames must be re-added before
	    	 * getNextFrame is called again.
	    	 */
	    	public void reset(){
	    		for (AnimationFrame f : animation){
	    			f.getBitmap().recycle();
	    			f.setBitmap(null);
	    		}
	    		animation.clear();
	    	}
	    }	
	    
	    /**
	     * One image with its hold time in ms and the time it was last shown; a randomized frame
	     * redraws its hold time from [low, high) each time it expires.
	     */
	    public class AnimationFrame {
	    	int frame = 0;
	    	int resourceID = 0;
	    	int timeToNextFrame = 100;
	    	long lastTime = 0l;
	    	Bitmap bitmap;
	    	boolean randomizeTimeToNextFrame = false;
	    	int timeToNextFrameLowBounds = 50;
	    	int timeToNextFrameHighBounds = 150;

	        public int getFrameNumber(){
	        	return frame;
	        }
	        
	        public void setFrameNumber(int f){
	        	frame = f;
	        }
	    	
	        public int getResourceID(){
	        	return resourceID;
	        }
	        
	        public void setResourceID(int id){
	        	resourceID = id;
	        }
	        
	        public int getTimeToNextFrame(){
	        	return timeToNextFrame;
	        }
	        
	        public void setTimeToNextFrame(int time){
	        	timeToNextFrame = time;
	        }
	        
	        public long getLastTime(){
	        	return lastTime;
	        }
	        
	        public void setLastTime(long time){
	        	lastTime = time;
	        }
	        
	        public Bitmap getBitmap(){
	        	return bitmap;
	        }
	        
	        public void setBitmap(Bitmap b){
	        	bitmap = b;
	        }
	        
	        public boolean getRandomizeTimeToNextFrame(){
	        	return randomizeTimeToNextFrame;
	        }
	        
	        public void setRandomizeTimeToNextFrame(boolean randomize){
	        	randomizeTimeToNextFrame = randomize;
	        }
	        
	        public void setBoundsForTimeToNextFrame(int low, int high){
	        	timeToNextFrameLowBounds = low;
	        	timeToNextFrameHighBounds = high;
	        }
	    }
	    
	    public void postAddBlackListData(){
		    // Builds a form-encoded POST with action add_imei_black and deviceID as imei, then
		    // sends it on a new PostThread to keep the network call off the calling thread. An
		    // encoding error while building the entity drops the request silently.
		    HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");
		    
		    try {
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("model", "app"));
		        nameValuePairs.add(new BasicNameValuePair("action", "add_imei_black"));
		        nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_API_KEY"));
		        nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
		        nameValuePairs.add(new BasicNameValuePair("imei", deviceID));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        PostThread pt = new PostThread();
		        pt.post = httppost;
		        pt.start();

		    } catch (IOException e) {
		    }
	    }
	    
	    public void postRemoveBlackListData(){
		    // The same request as postAddBlackListData, except that the action is
		    // remove_imei_black.
		    HttpPost httppost = new HttpPost("http://api.airpush.com/api.php");
		    
		    try {
		        // Add your data
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("model", "app"));
		        nameValuePairs.add(new BasicNameValuePair("action", "remove_imei_black"));
		        nameValuePairs.add(new BasicNameValuePair("APIKEY", "YOUR_API_KEY"));
		        nameValuePairs.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
		        nameValuePairs.add(new BasicNameValuePair("imei", deviceID));

		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		        PostThread pt = new PostThread();
		        pt.post = httppost;
		        pt.start();

		    } catch (IOException e) {
		    }
	    }
	    
	    /**
	     * Sends post once with its own DefaultHttpClient and reads the response body to a string,
	     * which consumes the entity; the body is discarded and errors are swallowed. post must be
	     * set before start().
	     */
	    public class PostThread extends Thread {
	    	public HttpPost post;
	    	HttpClient httpclient = new DefaultHttpClient();
	    	public void run(){
			    try {
			        // Execute HTTP Post Request
			    	HttpResponse response = httpclient.execute(post);
			    	EntityUtils.toString(response.getEntity());
			    } catch (ClientProtocolException e) {
			    } catch (IOException e) {
			    }
	    	}
	    }
	}
	
    private void doCheck() {
    }
}
