package ru.velsania.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.sevstar.fcam.R;

/**
 * Screen that asks for the Wi-Fi network name and password and passes them to
 * AddCameraActivity_ID. The name is pre-filled from the current connection.
 */
public class AddCameraActivity_WiFi extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
	    // lock portrait orientation
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    setContentView(R.layout.activity_add_camera_wifi);
		
	    ((Button)findViewById(R.id.save)).setText("Далее");
		
	    final Activity activity = this;
	    
		// save button
	    findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, AddCameraActivity_ID.class);
				intent.putExtra("wifiSSID", ((EditText)findViewById(R.id.wifi_ssid)).getText().toString());
				intent.putExtra("wifiPassword", ((EditText)findViewById(R.id.wifi_password)).getText().toString());
				// Request code 3 must match the check in onActivityResult.
				startActivityForResult(intent, 3);
			}
	    });
	    
	    WifiManager wifiManager;
	    wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    String wifiSSID = wifiInfo.getSSID();
	    
	    // getSSID wraps a readable name in double quotes, so the quotes are stripped before
	    // showing it. Focus then moves to the password, since the name is already filled. Without
	    // Wi-Fi or the right to read it, getSSID gives a placeholder, and the field stays empty.
	    if (wifiSSID != null && !wifiSSID.equals(WifiManager.UNKNOWN_SSID)) {
	    	((EditText)(findViewById(R.id.wifi_ssid))).setText(wifiSSID.replace("\"", ""));
	    	((EditText)(findViewById(R.id.wifi_password))).requestFocus();
	    }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 3) {
			if (data != null) {
				int id = data.getIntExtra("cameraID", 0);
				// A cameraID of 0, also the default when the extra is absent, means no camera was
				// added, so this screen stays open.
				if (id != 0) {
			    	int cameraID = data.getIntExtra("cameraID", 0);
			    	
			    	// return to camera page 
			    	getIntent().putExtra("cameraID", cameraID);
					setResult(Activity.RESULT_OK, getIntent());
					this.finish();
				}
			}
		}
	}
	
}
