/*
 * Builds the settings activity under Robolectric and exercises its preference screen by clicking
 * list rows, then checks stored preference values, the intents the rows start and the messages
 * logged under the "InterstitialAd" tag. JUnit makes a new instance per test, so each test gets
 * its own activity, already created, started and resumed by the field initialisers. The ad class
 * sets an ad ready on loadAd and logs "interstitial shown" only when one is ready, otherwise "no
 * interstitial ready", so the log shows whether a load came before each show.
 */
package designing.clock.neo01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {
	private final ActivityController<LiveWallpaperSettings> controller = Robolectric.buildActivity(LiveWallpaperSettings.class).setup();
	private final LiveWallpaperSettings activity = controller.get();

	/** Taps the preference as its row in the screen's list is tapped. */
	@SuppressWarnings("deprecation")
	private void tap(String key) {
		Preference preference = activity.findPreference(key);
		// Uses the preference's order as its row position in the screen's list.
		activity.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
	}

	private Intent opened(String key) {
		tap(key);
		// Returns the intent of the next activity started, or null when the tap started none.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static List<String> adLog() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@SuppressWarnings("deprecation")
	@Test
	public void theScreenStartsWithEveryPreference() {
		// Each of these six keys must be found on the screen.
		for (String key : new String[] {"key_range", "key_range3", "key_range4", "key_live", "PreferenceKey", "PreferenceKey3"}) {
			assertNotNull(key, activity.findPreference(key));
		}
	}

	@Test
	public void choosingAnEntryStoresItsValue() {
		tap("key_range4");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking item 3 of the list dialog must store the string "3" under key_range4.
		dialog.getListView().performItemClick(null, 3, 3);
		// The preference posts the dialog's dismissal to its window, which is never attached here.
		dialog.dismiss();
		// Runs whatever was posted to the main looper before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(activity).getString("key_range4", null));
	}

	@Test
	public void setLiveWallpaperOpensTheChooser() {
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, opened("key_live").getAction());
	}

	@Test
	public void moreAppsOpensThePublishersList() {
		Intent intent = opened("PreferenceKey");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://search?q=pub:samplepublisher"), intent.getData());
	}

	@Test
	public void theOtherAppOpensItsStorePage() {
		Intent intent = opened("PreferenceKey3");
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp"), intent.getData());
	}

	@Test
	public void eachStartRequestsAnAdAndBackShowsItAndCloses() {
		// After showInterstitial(null, 2) and a full stop and restart, a key other than Back must
		// leave the activity open, with exactly one ad message logged by then.
		activity.showInterstitial(null, 2);
		controller.pause().stop().restart().resume();
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(activity.isFinishing());
		assertEquals(1, adLog().size());

		// Back finishes the activity and logs a second message; both must read "interstitial
		// shown", meaning an ad was ready each time one was shown.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		List<String> log = adLog();
		assertEquals(2, log.size());
		assertTrue(log.toString(), log.get(0).startsWith("interstitial shown") && log.get(1).startsWith("interstitial shown"));
	}
}
