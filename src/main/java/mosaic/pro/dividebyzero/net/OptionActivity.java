/*
 * Preference screen built from R.xml.preference, plus static getters the rest of the app uses to
 * read the default SharedPreferences. Each getter returns its stored value or a fixed default: an
 * empty password, pitch 4, password, watermark and ad flags off, and icon position "0". The
 * activity registers itself for preference changes in onCreate and unregisters in onDestroy, so
 * changes are observed only while the screen exists. Its single handled key, intentCall, turns the
 * DummyMosaic component on or off through the PackageManager.
 */
package mosaic.pro.dividebyzero.net;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import mosaic.free.dividebyzero.net.R;

public class OptionActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
				// Registered here and removed in onDestroy, so the listener lives exactly as long
				// as the screen.
				getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
    static public String getDefaultPassword(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	  .getString("defaultpassword", "");
    }
    static public int getMosaicPitch(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	   .getInt("mosaicpitch", 4);
    }
    static public boolean getUsePassword(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	   .getBoolean("usepassword", false);
    }

    static public boolean getUseWatermark(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	   .getBoolean("waterMark", false);
    }
    static public boolean getUseAdmob(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
    	   .getBoolean("admob", false);
    }
    /**
     * Stored as a digit string. Mosaic.onResume reads only its first character, and the "0"
     * default puts the button at the top left.
     */
    static public String getIconPos(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context)
        	   .getString("iconposition", "0");
    }
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only intentCall is handled, and other keys are ignored. DONT_KILL_APP keeps the process
		// alive while the component state changes.
		if ( key.equals("intentCall") ) {
    		PackageManager pm = getPackageManager();
    		if ( sharedPreferences.getBoolean(key, false) ) {
    			// ON
    			pm.setComponentEnabledSetting(
    				new ComponentName(getApplicationContext(), DummyMosaic.class), 
    				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
    				PackageManager.DONT_KILL_APP);
    		} else {
    			// OFF
    			pm.setComponentEnabledSetting(
    				new ComponentName(getApplicationContext(), DummyMosaic.class), 
    				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
    				PackageManager.DONT_KILL_APP);
    		}
    	}
	}

}
