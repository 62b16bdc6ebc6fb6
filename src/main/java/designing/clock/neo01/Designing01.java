/*
 * Runs a live wallpaper that draws a digital clock on a black background. It shows two hour
 * digits, a colon image, two minute digits, a weekday image, a month image, two day-of-month
 * digits and a large picture chosen by the hour, plus ten small moving star images when the range
 * preference is 1. The engine's constructor loads every image, sizes the layout from the display
 * and reads three preferences. While the wallpaper is visible, drawFrame posts runLiveWallPaper on
 * the shared handler, and that runnable takes a fresh time and calls drawFrame again, so frames
 * repeat until the engine is hidden or its surface is destroyed. Preference and offset changes
 * each draw one extra frame.
 */
package designing.clock.neo01;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Calendar;

public class Designing01 extends WallpaperService  {
	
	/**
	 * runLiveWallPaper is posted to and removed from this one handler, so removing it here cancels
	 * the next frame.
	 */
	private final Handler mHandler = new Handler();
	
	@Override
	public Engine onCreateEngine() {
		return new LiveWallpaperEngine(getResources());
	}
	
	
	class LiveWallpaperEngine extends Engine
	implements OnSharedPreferenceChangeListener{
		private final static String TAG = "WallpaperEngine";
		
		
		/**
		 * Digit images indexed by their value 0 to 9; they draw the hour, minute and day-of-month
		 * digits.
		 */
		private Drawable[] suuji = new Drawable[10];
		/**
		 * Indexed by hour of day modulo 10. Slots 8 and 9 load the same images as slots 3 and 4,
		 * so 18:00 shows the same picture as 13:00.
		 */
		private Bitmap[] tikyuu = new Bitmap[10];
		/**
		 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot
		 * 0 is only filler.
		 */
		private Bitmap[] youbi = new Bitmap[8];
		/**
		 * Indexed by Calendar.MONTH + 1, so slots 1 to 12 are January to December and slot 0 only
		 * pads.
		 */
		private Bitmap[] tuki = new Bitmap[13];
		private boolean visible;
		private float mXOffset;
		private float mXOffsetStep;
		private boolean mChanged;
		/**
		 * A range value of 1 turns the stars on. Each unit of range3 moves the whole clock right
		 * by drow_64, and each unit of range4 moves it down by drow_48h.
		 */
		private int range;
		private int range3;
		private int range4;
		
		private final Runnable runLiveWallPaper = new Runnable(){
			// Each tick takes a fresh time and then draws it; drawFrame reposts this runnable only
			// while the wallpaper is visible.
			public void run(){
				currentTime = Calendar.getInstance();
				drawFrame();
			}
		};
		
		private Bitmap xkonma = BitmapFactory.decodeResource(Designing01.this.getResources(), R.drawable.konma);
		/**
		 * Star image, rescaled to a drow_4 square on every frame that shows stars.
		 */
		private Bitmap xhosi = BitmapFactory.decodeResource(Designing01.this.getResources(), R.drawable.hosi);
		
		private int dp_w;
		private int dp_h;
		private int drow_4;
		private int drow_16;
		private int drow_32;
		private int drow_64;
		private int drow_96;
		private int drow_128;
		private int drow_160;
		private int drow_512;
		private int drow_48h;
		/**
		 * Star drift counters. While stars are shown, each frame adds 6 to the first two and 8 to
		 * the third, and drawFrame negates a counter once it passes a share of the display height.
		 */
		private int yukikaiten01;
		private int yukikaiten02;
		private int yukikaiten03;
		
		/**
		 * Delay in milliseconds before the next tick, so redraws are requested almost back to
		 * back.
		 */
		private int delayTime;
		
		private Calendar currentTime;
		
		public LiveWallpaperEngine(Resources resources) {
			super();
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display dp = wm.getDefaultDisplay();
			dp_w = dp.getWidth();
			dp_h = dp.getHeight();
			
			// Layout units are fractions of the display width, except drow_48h, which uses the
			// height. At 640 pixels wide each unit equals the number in its name (for example
			// 640/40 = 16), while at 480 wide drow_64 is 48. drow_96, drow_128 and drow_512 divide
			// before multiplying, so any truncation is multiplied as well.
			drow_4 = dp_w / 160;
			drow_16 = dp_w / 40;
			drow_32 = dp_w / 20;
			drow_64 = dp_w / 10;
			drow_96 = ((dp_w / 20) * 3);
			drow_128 = (dp_w / 10) * 2;
			drow_160 = dp_w / 4;
			drow_512 = (dp_w / 10) * 8;
			drow_48h = dp_h / 20;
			yukikaiten01 = 2;
			yukikaiten02 = 2;
			yukikaiten03 = 2;
			
			delayTime = 1;
	
			if(suuji[0] == null)suuji[0] = resources.getDrawable(R.drawable.suuji00);
			if(suuji[1] == null)suuji[1] = resources.getDrawable(R.drawable.suuji01);
			if(suuji[2] == null)suuji[2] = resources.getDrawable(R.drawable.suuji02);
			if(suuji[3] == null)suuji[3] = resources.getDrawable(R.drawable.suuji03);
			if(suuji[4] == null)suuji[4] = resources.getDrawable(R.drawable.suuji04);
			if(suuji[5] == null)suuji[5] = resources.getDrawable(R.drawable.suuji05);
			if(suuji[6] == null)suuji[6] = resources.getDrawable(R.drawable.suuji06);
			if(suuji[7] == null)suuji[7] = resources.getDrawable(R.drawable.suuji07);
			if(suuji[8] == null)suuji[8] = resources.getDrawable(R.drawable.suuji08);
			if(suuji[9] == null)suuji[9] = resources.getDrawable(R.drawable.suuji09);
			
			tikyuu[0]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu01);
			tikyuu[1]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu02);
			tikyuu[2]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu03);
			tikyuu[3]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu04);
			tikyuu[4]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu05);
			tikyuu[5]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu06);
			tikyuu[6]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu07);
			tikyuu[7]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu08);
			tikyuu[8]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu04);
			tikyuu[9]=BitmapFactory.decodeResource(resources, R.drawable.tikyuu05);
			
			tuki[0]=BitmapFactory.decodeResource(resources, R.drawable.tuki01);
			tuki[1]=BitmapFactory.decodeResource(resources, R.drawable.tuki01);
			tuki[2]=BitmapFactory.decodeResource(resources, R.drawable.tuki02);
			tuki[3]=BitmapFactory.decodeResource(resources, R.drawable.tuki03);
			tuki[4]=BitmapFactory.decodeResource(resources, R.drawable.tuki04);
			tuki[5]=BitmapFactory.decodeResource(resources, R.drawable.tuki05);
			tuki[6]=BitmapFactory.decodeResource(resources, R.drawable.tuki06);
			tuki[7]=BitmapFactory.decodeResource(resources, R.drawable.tuki07);
			tuki[8]=BitmapFactory.decodeResource(resources, R.drawable.tuki08);
			tuki[9]=BitmapFactory.decodeResource(resources, R.drawable.tuki09);
			tuki[10]=BitmapFactory.decodeResource(resources, R.drawable.tuki10);
			tuki[11]=BitmapFactory.decodeResource(resources, R.drawable.tuki11);
			tuki[12]=BitmapFactory.decodeResource(resources, R.drawable.tuki12);
			
			youbi[0]=BitmapFactory.decodeResource(resources, R.drawable.sun);
			youbi[1]=BitmapFactory.decodeResource(resources, R.drawable.sun);
			youbi[2]=BitmapFactory.decodeResource(resources, R.drawable.mon);
			youbi[3]=BitmapFactory.decodeResource(resources, R.drawable.tue);
			youbi[4]=BitmapFactory.decodeResource(resources, R.drawable.wed);
			youbi[5]=BitmapFactory.decodeResource(resources, R.drawable.thu);
			youbi[6]=BitmapFactory.decodeResource(resources, R.drawable.fri);
			youbi[7]=BitmapFactory.decodeResource(resources, R.drawable.sat);
		
			// Set before the preference reads below, since each of them draws a frame that reads
			// the time.
			currentTime = Calendar.getInstance();
			final SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        setting.registerOnSharedPreferenceChangeListener(this);
	        // Replays the listener for each key to load its stored value at startup; each of these
	        // calls also draws a frame.
	        onSharedPreferenceChanged(setting, "key_range");
	        onSharedPreferenceChanged(setting, "key_range3");
	        onSharedPreferenceChanged(setting, "key_range4");
		}
		
		@Override
		  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
		         
		    // When a key is unset, range and range3 default to 1 and range4 to 0. A stored value
		    // that is not an integer makes parseInt throw NumberFormatException. Any other key
		    // changes no field but still triggers a redraw.
		    if (key.equals("key_range")) {
		      String val = sharedPreferences.getString(key, "1");
		      range = Integer.parseInt(val);
		    }
		          
		    if (key.equals("key_range3")) {
		      String val = sharedPreferences.getString(key, "1");
		      range3 = Integer.parseInt(val);
		    }
		    
		    if (key.equals("key_range4")) {
		        String val = sharedPreferences.getString(key, "0");
		        range4 = Integer.parseInt(val);
		    }
		         
		    drawFrame();
		    
		  }
		
		public void onSurfaceCreated(SurfaceHolder holder){
			super.onCreate(holder);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height){
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder){
			super.onSurfaceDestroyed(holder);
			// Drops any pending tick; with visible false, drawFrame posts no new one.
			visible = false;
			mHandler.removeCallbacks(runLiveWallPaper);
		}
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			// A destroyed engine no longer hears preference changes.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, 
									float xn, float yn, int w, int h){
			Log.i("WallpaperEngineonOffsetsChanged", 
					"xOffset: " + xOffset + 
					" yOffset: " + yOffset +
					" xOffsetStep: " +xn +
					" yOffsetStep: " + yn +
					"xPixelOffset: " + w +
					" yPixelOffset: " + h);
			mXOffset = xOffset;
			mXOffsetStep = xn;
			drawFrame();
			super.onOffsetsChanged(xOffset, yOffset, xn, yn, w, h);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible){
			mChanged=true;
			this.visible = visible;
			// Becoming visible draws at once instead of waiting for a delay. Hiding cancels the
			// pending tick, and drawFrame posts no new one while visible is false.
			if(visible){
				runLiveWallPaper.run();
			}else{
				mHandler.removeCallbacks(runLiveWallPaper);
			}
		}
		
		/**
		 * Draws one frame from currentTime and the three preferences, then schedules the next
		 * tick. On a 640 wide display the colon sits at x 240, the hour digits at 112 and 176 and
		 * the minute digits at 272 and 336, each 64 by 128. Below them the date row holds the
		 * weekday (112 to 272), the month (272 to 368) and the day digits at 368 and 384.
		 */
		public void drawFrame(){
			final SurfaceHolder holder = getSurfaceHolder();
			
			Canvas canvas = null;
			
			int xPos01 = 0;
			// The big picture starts drow_32 below the date row (yPos07). The date row itself
			// starts drow_16 below the drow_128 tall digits.
			int yPos01 = drow_48h + drow_128 + drow_16 + drow_32;
			
			int xPos02 = (drow_512 / 2) - (drow_32 / 2) ;
			int yPos02 = drow_48h;
			
			int xPos03 = (drow_512 / 2) - (drow_32 / 2) - drow_64;
			int xPos04 = (drow_512 / 2) - (drow_32 / 2) - (drow_64 * 2);
			
			int xPos05 = (drow_512 / 2) - (drow_32 / 2) + drow_32;
			int xPos06 = (drow_512 / 2) - (drow_32 / 2) + drow_32 + drow_64;
			
			int yPos07 = drow_48h + drow_128 + drow_16;
			
			int xPos08 = (drow_512 / 2) - (drow_32 / 2) + drow_32 + drow_96;
			int xPos09 = (drow_512 / 2) - (drow_32 / 2) + drow_32 + drow_96 + drow_16;
			
			// A counter is negated once it passes a half, a quarter or a sixth of the display
			// height, and then it counts up again. With dp_h 800 the first counter runs a little
			// past 400, jumps to about -400 and climbs back. Counters change only while stars are
			// drawn.
			if((yukikaiten01 * 2) > dp_h){
				yukikaiten01 *= -1;
			}
			
			if((yukikaiten02 * 4) > dp_h){
				yukikaiten02 *= -1;
			}
			
			if((yukikaiten03 * 6) > dp_h){
				yukikaiten03 *= -1;
			}
			
			try{
				canvas = holder.lockCanvas();
				boolean restore = false;
				if(mChanged)
					mChanged=true;
				// Removing before posting keeps at most one tick pending, even when preference or
				// offset changes also call drawFrame.
				mHandler.removeCallbacks(runLiveWallPaper);
				if(visible){
					mHandler.postDelayed(runLiveWallPaper, delayTime);
				}
				
				// lockCanvas can return null, so each drawing step below checks the canvas first.
				if(canvas != null)
					canvas.drawColor(Color.BLACK);
				
				if(range == 1 && canvas != null){
					// Each assignment inside the coordinates adds 1 before its value is used, and
					// Java evaluates left to right. So a star's x and y use two consecutive
					// counter values, and each star uses later values than the star before it.
					xhosi = Bitmap.createScaledBitmap(xhosi, drow_4, drow_4, true);
					canvas.drawBitmap(xhosi, dp_w - (yukikaiten01 = yukikaiten01 + 1) * 2,0 + (yukikaiten01 = yukikaiten01 + 1) * 2, null);
					canvas.drawBitmap(xhosi, drow_512 - (yukikaiten01 = yukikaiten01 + 1) * 2 , drow_512 + (yukikaiten01 = yukikaiten01 + 1) * 2, null);
					canvas.drawBitmap(xhosi, drow_128 - (yukikaiten01 = yukikaiten01 + 1) * 1 , drow_128 + (yukikaiten01 = yukikaiten01 + 1) * 1, null);
					canvas.drawBitmap(xhosi, (dp_w/2) - (yukikaiten02 = yukikaiten02 + 1) * 2,0 + (yukikaiten02 = yukikaiten02 + 1) * 2, null);
					canvas.drawBitmap(xhosi, (drow_512/2) - (yukikaiten02 = yukikaiten02 + 1) * 2 , (drow_512/2) + (yukikaiten02 = yukikaiten02 + 1) * 2, null);
					canvas.drawBitmap(xhosi, (drow_128/2) - (yukikaiten02 = yukikaiten02 + 1) * 1 , (drow_128/2) + (yukikaiten02 = yukikaiten02 + 1) * 1, null);	
					canvas.drawBitmap(xhosi, dp_w - (yukikaiten03 = yukikaiten03 + 1) * 2, (dp_h-drow_128) + (yukikaiten03 = yukikaiten03 + 1) * 2, null);
					canvas.drawBitmap(xhosi, dp_w - (yukikaiten03 = yukikaiten03 + 1) * 2, (drow_512 + drow_128)  + (yukikaiten03 = yukikaiten03 + 1) * 2, null);
					canvas.drawBitmap(xhosi, (dp_w - drow_96)- (yukikaiten03 = yukikaiten03 + 1) * 1, (dp_h-drow_96) + (yukikaiten03 = yukikaiten03 + 1) * 1, null);
					canvas.drawBitmap(xhosi, dp_w - (yukikaiten03 = yukikaiten03 + 1) * 1,drow_96 + (yukikaiten03 = yukikaiten03 + 1) * 1, null);	
				}
				
				if(canvas != null){
					// Hour modulo 10 picks the picture, so 14:05 uses slot 4. The scaled copy is
					// stored back into that slot.
					tikyuu[currentTime.get(Calendar.HOUR_OF_DAY) % 10] = Bitmap.createScaledBitmap(tikyuu[currentTime.get(Calendar.HOUR_OF_DAY) % 10], drow_512, drow_512, true);
					canvas.drawBitmap(tikyuu[currentTime.get(Calendar.HOUR_OF_DAY) % 10], xPos01 + (drow_64 * range3),yPos01 + (drow_48h * range4), null);
				}
				
				if(canvas != null){
					xkonma = Bitmap.createScaledBitmap(xkonma, drow_32, drow_128, true);
					canvas.drawBitmap(xkonma, xPos02 + (drow_64 * range3), yPos02 + (drow_48h * range4), null);
				}
				
				if(canvas != null){
					canvas.save();
					// Tens digit of the 24-hour hour, 0 to 2; 09:05 draws 0 and then 9.
					final Drawable mojiHand = suuji[currentTime.get(Calendar.HOUR_OF_DAY) / 10];
					if(canvas != null){
						mojiHand.setBounds(
								xPos04 + (drow_64 * range3), 
								yPos02 + (drow_48h * range4), 
								xPos04 + drow_64 + (drow_64 * range3), 
								yPos02 + drow_128 + (drow_48h * range4));
					}
					mojiHand.draw(canvas);
					canvas.restore();
				}
				
				if(canvas != null){
					canvas.save();
					final Drawable ji02Hand = suuji[currentTime.get(Calendar.HOUR_OF_DAY) % 10];
					if(canvas != null){
						ji02Hand.setBounds(
								xPos03 + (drow_64 * range3), 
								yPos02 + (drow_48h * range4), 
								xPos03 + drow_64 + (drow_64 * range3), 
								yPos02 + drow_128 + (drow_48h * range4));
					}
					ji02Hand.draw(canvas);
					canvas.restore();
				}
				
				if(canvas != null){
					canvas.save();
					// Minute tens and ones; at 14:37 these are 3 and 7.
					final Drawable hun02Hand = suuji[currentTime.get(Calendar.MINUTE) / 10];
					if(canvas != null){
						hun02Hand.setBounds(
								xPos05 + (drow_64 * range3), 
								yPos02 + (drow_48h * range4), 
								xPos05 + drow_64 + (drow_64 * range3), 
								yPos02 + drow_128 + (drow_48h * range4));
					}
					hun02Hand.draw(canvas);
					canvas.restore();
				}
				
				if(canvas != null){
					canvas.save();
					final Drawable hun01Hand = suuji[currentTime.get(Calendar.MINUTE) % 10];
					if(canvas != null){
						hun01Hand.setBounds(
								xPos06 + (drow_64 * range3), 
								yPos02 + (drow_48h * range4), 
								xPos06 + drow_64 + (drow_64 * range3), 
								yPos02 + drow_128 + (drow_48h * range4));
					}
					hun01Hand.draw(canvas);
					canvas.restore();
				}
				
				if(canvas != null){
					// DAY_OF_WEEK runs from 1 to 7, the same numbers as youbi slots 1 to 7.
					youbi[currentTime.get(Calendar.DAY_OF_WEEK)] = Bitmap.createScaledBitmap(youbi[currentTime.get(Calendar.DAY_OF_WEEK)], drow_160, drow_32, true);
					canvas.drawBitmap(youbi[currentTime.get(Calendar.DAY_OF_WEEK)], xPos04 + (drow_64 * range3), yPos07 + (drow_48h * range4), null);
				}
				
				if(canvas != null){
					// MONTH is 0-based, hence the +1 to reach tuki slots 1 to 12.
					tuki[currentTime.get(Calendar.MONTH) + 1] = Bitmap.createScaledBitmap(tuki[currentTime.get(Calendar.MONTH) + 1], drow_96, drow_32, true);
					canvas.drawBitmap(tuki[currentTime.get(Calendar.MONTH) + 1], xPos05 + (drow_64 * range3), yPos07 + (drow_48h * range4), null);
				}
				
				if(canvas != null){
					canvas.save();
					// The day-of-month digits reuse suuji at drow_16 by drow_32, so the 7th draws
					// 0 and then 7.
					final Drawable hun02Hand = suuji[currentTime.get(Calendar.DAY_OF_MONTH) / 10];
					if(canvas != null){
						hun02Hand.setBounds(
								xPos08 + (drow_64 * range3), 
								yPos07 + (drow_48h * range4), 
								xPos08 + drow_16 + (drow_64 * range3), 
								yPos07 + drow_32 + (drow_48h * range4));
					}
					hun02Hand.draw(canvas);
					canvas.restore();
				}
				
				if(canvas != null){
					canvas.save();
					final Drawable hun01Hand = suuji[currentTime.get(Calendar.DAY_OF_MONTH) % 10];
					if(canvas != null){
						hun01Hand.setBounds(
								xPos09 + (drow_64 * range3), 
								yPos07 + (drow_48h * range4), 
								xPos09 + drow_16 + (drow_64 * range3), 
								yPos07 + drow_32 + (drow_48h * range4));
					}
					hun01Hand.draw(canvas);
					canvas.restore();
				}
				if(restore)
					canvas.restore();
				}finally{
					// Posts the canvas only if a lock succeeded, and does so even when drawing
					// throws.
					if(canvas != null)
						holder.unlockCanvasAndPost(canvas);
				}
		}
	}
}
