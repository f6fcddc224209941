/*
 * Shows and stores three video options as checkboxes backed by the private "UserInfo"
 * SharedPreferences: onCreate reads hwAccel, keepScreenOn and enableGridMode into their boxes, and
 * save() writes the boxes' current states back under the same keys.
 */
package ru.velsania.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;

import net.sevstar.fcam.R;

public class VideoSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // With no stored value, hwAccel and keepScreenOn start checked and enableGridMode starts
        // unchecked.
        SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
    	boolean hwAccel=settings.getBoolean("hwAccel",true);
    	((CheckBox)findViewById(R.id.hw_accel)).setChecked(hwAccel);
    	
    	boolean keepScreenOn=settings.getBoolean("keepScreenOn",true);
    	((CheckBox)findViewById(R.id.keep_screen_on)).setChecked(keepScreenOn);
    	
    	boolean enableGridMode=settings.getBoolean("enableGridMode",false);
    	((CheckBox)findViewById(R.id.enable_grid_mode)).setChecked(enableGridMode);

	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_video_settings;
	}

	@Override
	protected String save() {
		String res = null;
		SharedPreferences settings = getSharedPreferences("UserInfo",MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("hwAccel", ((CheckBox)findViewById(R.id.hw_accel)).isChecked());
		editor.putBoolean("keepScreenOn", ((CheckBox)findViewById(R.id.keep_screen_on)).isChecked());
		editor.putBoolean("enableGridMode", ((CheckBox)findViewById(R.id.enable_grid_mode)).isChecked());
		// commit() writes to storage synchronously, so the values are persisted before save()
		// returns null.
		editor.commit();
		return res;
	}


}
