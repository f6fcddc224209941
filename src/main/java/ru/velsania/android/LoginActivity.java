/*
 * Validates the form, then runs a single background sign-in. The task sets the API server, logs
 * in, and fetches the user settings, the categories and, when needed, the cameras, packing them
 * into the result intent. Credentials are saved only after a successful manual sign-in; the demo
 * button takes the same path with APIClient's demo values and saves nothing. A separate
 * dialog-driven task requests password recovery for an e-mail address on the server typed in the
 * form. While a task runs, showProgress cross-fades the progress and form views.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in screen, started by the camera list with request code 1. On success the result carries
 * the cameras and their categories as JSON strings, as the list's onActivityResult reads them. The
 * server address, login and password are kept in the "UserInfo" preferences.
 */
public class LoginActivity extends Activity
{
	/**
	 * Non-null while a sign-in runs. startLogin checks it to refuse a second sign-in, and
	 * onPostExecute or onCancelled reset it.
	 */
	private UserLoginTask mAuthTask = null;

	private EditText mServerView;
	private EditText mLoginView;
	private EditText mPasswordView;
	private View mLoginFormView;
	private View mLoginStatusView;
	private TextView mLoginStatusMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		mServerView = (EditText) findViewById(R.id.server);
		mLoginView = (EditText) findViewById(R.id.login);
		mPasswordView = (EditText) findViewById(R.id.password);
		mLoginFormView = findViewById(R.id.login_form);
		mLoginStatusView = findViewById(R.id.status);
		mLoginStatusMessageView = (TextView) findViewById(R.id.status_message);

		// The fields are prefilled from the last saved sign-in; each key defaults to an empty
		// string when nothing was saved.
		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		mServerView.setText(settings.getString("server", ""));
		mLoginView.setText(settings.getString("login", ""));
		mPasswordView.setText(settings.getString("password", ""));

		findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				attemptLogin();
			}
		});
		findViewById(R.id.demo_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				startLogin(APIClient.demoServerAddress, APIClient.demoLogin, APIClient.demoPassword, false);
			}
		});
		findViewById(R.id.remember_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				askPasswordRecovery();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// The whole app sits behind this screen, so Back leaves the app as its first screen would.
		moveTaskToBack(true);
	}

	/**
	 * Checks the form; an empty field gets an error and nothing is sent.
	 */
	public void attemptLogin()
	{
		// Errors from an earlier attempt are cleared first, so only the fields that are empty now
		// get marked.
		mServerView.setError(null);
		mLoginView.setError(null);
		mPasswordView.setError(null);

		// Only the server address is trimmed; login and password are used exactly as typed, so
		// spaces count.
		String server = mServerView.getText().toString().trim();
		String login = mLoginView.getText().toString();
		String password = mPasswordView.getText().toString();

		View focusView = null;
		// The checks run bottom-up, so when several fields are empty, focus ends on the topmost
		// one. Every empty field still shows its own error.
		if (TextUtils.isEmpty(password))
		{
			mPasswordView.setError("Введите пароль");
			focusView = mPasswordView;
		}
		if (TextUtils.isEmpty(login))
		{
			mLoginView.setError("Введите логин");
			focusView = mLoginView;
		}
		if (TextUtils.isEmpty(server))
		{
			mServerView.setError("Введите адрес сервера");
			focusView = mServerView;
		}

		if (focusView != null)
			focusView.requestFocus();
		else
			startLogin(server, login, password, true);
	}

	protected void startLogin(String server, String login, String password, boolean keepCredentials)
	{
		// Only one sign-in at a time; the field is cleared when the task ends.
		if (mAuthTask != null)
			return;

		mLoginStatusMessageView.setText(R.string.progress);
		showProgress(true);
		mAuthTask = new UserLoginTask(server, login, password, keepCredentials);
		// The single null Void argument only satisfies execute's varargs; the task takes its input
		// from its constructor.
		mAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	protected void askPasswordRecovery()
	{
		// Recovery needs a server to ask, so an empty address is refused with the same field error
		// as sign-in.
		final String server = mServerView.getText().toString().trim();
		if (TextUtils.isEmpty(server))
		{
			mServerView.setError("Введите адрес сервера");
			mServerView.requestFocus();
			return;
		}

		final EditText emailView = new EditText(this);
		emailView.setHint("Электронная почта");
		new AlertDialog.Builder(this).setTitle("Восстановление пароля").setView(emailView)
			.setPositiveButton("Восстановить", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// server and emailView are final so this listener can read them. The e-mail is
					// sent trimmed, and an empty address is not checked here.
					new PasswordRecoveryTask(server, emailView.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			})
			.setNegativeButton("Отмена", null)
			.show();
	}

	protected void showMessage(String message)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Shows the progress UI and hides the login form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// Both views are made visible before animating so that the fade-in can be seen. Each
		// listener then sets the final visibility, GONE for the view that faded out.
		mLoginStatusView.setVisibility(View.VISIBLE);
		mLoginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});

		mLoginFormView.setVisibility(View.VISIBLE);
		mLoginFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

	public class UserLoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String mServer;
		private final String mLogin;
		private final String mPassword;
		private final boolean mKeepCredentials;
		private final StringBuilder mError = new StringBuilder();
		private final Intent mResult = new Intent();

		UserLoginTask(String server, String login, String password, boolean keepCredentials)
		{
			mServer = server;
			mLogin = login;
			mPassword = password;
			mKeepCredentials = keepCredentials;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			APIClient.setServerAddress(mServer);
			if (!APIClient.login(mLogin, mPassword, mError))
				return false;

			APIClient.getUserSettings();
			// In category mode the list fetches the cameras of one category at a time itself.
			JSONObject cameraCategories = APIClient.getCameraCategories();
			// If the categories request returns null or lacks the CategoryModeIsActive key, the
			// flat camera list is fetched instead. A failed camera fetch just leaves the "cameras"
			// extra out and still counts as success.
			if (cameraCategories == null || !cameraCategories.has("CategoryModeIsActive"))
			{
				JSONArray cameras = APIClient.getCameras();
				if (cameras != null)
					mResult.putExtra("cameras", cameras.toString());
			}
			if (cameraCategories != null)
				mResult.putExtra("cameraCategories", cameraCategories.toString());
			// Once login has succeeded, the result is true whatever the later fetches returned;
			// the list receives whichever extras were set.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Cleared before anything else, so after a failed attempt the user can press sign-in
			// again.
			mAuthTask = null;

			if (success)
			{
				if (mKeepCredentials)
				{
					SharedPreferences.Editor editor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
					editor.putString("server", mServer);
					editor.putString("login", mLogin);
					editor.putString("password", mPassword);
					// commit writes synchronously on the UI thread, before the screen finishes.
					editor.commit();
				}

				// Started after every successful sign-in, the demo included.
				startService(new Intent(LoginActivity.this, RegistrationIntentService.class));

				setResult(RESULT_OK, mResult);
				finish();
			}
			else
			{
				showProgress(false);
				// A generic message is used when login appended no error text.
				showMessage(mError.length() > 0 ? mError.toString() : "Не удалось войти");
			}
		}

		@Override
		protected void onCancelled()
		{
			// The form comes back as it does on failure, but no message is shown.
			mAuthTask = null;
			showProgress(false);
		}
	}

	private class PasswordRecoveryTask extends AsyncTask<Void, Void, Boolean>
	{
		private final String mServer;
		private final String mEmail;

		PasswordRecoveryTask(String server, String email)
		{
			mServer = server;
			mEmail = email;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// The typed server is passed to APIClient before the request, as in UserLoginTask.
			APIClient.setServerAddress(mServer);
			return APIClient.requestPasswordRecovery(mEmail);
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// The success text echoes the trimmed e-mail address that was sent.
			showMessage(success ? "Инструкции по восстановлению пароля отправлены на " + mEmail : "Не удалось восстановить пароль");
		}
	}
}
