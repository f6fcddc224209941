/*
 * Base screen for settings forms. Subclasses supply a layout through getLayoutResourceID() and the
 * work through save(). This class wires the back and save buttons, runs save() on an AsyncTask,
 * and swaps the form for a progress view meanwhile. A null or empty string from save() finishes
 * the activity; any other string is shown in a dialog and the form comes back. Only one save runs
 * at a time, tracked by mSaveTask, which is cleared when the task ends or is cancelled.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import net.sevstar.fcam.R;

public class SettingsActivity extends Activity
{
	private SaveTask mSaveTask = null;
	/**
	 * Written by save() on the worker thread and read on the main thread when the task posts its
	 * result.
	 */
	private String mError;

	private View mFormView;
	private View mStatusView;
	private TextView mStatusMessageView;
	/**
	 * Subclasses set this false to make the back key do nothing instead of closing the screen.
	 */
	protected boolean finishOnBack = true;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The default of zero skips setContentView, leaving the buttons unwired and the view
		// fields null.
		int id = getLayoutResourceID();
		if (id > 0)
		{
			setContentView(id);

			findViewById(R.id.back).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
			findViewById(R.id.save).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					asyncSave();
				}
			});

			// showProgress() uses these, so asyncSave() needs a layout that defines form, status
			// and status_message.
			mFormView = findViewById(R.id.form);
			mStatusView = findViewById(R.id.status);
			mStatusMessageView = (TextView) findViewById(R.id.status_message);
		}
	}

	protected int getLayoutResourceID()
	{
		return 0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu  menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login, menu);
		return true;
	}

	public void asyncSave()
	{
		// A second tap while a save is running is ignored.
		if (mSaveTask != null)
			return;

		boolean cancel = false;
		View focusView = null;
		// cancel is always false here, so every call reaches the else branch.
		if (cancel)
		{
			// There was an error; don't attempt to save and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else
		{
			// Show a progress spinner, and kick off a background task to
			// perform the save.
			mStatusMessageView.setText(R.string.progress);
			showProgress(true);
			mSaveTask = new SaveTask();
			// From Honeycomb on, execute() runs tasks one after another on a single shared thread;
			// the thread pool lets this save run beside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			else
				mSaveTask.execute((Void) null);
		}
	}

	/**
	 * Shows the progress UI and hides the form.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show)
	{
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
		// for very easy animations. If available, use these APIs to fade-in
		// the progress spinner.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

			// Both views are made visible before fading so the animation can be seen; the end
			// listeners then settle each into VISIBLE or GONE.
			mStatusView.setVisibility(View.VISIBLE);
			mStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mFormView.setVisibility(View.VISIBLE);
			mFormView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Runs on the AsyncTask worker thread; null or an empty string means success. This default
	 * saves nothing, so the screen just closes.
	 */
	protected String save()
	{
		return null;
	}
	
	/**
	 * Gives the inner task the outer activity as the Context for its dialog.
	 */
	protected SettingsActivity getSettingsActivity()
	{
		return this;
	}
	
	// accessible inner class
	public class SaveTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			mError = save();
			// For example, null or "" gives true and the activity finishes, while any message
			// gives false and is shown.
			return (mError != null && !mError.isEmpty()) ? false : true;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			// Cleared first so that the save button works again after an error.
			mSaveTask = null;

			if (success)
				finish();
			else
			{
				showProgress(false);
				// The button only dismisses the dialog; the form is already restored by
				// showProgress(false).
				new AlertDialog.Builder(getSettingsActivity()).setMessage(mError).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).show();
			}
		}

		@Override
		protected void onCancelled()
		{
			mSaveTask = null;
			showProgress(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always consumed; with finishOnBack false the key does nothing.
			if (finishOnBack)
			finish();
			res = true;
		}
		else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

}
