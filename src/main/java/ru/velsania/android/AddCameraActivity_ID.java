/*
 * Collects a GUID and an optional password from a full-screen form and hands them to a background
 * task that calls APIClient.addCameraByGUID. While the call runs, a progress dialog blocks the
 * screen. The result is read back on the UI thread: a nonzero ID finishes the screen, and zero
 * keeps it open with the server's error text.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import net.sevstar.fcam.R;

/**
 * Screen that adds a camera by its GUID and password. On success the result carries the new
 * camera's ID as "cameraID", which AddCameraActivity_WiFi and the camera list read.
 */
public class AddCameraActivity_ID extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The window features above are requested first, because Android refuses
		// requestWindowFeature once content has been set.
		setContentView(R.layout.activity_add_camera_id);

		// save button
		findViewById(R.id.save).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText guidView = (EditText)findViewById(R.id.camera_guid);
				// Only the GUID is trimmed; the password is sent exactly as typed.
				String guid = guidView.getText().toString().trim();
				// An empty GUID is refused here, and nothing is sent.
				if (guid.isEmpty()) {
					guidView.setError("Введите идентификатор камеры");
					guidView.requestFocus();
					return;
				}
				// The password is sent only when it is filled.
				String password = ((EditText)findViewById(R.id.camera_password)).getText().toString();
				// THREAD_POOL_EXECUTOR runs the task alongside other tasks instead of queueing it
				// behind them on the default serial executor. A null password reaches
				// addCameraByGUID as params[1].
				new AddCameraTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, guid, password.isEmpty() ? null : password);
			}
		});
	}

	private class AddCameraTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Filled by addCameraByGUID on the worker thread and read in onPostExecute after the call
		 * has returned.
		 */
		private final StringBuilder error = new StringBuilder();
		private ProgressDialog progressDialog = null;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(AddCameraActivity_ID.this, "", "Добавление камеры...", true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return APIClient.addCameraByGUID(params[0], params[1], error);
		}

		@Override
		protected void onPostExecute(Integer cameraID) {
			progressDialog.dismiss();
			// A cameraID of 0 is taken as failure. Any other value, e.g. 17, is written into the
			// intent that started this screen, and that intent is returned as the result.
			if (cameraID != 0) {
				// return to camera page
				getIntent().putExtra("cameraID", cameraID.intValue());
				setResult(Activity.RESULT_OK, getIntent());
				finish();
			}
			else {
				// The alert shows whatever the API call appended to error; if it appended nothing,
				// the message is empty.
				new AlertDialog.Builder(AddCameraActivity_ID.this).setMessage(error.toString()).setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}
}
