/*
 * Drives the live-wallpaper service and its engine under Robolectric with native graphics, so
 * frames are drawn into a real 1080 x 1920 bitmap whose pixels the tests read back. The engine
 * helper swaps the engine's surface holder for one that hands out a canvas over that bitmap and
 * counts each lock, so tests can check both what was drawn and how many frames were drawn. Engine
 * fields are read and written by reflection to fix the clock's time or a star counter before a
 * frame. Settings go through the default shared preferences, which the engine reads and listens
 * to.
 */
package designing.clock.neo01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The qualifiers give 360 x 640 dp at xxhdpi, three pixels per dp, which matches the 1080 x 1920
 * size of the screen bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Designing01Test {
	/** Centres of hour tens, hour ones, colon, minute tens, minute ones, weekday, month, day tens,
	 * day ones and globe on a 1080 x 1920 display with both shifts at 0. */
	private static final int[][] CENTRES = {{243, 204}, {351, 204}, {432, 204}, {513, 204}, {621, 204},
			{324, 366}, {540, 366}, {634, 366}, {661, 366}, {432, 825}};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Edits are written with commit(), so the engine's change listener has run before the next
	 * assertion.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The target of every frame; its pixels stay between frames because unlockCanvasAndPost does
	 * nothing.
	 */
	private final Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
	/**
	 * Incremented on each lockCanvas, so it counts the frames drawn through the replacement
	 * holder.
	 */
	private int frames;

	/** The engine as the service that Robolectric starts from the manifest creates it, drawing on screen. */
	private Designing01.LiveWallpaperEngine engine(boolean withCanvas) throws Exception {
		Designing01 service = Robolectric.setupService(Designing01.class);
		Designing01.LiveWallpaperEngine engine = (Designing01.LiveWallpaperEngine) service.onCreateEngine();
		if (withCanvas) {
			// Replacing mSurfaceHolder also changes what getSurfaceHolder returns; without a
			// canvas the engine keeps its own holder, which the no-canvas test relies on.
			field(WallpaperService.Engine.class, "mSurfaceHolder").set(engine, new BaseSurfaceHolder() {
				@Override public Canvas lockCanvas() { frames++; return new Canvas(screen); }
				@Override public void unlockCanvasAndPost(Canvas canvas) {}
				@Override public void onUpdateSurface() {}
				@Override public void onRelayoutContainer() {}
				@Override public boolean onAllowLockCanvas() { return true; }
				@Override public boolean isCreating() { return false; }
				@Override public void setKeepScreenOn(boolean screenOn) {}
			});
		}
		return engine;
	}

	/**
	 * getDeclaredField sees only fields declared on the given class itself, so an inherited field
	 * must be looked up on its declaring class, as engine() does with WallpaperService.Engine.
	 */
	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(Object engine, String name) throws Exception {
		return field(Designing01.LiveWallpaperEngine.class, name).get(engine);
	}

	private static void set(Object engine, String name, Object value) throws Exception {
		field(Designing01.LiveWallpaperEngine.class, name).set(engine, value);
	}

	private void drawAt(Designing01.LiveWallpaperEngine engine, int year, int month, int day, int hour, int minute) throws Exception {
		Calendar time = Calendar.getInstance();
		// Month is zero-based, as in the Calendar constants; seconds and milliseconds keep the
		// current time's values.
		time.set(year, month, day, hour, minute);
		set(engine, "currentTime", time);
		engine.drawFrame();
	}

	private int colour(String drawable) {
		int id = app.getResources().getIdentifier(drawable, "drawable", app.getPackageName());
		// Reads the drawable's top-left pixel; the checks take that colour to be what the frame
		// shows at each piece's centre.
		return BitmapFactory.decodeResource(app.getResources(), id).getPixel(0, 0);
	}

	/** Each piece of the clock, named in CENTRES' order, stands at its centre moved by dx, dy. */
	private void assertClock(String names, int dx, int dy) {
		// Names are split on single spaces and must give one name per CENTRES row, in the same
		// order.
		String[] drawables = names.split(" ");
		for (int i = 0; i < CENTRES.length; i++) {
			assertEquals(drawables[i], colour(drawables[i]), screen.getPixel(CENTRES[i][0] + dx, CENTRES[i][1] + dy));
		}
		// A point below every centre must stay black, the background colour.
		assertEquals(Color.BLACK, screen.getPixel(50, 1800));
	}

	@Test
	public void theManifestStartsTheWallpaperServiceWithItsEngine() throws Exception {
		// Restricting the intent to this package resolves only this app's wallpaper service;
		// GET_META_DATA lets WallpaperInfo read the service's wallpaper metadata.
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		WallpaperInfo info = new WallpaperInfo(app, app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA));
		assertEquals(Designing01.class.getName(), info.getServiceName());
		assertEquals(LiveWallpaperSettings.class.getName(), info.getSettingsActivity());
		assertEquals(Designing01.LiveWallpaperEngine.class, engine(false).getClass());
	}

	@Test
	public void aFrameDrawsTheClockOfItsTime() throws Exception {
		Designing01.LiveWallpaperEngine engine = engine(true);
		// With default settings the clock sits 108 px right of CENTRES and not lower; 13:47 on the
		// 16th gives hour digits 1, 3, minute digits 4, 7 and day digits 1, 6.
		drawAt(engine, 2026, Calendar.DECEMBER, 16, 13, 47);
		assertClock("suuji01 suuji03 konma suuji04 suuji07 wed tuki12 suuji01 suuji06 tikyuu04", 108, 0);
		// Single-digit values are padded: 20:05 on the 3rd gives hour digits 2, 0, minute digits
		// 0, 5 and day digits 0, 3.
		drawAt(engine, 2027, Calendar.JANUARY, 3, 20, 5);
		assertClock("suuji02 suuji00 konma suuji00 suuji05 sun tuki01 suuji00 suuji03 tikyuu01", 108, 0);
	}

	@Test
	public void starsDriftWhenOnAndFlipPastTheHeightAndAreNotDrawnWhenOff() throws Exception {
		Designing01.LiveWallpaperEngine engine = engine(true);
		// One frame with default settings draws a star at (1076, 10) and leaves the three counters
		// at 8, 8 and 10.
		engine.drawFrame();
		assertEquals(colour("hosi"), screen.getPixel(1076, 10));
		assertEquals(8, get(engine, "yukikaiten01"));
		assertEquals(8, get(engine, "yukikaiten02"));
		assertEquals(10, get(engine, "yukikaiten03"));

		set(engine, "yukikaiten01", 961);
		engine.drawFrame();
		assertEquals(-955, get(engine, "yukikaiten01"));

		// key_range "0" turns stars off: the star pixel goes black and the counter stays at -955,
		// so it is not advanced either.
		prefs.edit().putString("key_range", "0").commit();
		engine.drawFrame();
		assertEquals(Color.BLACK, screen.getPixel(1076, 10));
		assertEquals(-955, get(engine, "yukikaiten01"));
	}

	@Test
	public void theRedrawLoopTicksWhileVisibleAndStopsWhenHiddenOrDestroyed() throws Exception {
		Designing01.LiveWallpaperEngine engine = engine(true);
		// Becoming visible draws one frame at once.
		engine.onVisibilityChanged(true);
		assertEquals(1, frames);
		Calendar old = Calendar.getInstance();
		old.set(2001, Calendar.JANUARY, 1);
		set(engine, "currentTime", old);
		// Five milliseconds of main-looper time yield five more frames, one per millisecond, and
		// each tick refreshes currentTime, so the 2001 year is replaced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertEquals(6, frames);
		assertNotEquals(2001, ((Calendar) get(engine, "currentTime")).get(Calendar.YEAR));
		// An offset change redraws immediately, one frame outside the loop.
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 270, 0);
		assertEquals(7, frames);

		// Once hidden, no further frames are drawn.
		engine.onVisibilityChanged(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertEquals(7, frames);

		engine.onVisibilityChanged(true);
		// Becoming visible again draws one frame, making 8; destroying the surface then stops the
		// loop, so idling adds none.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertEquals(8, frames);
	}

	@Test
	public void withoutACanvasAFrameDrawsNothingAndThrowsNothing() throws Exception {
		// The test passes if neither drawing nor becoming visible throws while the engine keeps
		// its own holder.
		Designing01.LiveWallpaperEngine engine = engine(false);
		engine.drawFrame();
		engine.onVisibilityChanged(true);
	}

	@Test
	public void theEngineLoadsTheSettingsAndHearsTheirChanges() throws Exception {
		// Settings are written before the engine exists, so it must read them at creation:
		// key_range3 "0" and key_range4 "3" place the clock 0 px right and 288 px down, and
		// key_range "0" leaves the star pixel black.
		prefs.edit().putString("key_range", "0").putString("key_range3", "0").putString("key_range4", "3").commit();
		Designing01.LiveWallpaperEngine engine = engine(true);
		drawAt(engine, 2027, Calendar.JULY, 29, 7, 58);
		String clock = "suuji00 suuji07 konma suuji05 suuji08 thu tuki07 suuji02 suuji09 tikyuu08";
		assertClock(clock, 0, 288);
		assertEquals(Color.BLACK, screen.getPixel(1076, 10));

		prefs.edit().putString("key_range3", "2").commit();
		// Two frames: one from drawAt and one drawn by the listener as soon as commit returns;
		// key_range3 "2" moves the clock to 216 px right.
		assertEquals(2, frames);
		assertClock(clock, 216, 288);
		prefs.edit().putString("key_range", "1").commit();
		assertEquals(colour("hosi"), screen.getPixel(1076, 10));
		// key_range4 "0" brings the vertical shift back to 0.
		prefs.edit().putString("key_range4", "0").commit();
		assertClock(clock, 216, 0);
		int before = frames;
		// A key the engine does not use still triggers one redraw, but nothing on screen moves.
		prefs.edit().putString("other", "y").commit();
		assertEquals(before + 1, frames);
		assertClock(clock, 216, 0);
	}
}
