/*
 * onCreate parses the extras and finds this camera in the JSON list to title the screen and build
 * its device menu. It then wires gestures to CameraPlayer and starts ServerTimeTask. That task
 * records the server clock and zone offset, starts the Events feed for the timeline and triggers
 * the first PlayTask. Every play request, whether from the pickers, a timeline drag or the task,
 * goes through PlayTask. PlayTask fetches a stream URL in the background and swaps it in on the UI
 * thread, closing the previous stream with CloseTranslation. The player's ready or error callback
 * closes the progress dialog opened for each request.
 */
package ru.velsania.android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one camera, live or from the archive, with its event timeline along the bottom. Extras:
 * "cameraID", "cameras" (JSON) and, optionally, "requiredArchiveDateString" (yyyyMMddHHmmss, GMT).
 * Leaving with «Выход» returns "logout" = true.
 */
public class MainActivity extends FragmentActivity {

	public static final int MENU_ARCHIVE = Menu.FIRST;
	public static final int MENU_EVENTS = Menu.FIRST + 1;
	public static final int MENU_SUPPORT = Menu.FIRST + 2;
	public static final int MENU_EXIT = Menu.FIRST + 3;
	// Controlled device i of the camera gets the item ID MENU_DEVICE + i.
	public static final int MENU_DEVICE = Menu.FIRST + 100;

	// Server clock, read by DatePickerFragment and TimePickerFragment. Until the server answers,
	// the device clock and 0.
	public int serverTimeZoneOffset = 0;
	public Date serverDateTime = new Date();
	// elapsedRealtime when serverDateTime was taken
	protected long serverDateTimeSetAt = SystemClock.elapsedRealtime();

	protected int cameraID = 0;
	protected String camerasJSON = null;
	/**
	 * The index of the matching entry in camerasJSON, passed to the support screen; it stays 0
	 * when no entry matches.
	 */
	protected int cameraNumber = 0;
	protected JSONArray controlledDevices = null;

