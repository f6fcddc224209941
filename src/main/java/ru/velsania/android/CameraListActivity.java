/*
 * Shows the user's cameras as a grid of tiles with snapshot thumbnails, optionally filtered by
 * category, and handles login, deep links, a radio stream and navigation. Control starts in
 * onCreate or onNewIntent and goes to either login() or reload(). reload() starts GetCamerasTask,
 * which fills allCameras and cameraCategories off the UI thread and then calls onCamerasUpdated on
 * it. onCamerasUpdated derives and orders the categories, reloadLayout sets up the buttons and the
 * category menu, and reloadGrid filters cameras by selectedCategoryIndex, builds the tiles and
 * starts a SnapshotLoader thread to fill them. Child screens report back through onActivityResult
 * under request codes 1 to 4. The static radioPlayer and categoryModeIsActive are shared by every
 * instance of the class.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

public class CameraListActivity extends NavActivity
{
	/**
	 * Null means the radio is stopped. The play button creates and releases the player, and
	 * onPause and onResume only pause and restart a player that already exists. Because the field
	 * is static, a playing stream outlives a recreated activity.
	 */
	public static MediaPlayer radioPlayer = null;

	/**
	 * When true, the server's categories drive loading: GetCamerasTask fetches only the cameras of
	 * the selected category. It is set from the "CategoryModeIsActive" marker key in a login
	 * result and reset to false at the start of each successful login result.
	 */
	public static boolean categoryModeIsActive = false;

	protected PopupMenu catMenu;

	/**
	 * Set after a thumbnail load runs out of memory. From then on, reloadGrid starts no
	 * SnapshotLoader for the rest of this instance's life.
	 */
	protected boolean disableThumbnails = false;

	/**
	 * Starts at 400 px and is raised in onCreate to half the screen width if that is larger.
	 * reloadGrid uses it as the minimum tile width when counting columns, and SnapshotLoader uses
	 * it as the side of the square thumbnail bitmap.
	 */
	protected int minCameraViewWidth = 400;

	/**
	 * The cameras currently shown. Each tile's FrameLayout tag is an index into this array, so it
	 * must not change between building the grid and SnapshotLoader reading it.
	 */
	public JSONArray cameras = null;
	/**
	 * The full camera list. It is replaced only by a non-empty fetch result, so a failed or empty
	 * fetch keeps the previous list.
	 */
	protected JSONArray allCameras = null;

	/**
	 * Maps each category name to a JSONArray of camera IDs. A category's position in key iteration
	 * is its index for selectedCategoryIndex, for the popup menu item IDs and for names() in
	 * GetCamerasTask.
	 */
	protected JSONObject cameraCategories = null;
	protected GridLayout gridLayout = null;
	protected SnapshotLoader snapshotLoader = null;
	/**
	 * 0 means no camera is pending. When nonzero, reloadGrid opens the matching camera once by
	 * simulating a tap, then resets this to 0.
	 */
	protected int requiredCameraID = 0;
	/**
	 * Sent with the next camera opened from the grid and then cleared, so only one MainActivity
	 * launch receives it.
	 */
	protected String requiredArchiveDateString = null;

	/**
	 * -1 shows all cameras. Any other value is a position in cameraCategories' key order.
	 */
	protected int selectedCategoryIndex = -1;

	/**
	 * Time of the last reload in seconds since the epoch. onRestart compares it against a
	 * five-minute limit.
	 */
	protected long lastReloadTS = 0;

	/**
	 * Blocks a second LoginActivity while one is open. It is cleared when request code 1 returns.
	 */
	private boolean isLoginStarted = false;

	/**
	 * Filled by reloadLayout from the user settings. The radio button's data source reads it.
	 */
	public String radioURL = null;

	/**
	 * Derives categories when the server gave none, puts them in display order, and then lays out
	 * the screen. In category mode with an out-of-range index, it starts a new fetch instead of
	 * laying out.
	 */
	protected  void onCamerasUpdated()
	{
		if((cameraCategories == null || cameraCategories.length() == 0)
				&& allCameras != null && allCameras.length() > 0)
        {
            // Groups camera IDs by AccountObjectName. A camera without that key, or whose read
            // throws, goes into the "" group.
            Map<String, JSONArray> objects = new HashMap<>();
            for (int i = 0; i < allCameras.length(); i++) {
                String objectName = "";
                try {
                    if(allCameras.getJSONObject(i).has("AccountObjectName"))
                        objectName = allCameras.getJSONObject(i).getString("AccountObjectName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray arr;
                if (objects.containsKey(objectName)) {
                    arr = objects.get(objectName);
                } else {
                    arr = new JSONArray();
                    objects.put(objectName, arr);
                }

				// optJSONObject gives null for a non-object entry, and that entry is skipped.
				// optInt gives 0 when a camera has no CameraID.
				JSONObject camera = allCameras.optJSONObject(i);
				if(camera != null)
                    arr.put(camera.optInt("CameraID"));
            }

            // Groups become categories only when there are at least two. For example, cameras from
            // objects "A" and "B" plus one with no object give categories "A", "B" and "Другие
            // камеры". Cameras that all share one object fall through to the single-category
            // fallback below.
            if(objects.keySet().size() > 1)
			{
				cameraCategories = new JSONObject();
				// The TreeSet puts the non-empty names in natural String order. The "" group is
				// skipped here and added afterwards under its own name.
				SortedSet<String> keys = new TreeSet<>(objects.keySet());
				for (String key : keys) {
					if(key.length() > 0)
					{
						try {
							cameraCategories.put(key, objects.get(key));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if(objects.containsKey("")) {
					String key = "Другие камеры";
					try {
						cameraCategories.put(key, objects.get(""));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// Reached when there was only one group, or when no category could be added. Every
			// camera ID goes under the one name "Мои камеры".
			if(cameraCategories == null || cameraCategories.length() == 0)
			{
				cameraCategories = new JSONObject();
				JSONArray arr = new JSONArray();
				for (int i = 0; i < allCameras.length(); i++) {
					JSONObject camera = allCameras.optJSONObject(i);
					if(camera != null)
						arr.put(camera.optInt("CameraID"));
				}

				try {
					cameraCategories.put("Мои камеры", arr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }

		if(cameraCategories != null && cameraCategories.length() > 0)
		{
			ArrayList<String> firstList = new ArrayList<>();
			ArrayList<String> list = new ArrayList<>();

			Iterator keysIterator = cameraCategories.keys();
			while(keysIterator.hasNext())
			{
				String catName = (String)keysIterator.next();
				// "Избранное" always goes to the front of firstList and "Мои камеры" to its end,
				// so their relative order does not depend on key iteration order.
				if(catName.compareTo("Избранное") == 0)
						firstList.add(0, catName);
				else if(catName.compareTo("Мои камеры") == 0)
						firstList.add(catName);
				else
						list.add(catName);
			}
			// Natural String order, the same as Collections.sort(list) without a comparator.
			Collections.sort(list, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});

			// Inserting at index i places the special categories ahead of the sorted ones, keeping
			// their firstList order. For example, with both present and others "A" and "B", the
			// final order is "Избранное", "Мои камеры", "A", "B".
			if(firstList.size() > 0)
			    for(int i=0; i<firstList.size(); i++)
			        list.add(i, firstList.get(i));

			// The categories are copied into a new object in list order, so that later index-based
			// lookups walk them in this display order.
			JSONObject newCategories = new JSONObject();
			for(int i=0; i<list.size(); i++)
			{
				try {
					newCategories.put(list.get(i), cameraCategories.get(list.get(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			cameraCategories = newCategories;

			// Category mode needs a valid category before it can load cameras. An out-of-range
			// index is reset to 0 and a fetch starts. The return skips the layout, because the
			// fetch's onPostExecute calls this method again.
			if(categoryModeIsActive)
			{
				if (selectedCategoryIndex < 0 || selectedCategoryIndex >= cameraCategories.length())
				{
					selectedCategoryIndex = 0;
					reload();
					return;
				}
			}
		}

		reloadLayout();
	}

	@Override
	protected int getLayoutResourceID()
	{
		return R.layout.activity_camera_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Points the player library at the same log message store that support requests use.
		ForpostPlayer.logMessages = SupportRequestActivity.logMessages;

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// Cameras passed in by the launching screen are used as the initial shown list. Only
			// allCameras, filled by a fetch or a login result, feeds the grid.
			String camerasJSON = extras.getString("cameras");
			if(camerasJSON != null) {
				try {
					cameras = new JSONArray(camerasJSON);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

        gridLayout = (GridLayout) findViewById(R.id.grid_layout);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // For example, a 1080 px wide screen gives max(540, 400) = 540. The value is fixed here,
	    // so after rotation to 1920 px reloadGrid fits 1920 / 540 = 3 columns.
	    minCameraViewWidth = (metrics.widthPixels/2) > minCameraViewWidth ? (metrics.widthPixels/2) : minCameraViewWidth;

		mLayout = (LinearLayout) findViewById(R.id.list_layout);
		mStatusView = findViewById(R.id.status);

		mStatusMessageView = (TextView) findViewById(R.id.status_message);
		mStatusMessageView.setText(R.string.progress);

		findViewById(R.id.search_camera_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearchRequested();
			}
		});

        // A final reference that the anonymous listeners below use as their Context.
        final CameraListActivity activity = this;
		findViewById(R.id.add_camera_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Both choices start a camera-adding flow, either WiFi setup first or ID entry.
                // Both use request code 3, whose cameraID result triggers a reload that opens the
                // new camera.
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("");
                alertDialog.setMessage("Настроить подключение камеры к сети WiFi?");

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Настроить", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(activity, AddCameraActivity_WiFi.class);
                        startActivityForResult(intent, 3);
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Пропустить", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent intent = new Intent(activity, AddCameraActivity_ID.class);
                        startActivityForResult(intent, 3);
                    }
                });

                alertDialog.show();
            }
		});

		findViewById(R.id.play_radio_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Looked up again inside the click, so the player listeners below can switch the
				// icon back when playback fails.
				ImageButton ibtn = (ImageButton)findViewById(R.id.play_radio_button);
				try
				{
					// One button toggles playback. prepareAsync() readies the stream off the UI
					// thread, then the prepared listener starts playback. The stop branch releases
					// the player and nulls it so the next tap builds a new one.
					if(radioPlayer == null)
					{
						radioPlayer = new MediaPlayer();
						radioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
						{
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra)
							{
								android.util.Log.d("radioPlayer", "onError: what" + what + ", extra=" + extra);
								// The failed player is dropped like a stopped one, so onPause and
								// onResume leave it alone and the next tap tries again.
								mp.release();
								radioPlayer = null;
								ibtn.setImageResource(R.drawable.play_button);
								return false;
							}
						});
						radioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
						{
							@Override
							public void onPrepared(MediaPlayer mp)
							{
								android.util.Log.d("radioPlayer", "onPrepared");
								mp.start();
							}
						});
						radioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
						{
							@Override
							public void onBufferingUpdate(MediaPlayer mp, int percent)
							{
								android.util.Log.d("radioPlayer", "onBufferingUpdateListener: percent=" + percent);
							}
						});
						radioPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener()
						{
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra)
							{
								android.util.Log.d("radioPlayer", "onInfo: what=" + what + ", extra=" + extra);
								return false;
							}
						});
						// The data source is radioURL. reloadLayout shows the radio controls only
						// when that value is non-empty.
						radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						radioPlayer.setDataSource(radioURL);
						radioPlayer.prepareAsync();
						// The icon switches to pause as soon as preparation starts, before any
						// sound plays. onError and the catch block switch it back.
						ibtn.setImageResource(R.drawable.pause_button);
					}
					else
					{
						radioPlayer.pause();
						radioPlayer.release();
						radioPlayer = null;
						ibtn.setImageResource(R.drawable.play_button);
					}
				} catch(Exception e)
				{
					android.util.Log.d("", e.getMessage());
					// A player that failed is dropped too, as in onError.
					if(radioPlayer != null)
					{
						radioPlayer.release();
						radioPlayer = null;
					}
					ibtn.setImageResource(R.drawable.play_button);
				}
			}
		});

		// A deep link carries a session ID plus an optional camera and archive date. A successful
		// login with it stores the camera to open and the date to pass. On failure the server
		// address is reset, and the session check below then sends the user to login.
		if(extras != null)
		{
			String sid = extras.getString("sid");
			int camid = extras.getInt("camid");
			String archive = extras.getString("archive");

			if(sid != null)
			{
				APIClient.setServerAddress("cameras.example");
				StringBuilder error = new StringBuilder();
				if(APIClient.loginWithSessionID(sid, error))
				{
					requiredCameraID = camid;
					requiredArchiveDateString = archive;
				}
				else
					APIClient.setServerAddress(null);
			}
		}

		// Without a session, the user goes to login. Otherwise cameras are fetched straight away.
		String sessionID = APIClient.getSessionID();
		if(sessionID == null || sessionID.isEmpty())
		{
			login();
		}
		else
		{
			reload();
		}
	}

	/**
	 * Opens the chosen child screen with request code 4 and tags it with the menu item ID. Exit
	 * logs out, which reopens login. The method always returns true.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		Intent intent = null;

		int id = item.getItemId();
		if (id == R.id.nav_events)
		{
			intent = new Intent(this, EventListActivity.class);
		}
		else if (id == R.id.nav_multiscreen)
		{
			intent = new Intent(this, CameraGridActivity.class);
			// The multiscreen view receives the currently shown subset, not allCameras.
			if(cameras != null)
				intent.putExtra("cameras", cameras.toString());
		}
		else if (id == R.id.nav_settings)
		{
			intent = new Intent(this, SettingsListActivity.class);
		}
		else if (id == R.id.nav_exit)
		{
			logout();
		}

		// A child screen can return an itemID under code 4. onActivityResult then re-dispatches it
		// here, which lets users move from one navigation screen to the next.
		if(intent != null) {
			intent.putExtra("menuItemId", id);
			startActivityForResult(intent, 4);
		}

		return true;
	}

	@Override
	public boolean onSearchRequested()
	{
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		// Starts the system search with " " as the initial query, selected so that typing replaces
		// it.
		searchManager.startSearch(" ", true, this.getComponentName(), null, false);

		return true;
	}

	/**
	 * Handles a deep link sent to an already running instance. Unlike onCreate, it reloads
	 * immediately on success and logs out on failure.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		SupportRequestActivity.addLogMessage("CameraListActivity.onNewIntent");
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			SupportRequestActivity.addLogMessage("CameraListActivity.onNewIntent: extras is not null");
			String sid = extras.getString("sid");
			int camid = extras.getInt("camid");
			String archive = extras.getString("archive");

			if(sid != null)
			{
				SupportRequestActivity.addLogMessage("CameraListActivity.onNewIntent: sid is not null");
				APIClient.setServerAddress("cameras.example");
				StringBuilder error = new StringBuilder();
				SupportRequestActivity.addLogMessage("CameraListActivity.onNewIntent: before loginWithSessionID");
				if(APIClient.loginWithSessionID(sid, error))
				{
					requiredCameraID = camid;
					requiredArchiveDateString = archive;
					reload();
				}
				else
				{
					APIClient.setServerAddress(null);
					logout();
				}
				SupportRequestActivity.addLogMessage("CameraListActivity.onNewIntent: after loginWithSessionID");
			}
		}

		super.onNewIntent(intent);
	}

	/**
	 * Both logout and onRestart can call this. The flag ensures only one LoginActivity, request
	 * code 1, is started until its result arrives.
	 */
	protected void login()
	{
		if(!isLoginStarted)
		{
			isLoginStarted = true;

			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Ends the session, returns to the all-cameras view and opens login. It blanks the stored
	 * credentials only when the "resetCredentials" preference is true.
	 */
	protected void logout()
	{
		APIClient.logout();
		selectedCategoryIndex = -1;

		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		if(settings.getBoolean("resetCredentials", false))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("login", "");
			editor.putString("password", "");
			editor.commit();
		}

		login();
	}

	@Override
	protected void onRestart()
	{
		SupportRequestActivity.addLogMessage("CameraListActivity.onRestart");
		super.onRestart();

		// A lost session sends the user to login. Otherwise the list is refreshed if more than 300
		// s have passed, for example a reload at 1000 s and a restart at 1400 s gives 400 s, so it
		// reloads.
		String sessionID = APIClient.getSessionID();
		if(sessionID == null || sessionID.isEmpty())
		{
			logout();
		}
		else if((System.currentTimeMillis()/1000 - lastReloadTS) > 5*60)
		{
			reload();
		}
	}

	/**
	 * Non-null while a camera is open in MainActivity. onPause and onResume then leave the radio
	 * alone. It is cleared when request code 2 returns.
	 */
	protected Intent mainActivityIntent = null;

	/**
	 * Request codes: 1 is login, 2 is the camera view, 3 is adding a camera, and 4 is the
	 * navigation screens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 1)
		{
			isLoginStarted = false;
			String sessionID = APIClient.getSessionID();
			if(sessionID != null && !sessionID.isEmpty())
			{
				// A new login discards the earlier cameras, categories and mode before reading
				// what LoginActivity returned.
				allCameras = null;
				cameraCategories = null;
				categoryModeIsActive = false;

				// When LoginActivity already fetched the cameras, they are used directly, with no
				// second network request. The timestamp is set here as reload() would set it.
				if(data != null && data.getStringExtra("cameras") != null)
				{
					String camerasJSON = data.getStringExtra("cameras");
					try {
						allCameras = new JSONArray(camerasJSON);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String cameraCategoriesJSON = data.getStringExtra("cameraCategories");
					if(cameraCategoriesJSON != null) {
						try {
							cameraCategories = new JSONObject(cameraCategoriesJSON);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					lastReloadTS = System.currentTimeMillis() / 1000;

					onCamerasUpdated();
				}
				else
				{
					if(data != null && data.getStringExtra("cameraCategories") != null)
					{
						String cameraCategoriesJSON = data.getStringExtra("cameraCategories");
						if(cameraCategoriesJSON != null) {
							try {
								cameraCategories = new JSONObject(cameraCategoriesJSON);
								// The marker key switches on category mode. It is then removed so
								// it is not counted as a category.
								if(cameraCategories != null && cameraCategories.has("CategoryModeIsActive"))
								{
									categoryModeIsActive = true;
									cameraCategories.remove("CategoryModeIsActive");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					reload();
				}
			}
		}
		else if(requestCode == 2)
		{
			// Clearing this lets onPause and onResume control the radio again.
			mainActivityIntent = null;

			if(data != null && data.getBooleanExtra("logout", false))
				logout();
			else
			if(data != null) {
				data.getStringExtra("category");
			}
		}
		else if(requestCode == 3)
		{
			// A new camera ID is stored and a reload starts. reloadGrid then opens that camera
			// once it appears in the grid.
			if(data != null && data.getIntExtra("cameraID", 0) != 0) {
				requiredCameraID = data.getIntExtra("cameraID", 0);
				reload();
			}
		}
		else if(requestCode == 4)
		{
			// Hands the item a child screen asked for back to onNavigationItemSelected, as if the
			// user had picked it from the drawer.
			if(data != null && data.getIntExtra("itemID", 0) != 0) {
				int itemID = data.getIntExtra("itemID", 0);
				NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
				onNavigationItemSelected(navigationView.getMenu().findItem(itemID));
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The radio keeps playing while a camera is open in MainActivity, and pauses for any other
		// screen change.
		if(radioPlayer != null && mainActivityIntent == null)
			radioPlayer.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Restarts only while the radio controls are visible, which reloadLayout allows only when
		// a radio URL is configured.
		if(findViewById(R.id.radio_layout).getVisibility() == View.VISIBLE)
		{
			if(radioPlayer != null && mainActivityIntent == null)
				radioPlayer.start();
		}
	}

	/**
	 * Fetches categories and cameras on a worker thread. It writes allCameras and cameraCategories
	 * there, and the UI thread reads them in onPostExecute. The result string is always "ok".
	 */
	private class GetCamerasTask extends AsyncTask<Object, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(Object... params)
		{
		    // Category mode reuses the categories it already has and fetches only the selected
		    // category's cameras. With an invalid index, nothing is fetched, and onCamerasUpdated
		    // then resets the index and reloads.
		    if(categoryModeIsActive)
            {
				if(cameraCategories == null) {
					cameraCategories = APIClient.getCameraCategories();
					// The marker key is removed so it is not counted as a category. A failed request
					// gives null.
					if(cameraCategories != null && cameraCategories.has("CategoryModeIsActive"))
						cameraCategories.remove("CategoryModeIsActive");
				}
                if (cameraCategories != null && cameraCategories.length() > 0 && selectedCategoryIndex >= 0 && selectedCategoryIndex < cameraCategories.length()) {
                    Log.d("", "selectedCategoryIndex=" + selectedCategoryIndex);
                    String catName = cameraCategories.names().optString(selectedCategoryIndex);
                    JSONArray cameraIDs = cameraCategories.optJSONArray(catName);

					// A null or empty reply keeps the previous allCameras.
					JSONArray c = APIClient.getCameras(cameraIDs);
					if(c != null && c.length() > 0)
					allCameras = c;
                }
            }
		    else
            {
                // Outside category mode, both the categories and the full camera list are fetched
                // again on every reload.
                cameraCategories = APIClient.getCameraCategories();
                if(cameraCategories != null)
                    cameraCategories.remove("CategoryModeIsActive");
                JSONArray c = APIClient.getCameras();
				if(c != null && c.length() > 0)
				    allCameras = c;
            }

			return "ok";
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}

		/**
		 * Runs on the UI thread, so onCamerasUpdated can build views.
		 */
		@Override
		protected void onPostExecute(String result)
		{
			showProgress(false);
			onCamerasUpdated();
		}

		@Override
		protected void onCancelled()
		{
			showProgress(false);
		}

	}

    /**
     * Downloads one snapshot per tile in grid order and hands each one to the UI thread.
     * interrupt() stops it between cameras and suppresses updates that are still queued.
     */
    class SnapshotLoader extends Thread
	{
		public CameraListActivity cameraListActivity = null;
		// The tiles are taken on the UI thread that makes the loader, so the loop below reads no
		// views of a grid that the UI thread rebuilds meanwhile.
		protected final View[] views = new View[gridLayout.getChildCount()];
		{
			for (int i = 0; i < views.length; i++)
				views[i] = gridLayout.getChildAt(i);
		}

		@Override
		public void run()
		{
			try {
				for (int i = 0; i < views.length; i++)
				{
					// Checked before each download, so an interrupted loader stops within one
					// camera fetch.
					if(this.isInterrupted())
						break;

					final View view = views[i];

					// Tiles without an Integer tag are skipped. The FrameLayout tag is an index
					// into cameras, not a camera ID.
					Integer tag = (Integer)view.getTag();
					if(tag == null)
						continue;

					int cameraIndex = tag;
					if (cameraIndex >= 0 && cameraIndex < cameras.length()) {
						int cameraID = 0;

						try {
							JSONObject camera = cameras.getJSONObject(cameraIndex);

							cameraID = camera.getInt("CameraID");
							camera.getString("Name");

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// A download that fails gives a null bitmap, and the tile keeps its grey
						// background.
						Bitmap bmp = APIClient.getImage(cameraID, null, 0);
						if (bmp != null) {
							// Scaled to a minCameraViewWidth square. The FIT_XY image view then
							// stretches it to the tile's 16:9 shape.
							final Bitmap bitmap = Bitmap.createScaledBitmap(bmp, minCameraViewWidth, minCameraViewWidth, false);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// An interrupted loader does not touch the tiles, which may
									// already belong to a newer grid.
									if (!isInterrupted()) {
										try {
											// reloadGrid gives each tile's ImageView id 1, and
											// that id is how it is found here.
											ImageView imageView = (ImageView) ((FrameLayout) view).findViewById(1);
											imageView.setImageBitmap(bitmap);

											// Fades from half to full opacity over 500 ms, so the
											// new image blends in.
											Animation fadeIn = new AlphaAnimation((float) 0.5, (float) 1);
											fadeIn.setInterpolator(new AccelerateInterpolator());
											fadeIn.setStartOffset(0);
											fadeIn.setDuration(500);

											imageView.setAnimation(fadeIn);

										} catch (Exception e) {
											SupportRequestActivity.addLogMessage("CameraListActivity: " + e.getMessage());
										}
									}
								}
							});
						}
					}
				}
			}
			catch(OutOfMemoryError e)
			{
				// On running out of memory, thumbnails are turned off and the grid is rebuilt
				// without a loader. This runs on the UI thread because it changes views.
				SupportRequestActivity.addLogMessage("SnapshotLoader: OutOfMemoryError=" + e.getMessage());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						disableThumbnails = true;
						reloadGrid();
					}
				});
			}
		}
    }

	/**
	 * Shows progress and starts a fetch. Camera data changes later, in onPostExecute.
	 */
	public void reload()
	{
		showProgress(true);

		GetCamerasTask getCamerasTask = new GetCamerasTask();
		Object[] params = {};
		// On API 11 and later, execute() runs tasks one at a time. Using the thread pool lets this
		// fetch run beside other tasks.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getCamerasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			getCamerasTask.execute(params);
		}

		lastReloadTS = System.currentTimeMillis()/1000;
	}

	/**
	 * Publishes the data to CameraSearchActivity, picks the cameras to show, rebuilds every tile
	 * and restarts the thumbnail loader. It must run on the UI thread.
	 */
	public void reloadGrid()
	{
		CameraSearchActivity.setCameras(allCameras);
		if(categoryModeIsActive)
			CameraSearchActivity.setCameraCategories(cameraCategories);
		else
			CameraSearchActivity.setCameraCategories(null);
		CameraSearchActivity.setCameraListActivity(this);

		// A non-negative index needs cameraCategories to be set. The shown list is that category's
		// cameras, in the order of its ID array. If the index is past the last category, cameras
		// is left as it was. An index of -1 shows allCameras.
		if(selectedCategoryIndex >= 0)
		{
			if (selectedCategoryIndex < cameraCategories.length())
			{
				cameras = new JSONArray();
				if (allCameras != null)
				{
					Iterator keysIterator = cameraCategories.keys();
					int i = 0;
					while (keysIterator.hasNext()) {
						String catName = (String) keysIterator.next();
						if (i == selectedCategoryIndex) {
							JSONArray cameraIDs = cameraCategories.optJSONArray(catName);

							// IDs with no matching camera in allCameras are skipped. If a camera
							// appears twice, only its first match is added.
							for (int j = 0; j < cameraIDs.length(); j++) {
								for (int k = 0; k < allCameras.length(); k++) {
									JSONObject camera = allCameras.optJSONObject(k);
									if (camera.optInt("CameraID") == cameraIDs.optInt(j)) {
										cameras.put(camera);
										break;
									}
								}
							}

							break;
						}
						else
							i++;
					}
				}
			}
		}
		else
			cameras = allCameras;

		if(cameras != null)
		{
			gridLayout.setVisibility(View.VISIBLE);

			gridLayout.removeAllViews();

			LinearLayout wrapLayout = (LinearLayout)findViewById(R.id.scrollview_wrap_layout);
			wrapLayout.setGravity(Gravity.TOP);

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// For example, a width of 1080 at a minimum of 540 gives 2 columns. A screen narrower
			// than the minimum gives 0, which is then raised to 1.
			int columnCount = metrics.widthPixels / minCameraViewWidth;
			// A screen narrower than the tile minimum still gets one column.
			if(columnCount == 0)
				columnCount = 1;
			// Rounds up. For example, 7 cameras in 2 columns give 3 + 1 = 4 rows.
			int rowCount = (cameras.length() / columnCount) + ((cameras.length() % columnCount) > 0 ? 1 : 0);
			gridLayout.setColumnCount(columnCount);
			gridLayout.setRowCount(rowCount);

			// Tiles share the full width and have a 16:9 shape. For example, 1080 / 2 = 540 wide
			// and (int)(540 * 9 / 16) = 303 high, and after 10 px margins on each side the view is
			// 520 × 283.
			int cameraViewWidth = metrics.widthPixels / columnCount;
			int cameraViewHeight = (int)(cameraViewWidth*9.0/16.0);

			final CameraListActivity activity = this;

			for(int row=0; row<rowCount; row++)
				for(int col=0; col<columnCount; col++)
				{
					// Index in row-major order. Cells past the last camera in the final row stay
					// empty.
					final int i = (row*columnCount) + col;
					if(i < cameras.length())
					{
						try
						{
							final JSONObject camera = cameras.getJSONObject(i);
							if (camera != null)
							{
								GridLayout.LayoutParams param = new GridLayout.LayoutParams();
								param.leftMargin = 10;
								param.topMargin = 10;
								param.rightMargin = 10;
								param.bottomMargin = 10;
								param.width = cameraViewWidth - param.leftMargin - param.rightMargin;
								param.height = cameraViewHeight - param.topMargin - param.bottomMargin;
								param.setGravity(Gravity.CENTER);
								param.columnSpec = GridLayout.spec(col);
								param.rowSpec = GridLayout.spec(row);

								FrameLayout frameLayout = new FrameLayout(this);
								// The FrameLayout's tag is the camera's index, which
								// SnapshotLoader reads. The ImageView's tag, set below, is the
								// camera ID used when opening it.
								frameLayout.setTag(i);
								GradientDrawable gd = new GradientDrawable();
								gd.setColor(0xFFFFFFFF); // Changes this drawable to use a single color instead of a gradient
								gd.setStroke(1, 0x999999FF);
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
									frameLayout.setBackgroundDrawable(gd);
								else
									frameLayout.setBackground(gd);
								frameLayout.setLayoutParams(param);
								gridLayout.addView(frameLayout);

								ImageView imageView = new ImageView(this);
								imageView.setBackgroundColor(Color.rgb(200, 200, 200));
								imageView.setId(1);
								imageView.setScaleType(ImageView.ScaleType.FIT_XY);
								FrameLayout.LayoutParams hlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
								imageView.setLayoutParams(hlp);
								frameLayout.addView(imageView);

								final View v = imageView;

								// Any touch is consumed. Only ACTION_UP opens the camera. v here
								// is the touched view, so its tag gives the camera ID.
								imageView.setTag(camera.optInt("CameraID"));
								imageView.setOnTouchListener(new View.OnTouchListener()
								{
											@Override
											public boolean onTouch(View v, MotionEvent event)
											{
												switch (event.getAction())
												{
													case MotionEvent.ACTION_UP:
													{
														// Opens MainActivity with request code 2 and passes
														// allCameras. Keeping this intent non-null also
														// stops onPause from pausing the radio.
														mainActivityIntent = new Intent(activity, MainActivity.class);

														mainActivityIntent.putExtra("cameraID", (Integer) v.getTag());
														mainActivityIntent.putExtra("cameras", allCameras.toString());

														SupportRequestActivity.addLogMessage("requiredArchiveDateString=" + requiredArchiveDateString);
														if(requiredArchiveDateString != null)
														{
															mainActivityIntent.putExtra("requiredArchiveDateString", requiredArchiveDateString);
															requiredArchiveDateString = null;
														}

														startActivityForResult(mainActivityIntent, 2);
														break;
													}
												}
												return true;
											}
								});

								TextView cameraName = new TextView(this);
								cameraName.setBackgroundColor(0x99000000);
								cameraName.setTextColor(0xFFFFFFFF);
								cameraName.setPadding(4, 4, 4, 4);
								cameraName.setLines(1);
								cameraName.setText(camera.getString("Name"));
								FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								clp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
								clp.setMargins(10, 0, 10, 10);
								cameraName.setLayoutParams(clp);
								frameLayout.addView(cameraName);

								// Open the camera requested from outside by simulating a tap
								if(camera.optInt("CameraID") == requiredCameraID)
								{
									// A synthetic ACTION_UP takes the same path as a real tap, so
									// the archive date and request code 2 apply as usual.
									runOnUiThread(new Runnable()
									{
										@Override
										public void run()
										{
											MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_UP, 0, 0, 0);
											v.dispatchTouchEvent(motionEvent);
										}
									});
									// Cleared so that later grid rebuilds do not open the camera
									// again.
									requiredCameraID = 0;
								}
							}
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}

			// The old loader is interrupted first because it holds the old tiles, which have just
			// been removed.
			if(snapshotLoader != null)
			{
				snapshotLoader.interrupt();
				snapshotLoader = null;
			}

            if(!disableThumbnails)
			{
				snapshotLoader = new SnapshotLoader();
				snapshotLoader.cameraListActivity = this;
				snapshotLoader.start();
			}

			gridLayout.requestLayout();
		}
	}

	/**
	 * Shows the add-camera button, the radio controls and the category menu as the user settings
	 * and the categories allow, then rebuilds the grid.
	 */
	public void reloadLayout()
	{
		findViewById(R.id.add_camera_button).setVisibility(View.GONE);
		// The add-camera button shows when AllowPnpCameraActivation is 1, or else when
		// PnpCameraModels is a non-empty array.
		if(APIClient.userSettings != null && APIClient.userSettings.isNull("AllowPnpCameraActivation")==false &&
				APIClient.userSettings.optInt("AllowPnpCameraActivation") == 1)
			findViewById(R.id.add_camera_button).setVisibility(View.VISIBLE);
        else if(APIClient.userSettings != null && APIClient.userSettings.isNull("PnpCameraModels")==false)
        {
            try
            {
                JSONArray models = APIClient.userSettings.getJSONArray("PnpCameraModels");
                if(models != null && models.length() > 0)
                    findViewById(R.id.add_camera_button).setVisibility(View.VISIBLE);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

		findViewById(R.id.radio_layout).setVisibility(View.GONE);
		if(APIClient.userSettings != null && APIClient.userSettings.isNull("RadioURL")==false)
		{
			try
			{
				radioURL = APIClient.userSettings.optString("RadioURL");
				if(radioURL != null && radioURL.length() > 0)
					findViewById(R.id.radio_layout).setVisibility(View.VISIBLE);
			}
			catch(Exception e) {}
		}

		findViewById(R.id.categories_button).setVisibility(View.GONE);
		// The category menu appears only with two or more categories, and only outside category
		// mode.
		if(cameraCategories != null && cameraCategories.length() > 1 && !categoryModeIsActive)
		{
			findViewById(R.id.categories_button).setVisibility(View.VISIBLE);

            catMenu = new PopupMenu(this, findViewById(R.id.categories_button));
            // Item -1 is "all cameras". The others use each category's position as their item ID,
            // matching selectedCategoryIndex.
            if(!categoryModeIsActive)
                catMenu.getMenu().add(0, -1, 0, "Все камеры");
			Iterator keysIterator = cameraCategories.keys();
			int index = 0;
			while(keysIterator.hasNext())
            {
                String catName = (String)keysIterator.next();
                catMenu.getMenu().add(0, index, 0, catName);
                index++;
            }

            catMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
				{
                    // The loop never advances the iterator, so with at least one category it
                    // counts i up from -1 until it equals itemID. selectedCategoryIndex thus ends
                    // up as the item ID, with -1 meaning all cameras.
                    int itemID = item.getItemId();
					int i = -1;
					Iterator keysIterator = cameraCategories.keys();
					while(keysIterator.hasNext())
					{
						if(i == itemID)
						{
							selectedCategoryIndex = itemID;
							break;
						}
						else
							i++;
					}

					// In category mode the new category's cameras must be fetched. Otherwise
					// reloadGrid filters allCameras locally.
					if(categoryModeIsActive)
						reload();
					else
						reloadGrid();
                    return true;
                }
            });

            findViewById(R.id.categories_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    catMenu.show();
                }
            });
		}

		reloadGrid();
	}

	/**
	 * Marks the clicked row and shows the cameras of the category named by the tag of its child
	 * view with id 100. Category IDs are matched against allCameras in the category's order.
	 */
	protected void onCatItemClicked(View v)
	{
		TextView clickedItem = (TextView)v.findViewById(100);
		v.setBackgroundColor(0xff36454F);
		v.setTag(true);

		cameras = new JSONArray();
		if(allCameras != null) {
			JSONArray cameraIDs = cameraCategories.optJSONArray((String) clickedItem.getTag());

			for (int i = 0; i < cameraIDs.length(); i++)
            {
				for(int j=0; j<allCameras.length(); j++)
				{
					JSONObject camera = allCameras.optJSONObject(j);
					if(camera.optInt("CameraID") == cameraIDs.optInt(i))
					{
						cameras.put(camera);
						break;
					}
				}
            }
		}

		reloadGrid();
	}

	/**
	 * The loader is stopped so it does not post bitmaps to the views of a destroyed activity.
	 */
	@Override
	public void onDestroy()
	{
		if(snapshotLoader != null)
		{
			snapshotLoader.interrupt();
			snapshotLoader = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Rebuilds the layout so the column count matches the new screen width.
		reloadLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean res = false;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back does not close the screen. It asks for confirmation and then logs out, which
			// opens the login screen. Returning true consumes the key.
			new AlertDialog.Builder(this).setTitle("Выход").setMessage("Вы уверены, что хотите выйти?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						logout();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				})
				.show();

			res = true;
		}
		else
		{
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	// For show/hide progressbar
	private LinearLayout mLayout;
	private View mStatusView;
	private TextView mStatusMessageView;
	/**
	 * Shows the progress UI and hides the camera list.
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

			// Both views are made visible before their alpha animations start so that the fade-in
			// can be seen. The end listeners then hide whichever view faded out.
			mStatusView.setVisibility(View.VISIBLE);
			mStatusView.animate().setDuration(shortAnimTime).alpha(
					show ? 1 : 0).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});

			mLayout.setVisibility(View.VISIBLE);
			mLayout.animate().setDuration(shortAnimTime).alpha(
					show ? 0 : 1).setListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationEnd(Animator animation)
				{
					mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});
		}
		else
		{
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		// The progress bar is tinted again on every call, whether the progress UI is shown or
		// hidden.
		ProgressBar pb_loading = (ProgressBar) findViewById(R.id.login_progressbar);
		pb_loading.getIndeterminateDrawable().setColorFilter(0x9942AAFF, PorterDuff.Mode.MULTIPLY);
	}

}
