/*
 * Shows the wallpaper's preference screen from R.xml.settings. The engine reads these values
 * through the default shared preferences. Each time the activity starts it requests an
 * interstitial ad, and it shows that ad when back is pressed, just before closing. Three
 * preferences open other screens: a store search, a store page and the system live wallpaper
 * chooser.
 */
package designing.clock.neo01;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class LiveWallpaperSettings extends PreferenceActivity {
	
	private InterstitialAd interstitialAd;
    private String UnitID = "ca-app-pub-0000000000000000/0000000000";
    private View viewAd = null;
	
	@Override
	protected void onStart() {
        super.onStart();
        loadInterstitial(viewAd);
    }

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		// Created in onCreate so it exists before onStart calls loadInterstitial.
		interstitialAd = new InterstitialAd(this.getBaseContext());
        interstitialAd.setAdUnitId(UnitID);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            	
            }
                
            @Override
            public void onAdFailedToLoad(final int errorCode) {
            	final String text = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
            	
            }
            
        });
        
		Preference pref = findPreference("PreferenceKey");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Opens the market: scheme. If no app handles it, nothing opens and the screen stays.
				final Uri uri = Uri.parse("market://search?q=pub:samplepublisher");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
				// Returning false reports the click as not handled by this listener.
				return false;
			}
		});
		
		Preference pref3 = findPreference("PreferenceKey3");
		pref3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp");
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return false;
			}
		});
		
		Preference livePref = findPreference("key_live");
		livePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference pref) {
				final Intent intent = new Intent();
				// Opens the system list of live wallpapers so the user can pick this one.
				intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
				startActivity(intent);
				return false;
			}
		});
		
	}
	
	/**
	 * Requests a new ad on every call; the outcome arrives through the listener set in onCreate.
	 */
	public void loadInterstitial(View view) {
        final AdRequest request = new AdRequest.Builder().build();
        interstitialAd.loadAd(request);
    }

    public void showInterstitial(View view, int count) {
        interstitialAd.show();
    }

	
    /**
     * Turns an AdRequest error code into its constant name for the failure text; codes other than
     * the four listed get no name.
     */
    private String getErrorReason(final int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "ERROR_CODE_INVALID_REQUEST";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "ERROR_CODE_NETWORK_ERROR";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "ERROR_CODE_NO_FILL";
                break;
        }
        return errorReason;
    }
    
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back shows the interstitial, closes the activity and returns false; every other key goes
        // to the default handling.
        if(keyCode  == KeyEvent.KEYCODE_BACK) {
        	showInterstitial(viewAd, 2);
            finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
}
