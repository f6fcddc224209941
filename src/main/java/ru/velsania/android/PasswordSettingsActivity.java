/*
 * Lets the user set a new password and choose whether saved credentials are kept, with a forced
 * mode when the screen is started with the requirePassword extra. In forced mode, onCreate inserts
 * a prompt at the top, hides the back button and stops the back key from closing the screen, and
 * save() rejects an empty password. The check box state is stored inverted as resetCredentials in
 * the UserInfo preferences.
 */
package ru.velsania.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.sevstar.fcam.R;

public class PasswordSettingsActivity extends SettingsActivity
{
	protected boolean requirePassword = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		boolean resetCredentials = preferences.getBoolean("resetCredentials", false);
		CheckBox cSavePassword = (CheckBox)findViewById(R.id.save_password);
		// Checked means keep credentials, hence the inversion; with no stored value the box starts
		// checked.
		cSavePassword.setChecked(!resetCredentials);

		requirePassword = getIntent().getBooleanExtra("requirePassword", false);
		if (requirePassword)
		{
			LinearLayout ml = (LinearLayout)findViewById(R.id.main_layout);
			if (ml != null)
			{
				TextView mess = new TextView(this);
				mess.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 50);
				mess.setLayoutParams(params);
				mess.setText("Для продолжения работы измените действующий пароль");
				ml.addView(mess, 0);
			}
			findViewById(R.id.back).setVisibility(View.INVISIBLE);
			// The base onKeyDown still consumes back presses but no longer finishes.
			finishOnBack = false;
		}
	}

	@Override
	protected int getLayoutResourceID()
	{
		return R.layout.activity_password_settings;
	}
	@Override
	protected String save()
	{
		String res = null;
		String password = ((EditText)findViewById(R.id.password)).getText().toString();
		String password2 = ((EditText)findViewById(R.id.password2)).getText().toString();

		// Equality is tested first, so two empty fields fall through to the empty case: allowed
		// normally, rejected in forced mode.
		if(password.compareTo(password2) != 0)
			res = "Пароли не совпадают";
		else if (!password.isEmpty())
		{
			StringBuilder error = new StringBuilder();
			if (!APIClient.setNewPassword(password, error))
			{
				// A failed call with no error text returns null, which the base class treats as
				// success.
				if (!error.toString().isEmpty())
				{
					res = error.toString();
				}
			}
		}
		else if (requirePassword)
			res = "Введите новый пароль";

		// The preference is written on every save attempt, even when an error message is returned.
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("resetCredentials", !((CheckBox)findViewById(R.id.save_password)).isChecked());
		editor.commit();
		
		return res;
	}	
}