	protected CameraPlayer cameraPlayer = null;
	protected String streamURL = null;
	protected TimelineView timeline = null;
	protected Events events = null;
	protected ProgressDialog progressDialog = null;
	protected PopupMenu mainMenu = null;
	protected ScaleGestureDetector scaleGestureDetector = null;
	protected GestureDetector gestureDetector = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeping the screen on is the default; only a saved false in "UserInfo" turns it off.
		if (getSharedPreferences("UserInfo", MODE_PRIVATE).getBoolean("keepScreenOn", true))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		Date archiveDate = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			cameraID = extras.getInt("cameraID");
			camerasJSON = extras.getString("cameras");
			String requiredArchiveDateString = extras.getString("requiredArchiveDateString");
			if (requiredArchiveDateString != null) {
				// The extra is read as GMT. A string that fails to parse leaves archiveDate null,
				// so playback starts live.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					archiveDate = dateFormat.parse(requiredArchiveDateString);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// find this camera in the list
		if (camerasJSON != null) {
			try {
				JSONArray cameras = new JSONArray(camerasJSON);
				for (int i = 0; i < cameras.length(); i++) {
					JSONObject camera = cameras.getJSONObject(i);
					// optInt gives 0 for a missing CameraID. The first matching camera wins. On a
					// JSON error the name stays unset and no device items are added.
					if (camera.optInt("CameraID") == cameraID) {
						cameraNumber = i;
						controlledDevices = camera.optJSONArray("ControlledDevices");
						((TextView) findViewById(R.id.camera_name)).setText(camera.optString("Name"));
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		timeline = (TimelineView) findViewById(R.id.timeline);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Подключение...");
		progressDialog.setCancelable(true);

		cameraPlayer = new CameraPlayer(this);
		cameraPlayer.onReadyListener = new CameraPlayer.OnReadyListener() {
			@Override
			public void onReady() {
				progressDialog.dismiss();
			}
		};
		cameraPlayer.onErrorListener = new CameraPlayer.OnErrorListener() {
			@Override
			public void onError() {
				showPlayError();
			}
		};

		// zoom and pan of the video
		scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				cameraPlayer.changeScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				cameraPlayer.changePos(distanceX, distanceY);
				return true;
			}
		});

		// main menu
		mainMenu = new PopupMenu(this, findViewById(R.id.menu_button));
		mainMenu.getMenu().add(Menu.NONE, MENU_ARCHIVE, Menu.NONE, "Архив");
		mainMenu.getMenu().add(Menu.NONE, MENU_EVENTS, Menu.NONE, "События");
		if (APIClient.ENABLE_SUPPORT)
			mainMenu.getMenu().add(Menu.NONE, MENU_SUPPORT, Menu.NONE, "Сообщить о проблеме");
		// Device items get the IDs MENU_DEVICE + i; e.g. the third device becomes Menu.FIRST +
		// 102, and the click handler recovers i by subtraction.
		if (controlledDevices != null) {
			for (int i = 0; i < controlledDevices.length(); i++)
				mainMenu.getMenu().add(Menu.NONE, MENU_DEVICE + i, Menu.NONE, controlledDevices.optJSONObject(i).optString("Name"));
		}
		mainMenu.getMenu().add(Menu.NONE, MENU_EXIT, Menu.NONE, "Выход");
		mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				int itemID = item.getItemId();
				if (itemID == MENU_ARCHIVE) {
					// the pickers start from the server's current time
					serverDateTime = getServerDateTimeNow();
					// Re-basing both fields leaves getServerDateTimeNow's result unchanged, while
					// serverDateTime itself becomes the current server time that the pickers read.
					serverDateTimeSetAt = SystemClock.elapsedRealtime();
					DatePickerFragment fragment = new DatePickerFragment();
					fragment.callbackActivity = MainActivity.this;
					fragment.show(getSupportFragmentManager(), "datePicker");
				}
				else if (itemID == MENU_EVENTS) {
					Intent intent = new Intent(MainActivity.this, EventListActivity.class);
					intent.putExtra("cameras", camerasJSON);
					ArrayList<Integer> selectedCameraIDs = new ArrayList<Integer>();
					selectedCameraIDs.add(cameraID);
					intent.putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
					startActivity(intent);
				}
				else if (itemID == MENU_SUPPORT) {
					Intent intent = new Intent(MainActivity.this, SupportRequestActivity.class);
					intent.putExtra("cameras", camerasJSON);
					intent.putExtra("currentCameraNumber", cameraNumber);
					startActivity(intent);
				}
				else if (itemID == MENU_EXIT) {
					Intent data = new Intent();
					data.putExtra("logout", true);
					setResult(RESULT_OK, data);
					finish();
				}
				else if (itemID >= MENU_DEVICE) {
					int deviceID = controlledDevices.optJSONObject(itemID - MENU_DEVICE).optInt("ID");
					new ControlledDevice(MainActivity.this, deviceID, cameraID).call();
				}
				return true;
			}
		});
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mainMenu.show();
			}
		});

		// Playback starts once the server time is known, so that an archive URL gets the server's
		// offset.
		progressDialog.show();
		// archiveDate from the extras is carried through the task, so the requested moment plays
		// once the clock is set.
		new ServerTimeTask(archiveDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Plays this camera's archive from the given moment. Called by TimePickerFragment and
	 * TimelineView.
	 */
	public void playCameraArchive(Date date) {
		// The timeline moves at once, before the URL arrives, so it shows the requested moment
		// while loading.
		timeline.setTime(date, serverTimeZoneOffset);
		progressDialog.show();
		new PlayTask(date).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void playLive() {
		timeline.setTime(getServerDateTimeNow(), serverTimeZoneOffset);
		progressDialog.show();
		new PlayTask(null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected Date getServerDateTimeNow() {
		// Server time advances with elapsedRealtime since the last sync, so changes to the device
		// clock do not shift it; e.g. a server time of 12:00:00 taken 90000 ms ago gives 12:01:30.
		return new Date(serverDateTime.getTime() + SystemClock.elapsedRealtime() - serverDateTimeSetAt);
	}

	/**
	 * Stops the current stream, if any, and closes its URL on the server.
	 */
	protected void stopStream() {
		if (streamURL != null) {
			cameraPlayer.stop();
			// The URL is closed on a worker thread and then forgotten, so a second call does
			// nothing.
			new CloseTranslation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, streamURL);
			streamURL = null;
		}
	}

	protected void showPlayError() {
		progressDialog.dismiss();
		Toast.makeText(this, "Не удалось воспроизвести камеру", Toast.LENGTH_LONG).show();
	}

	protected int getBufferSizeInKB() {
		// 256 KB unless the user settings give AndroidBufferSizeInKB
		int bufferSizeInKB = 256;
		// isNull is true for a missing key or a JSON null, so either keeps the default. A value
		// that getInt cannot convert is ignored the same way.
		if (APIClient.userSettings != null && !APIClient.userSettings.isNull("AndroidBufferSizeInKB")) {
			try {
				bufferSizeInKB = APIClient.userSettings.getInt("AndroidBufferSizeInKB");
			} catch (Exception ex) {
				/* Игнорируем */
			}
		}
		return bufferSizeInKB;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so pinch and drag can run together. Returning true keeps
		// the gesture's later events coming here.
		scaleGestureDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		cameraPlayer.updateSurfaceView();
	}

	@Override
	protected void onDestroy() {
		stopStream();
		if (events != null) {
			events.interrupt();
			events = null;
		}
		// Dismissed here so that the dialog is not left attached to a destroyed window.
		progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Reads the server time, then starts the timeline's events and the playback: live, or the
	 * archive from archiveDate when one was given.
	 */
	private class ServerTimeTask extends AsyncTask<Void, Void, Boolean> {
		protected Date archiveDate;
		protected int timeZoneOffset = 0;
		protected Date dateTime = null;
		protected long dateTimeSetAt = 0;

		public ServerTimeTask(Date archiveDate) {
			this.archiveDate = archiveDate;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject obj = APIClient.getServerDateTime();
				if (obj != null && !obj.isNull("ServerTime") && !obj.isNull("TimeOffset")) {
					// ServerTime is in the server's zone, TimeOffset in seconds
					timeZoneOffset = obj.getInt("TimeOffset");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// The first zone ID with that raw offset is used to parse ServerTime; e.g.
					// 10800 s becomes 10800000 ms, a UTC+3 zone. If no zone matches, the device
					// zone is used.
					String[] timeZones = TimeZone.getAvailableIDs(timeZoneOffset * 1000);
					if (timeZones != null && timeZones.length > 0)
						format.setTimeZone(TimeZone.getTimeZone(timeZones[0]));
					dateTime = format.parse(obj.getString("ServerTime"));
					dateTimeSetAt = SystemClock.elapsedRealtime();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any exception is logged and turns into false, because dateTime stays null.
			return dateTime != null;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Guards against touching views after the user has left during the request.
			if (isDestroyed())
				return;
			if (success) {
				serverTimeZoneOffset = timeZoneOffset;
				serverDateTime = dateTime;
				serverDateTimeSetAt = dateTimeSetAt;
			}

			// Even when the time was not read, events and playback start with the device clock and
			// offset 0.
			events = new Events(MainActivity.this, timeline, cameraID, serverTimeZoneOffset);
			timeline.setEvents(events);
			events.start();

			if (archiveDate != null)
				playCameraArchive(archiveDate);
			else
				playLive();
		}
	}

	/**
	 * Gets the stream URL off the UI thread (date null: live), then leaves the current stream and
	 * plays the new one.
	 */
	private class PlayTask extends AsyncTask<Void, Void, String> {
		protected Date date;

		public PlayTask(Date date) {
			this.date = date;
		}

		@Override
		protected String doInBackground(Void... params) {
			StringBuilder error = new StringBuilder();
			if (date == null)
				return APIClient.getTranslationURL(cameraID, null, 0, "H264", false, error);
			return APIClient.getTranslationURL(cameraID, date, serverTimeZoneOffset, "H264", false, error);
		}

		@Override
		protected void onPostExecute(String url) {
			if (isDestroyed()) {
				// the screen is gone: only give the URL back
				if (url != null)
					new CloseTranslation().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				return;
			}
			// The old stream stops only once this task ends, and also on failure, so a failed
			// switch leaves the screen without video.
			stopStream();
			if (url == null) {
				showPlayError();
				return;
			}
			streamURL = url;
			// streamURL is set before start, so stopStream can close it later even if the player
			// fails.
			cameraPlayer.start(url, getBufferSizeInKB());
		}
	}
}
