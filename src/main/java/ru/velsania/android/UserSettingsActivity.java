/*
 * Lets the user edit an account email: onCreate fills the field from APIClient.getUserSettings(),
 * and save() passes the field's text to APIClient.setUserSettings, returning a fixed confirmation
 * message on success, else the error text that call wrote, or null if it wrote none.
 */
package ru.velsania.android;

import android.os.Bundle;
import android.widget.EditText;

import net.sevstar.fcam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingsActivity extends SettingsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	JSONObject userSettings = APIClient.getUserSettings();
    	// isNull is true for a missing key and a JSON null alike, so in either case the field
    	// keeps its layout text.
    	if (userSettings!=null&&!userSettings.isNull("Email"))
    	{
	    	try{
	    		((EditText)findViewById(R.id.email)).setText(userSettings.getString("Email"));
	    	}
	    	catch(JSONException e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_user_settings;
	}

	@Override
	protected String save() {
		String res = null;
		String email = ((EditText)findViewById(R.id.email)).getText().toString();
		StringBuilder error = new StringBuilder();
		if (APIClient.setUserSettings(email, error))
		{
			res="Изменения сохранены, на указанный адрес электронной почты выслано письмо для подтверждения";
		}
		else
		{
			if (!error.toString().isEmpty()) res=error.toString();
		}
		return res;
	}
}
