/*
 * Fetches a push token on the service's worker thread for each intent and registers it with the
 * API, together with a device description and serial. It then records in default preferences
 * whether that succeeded.
 */
package ru.velsania.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import net.sevstar.fcam.R;

public class RegistrationIntentService extends IntentService
{
	private static final String TAG = "RegistrationIntentService.class.getSimpleName();";

	public RegistrationIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		try
		{
			// Fetch and send run under one lock on the shared TAG constant, so concurrent runs in
			// the process do not interleave.
			synchronized (TAG)
			{
				InstanceID instanceID = InstanceID.getInstance(this);
				String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
						GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

				// The description joins brand and model: brand B with model M gives B[M].
				APIClient.setPushToken(token, Build.BRAND + "[" + Build.MODEL + "]" , Build.SERIAL);

				sharedPreferences.edit().putBoolean(getString(R.string.token_sent_to_server), true).apply();
			}
		}
		catch (Exception e)
		{
			// Any exception from the token or API call clears the flag, so a later run can see the
			// token was not sent.
			Log.d(TAG, "Failed to complete token refresh", e);
			sharedPreferences.edit().putBoolean(getString(R.string.token_sent_to_server), false).apply();
		}
	}
}
