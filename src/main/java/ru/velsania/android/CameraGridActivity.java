/*
 * Shows one page of camera streams as a grid, each cell a SurfaceView with its own ForpostPlayer
 * and a name label. The camera list comes in as a JSON string extra, and the grid size is kept in
 * the "UserInfo" preferences. reloadGrid saves the size, shows a progress dialog and waits one
 * second on a background thread. It then, on the main thread, stops the old players and builds the
 * new cells, which updateGridLayout sizes to 16:9 to fit the screen. Tapping a cell opens
 * MainActivity for that camera and stops the grid's players, and onRestart rebuilds the current
 * page.
 */
package ru.velsania.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

public class CameraGridActivity extends NavActivity {

    /**
     * Holds one slot per cell on the current page, indexed by camera index minus the page's first
     * index. Slots past the end of the camera list stay null.
     */
    protected ForpostPlayer[] players = null;
    protected JSONArray cameras = null;
    /**
     * Zero-based page; the first camera on a page is at pageNumber * columns * rows.
     */
    protected int pageNumber = 0;
    protected int columns = 1;
    protected int rows = 2;
    protected ProgressDialog cameraProgressDialog = null;
    protected PopupMenu mainMenu = null;
    
    private PopupMenu qualityMenu = null;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
	    // Screen-on defaults to true when the setting was never stored.
	    if (settings.getBoolean("keepScreenOn", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
		super.onCreate(savedInstanceState);

		// init cameras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// check cameras
			String camerasJSON = extras.getString("cameras");
			// A missing extra or bad JSON leaves cameras null, and reloadGrid then builds no
			// cells.
			if (camerasJSON != null) {
				try {
					cameras = new JSONArray(camerasJSON);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}

	    // init main menu
	    mainMenu = new PopupMenu(this, findViewById(R.id.menu_button));
	   	mainMenu.getMenu().add(Menu.NONE, MENU_1x2, 0, "Сетка 1x2");
	    mainMenu.getMenu().add(Menu.NONE, MENU_2x1, 0, "Сетка 2x1");
	    mainMenu.getMenu().add(Menu.NONE, MENU_2x2, 0, "Сетка 2x2");
	    
	    mainMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	    	public boolean onMenuItemClick(MenuItem item) {
	        	// reloadGrid takes (page, columns, rows), so MENU_2x1 gives 2 columns and 1 row.
	        	// MENU_1x1 instead stops and drops every player and closes the grid.
	        	int itemID = item.getItemId();
	        	if (itemID == MENU_1x1) {
	    			// close players
	    			if (players != null) {
	    				for (int i = 0; i < players.length; i++) {
	    					if (players[i] != null) {
	    						players[i].stop();
	    						players[i] = null;
	    					}
	    				}
	    				players = null;
	    			}
	        		finish();
	        	}
	        	else if (itemID == MENU_2x1) {
	        		reloadGrid(0, 2, 1);
	        	}
	        	else if (itemID == MENU_2x2) {
	        		reloadGrid(0, 2, 2);
	        	}
	        	else if (itemID == MENU_3x2) {
	        		reloadGrid(0, 3, 2);
	        	}
	        	else if (itemID == MENU_3x3) {
	        		reloadGrid(0, 3, 3);
	        	}
	        	else if (itemID == MENU_4x4) {
	        		reloadGrid(0, 4, 4);
	        	}
	        	else if (itemID == MENU_5x5) {
	        		reloadGrid(0, 5, 5);
	        	}
	        	else if (itemID == MENU_1x2) {
	        		reloadGrid(0, 1, 2);
	        	}
	        	return true;
	        }
	    });
	    findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
		    	mainMenu.show();
	        }
	    });
		
	    GridLayout layout = (GridLayout)findViewById(R.id.grid_layout);
	    
	    // add grid pagers handlers
	    findViewById(R.id.prev_page_button).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		// Shadows the field; on page 0 the back button does nothing.
	    		int pageNumber = CameraGridActivity.this.pageNumber - 1;
	    		if (pageNumber >= 0) {
	    			reloadGrid(pageNumber, columns, rows);
	    		}
	        }
	    });
	    findViewById(R.id.next_page_button).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	    		int pageNumber = CameraGridActivity.this.pageNumber + 1;
	    		// A next page exists only if its first index is inside the list. With a 2x2 grid
	    		// and 9 cameras, page 2 starts at 8 < 9 and is shown, while page 3 would start at
	    		// 12 and is refused.
	    		if (cameras != null && CameraGridActivity.this.columns * CameraGridActivity.this.rows * pageNumber < cameras.length())
	    		{
		    		reloadGrid(pageNumber, columns, rows);
	    		}
	        }
	    });
	    
	    cameraProgressDialog = new ProgressDialog(this);
	    cameraProgressDialog.setMessage("Подключение...");
	    // Cancelable, so the user can dismiss it if no player ever reports ready or an error.
	    cameraProgressDialog.setCancelable(true);
		
		// load grid size
	    columns = settings.getInt("GridColumns", columns);
	    rows = settings.getInt("GridRows", rows);

	    // build grid
	    reloadGrid(0, columns, rows);
	}

	@Override
	protected int getLayoutResourceID() {
		return R.layout.activity_camera_grid;
	}

	@Override
	public void onDestroy() {
		// close players, so no stream keeps running after the grid is gone
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].stop();
					players[i] = null;
				}
			}
			players = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onRestart() {
		// Players were stopped when a cell opened MainActivity, so returning here rebuilds the
		// same page with fresh players.
		SupportRequestActivity.addLogMessage("CameraGridActivity.onRestart");
		super.onRestart();
		
		// reload grid
		reloadGrid(pageNumber, columns, rows);
	}	

    /**
     * Every grid change goes through here: page buttons, menu, startup and restart. Cells are
     * built one second later on the thread that calls this, which must be the main thread, since
     * the Handler is created here.
     */
    public void reloadGrid(int page, int columnCount, int rowCount) {
	    // save grid size
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
	    Editor editor = settings.edit();
		editor.putInt("GridColumns", columnCount);
		editor.putInt("GridRows", rowCount);
		editor.commit();
	    
	    pageNumber = page;
		columns = columnCount;
	    rows = rowCount;

	    // Dismissed by the first player that reports ready or an error. If no player starts, for
	    // example when cameras is null, it stays until cancelled.
	    cameraProgressDialog.show();
	    
		final Handler handler = new Handler();
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
			    // show players
			    handler.post(new Runnable() {
					@Override
					public void run() {
					    // A grid left within that second starts no players that onDestroy would miss.
					    if (isDestroyed())
					    	return;
					    if (players != null) {
					    	for (int i = 0; i < players.length; i++) {
					    		if (players[i] != null) {
					    			players[i].stop();
					    			players[i] = null;
					    		}
					    	}
					    	players = null;
					    }
					    
						// One slot per cell. With a 2x2 grid on page 1, from is 4 and cameras 4..7
						// fill slots 0..3.
						players = new ForpostPlayer[columns * rows];
						
					    final GridLayout gridLayout = (GridLayout)findViewById(R.id.grid_layout);
						
						final Activity activity = CameraGridActivity.this;
						
						if (cameras != null) {
						    gridLayout.removeAllViews();
							gridLayout.setColumnCount(columns);
							gridLayout.setRowCount(rows);
						    
						    final int from = pageNumber * players.length; 
						    for (int i = from; i < (players.length + from); i++) {
						    	if (i < cameras.length()) {
					    			JSONObject camera;
									try {
										// A camera that fails to parse gets no cell, and its slot
										// keeps the array's default null.
										camera = cameras.getJSONObject(i);
									} catch (JSONException e) {
										e.printStackTrace();
										camera = null;
									}
						    		if (camera != null) {
					    		        final FrameLayout frameLayout = new FrameLayout(activity);
					    		        // The tag is the absolute camera index, not the slot.
					    		        frameLayout.setTag(i);
					    		        gridLayout.addView(frameLayout);
					    		        
					    		        // init surface view
					    		        SurfaceView surfaceView = new SurfaceView(activity);
					    		        
					    		        GridLayout.LayoutParams param =new GridLayout.LayoutParams();
					    		        param.rightMargin = 0;
					    		        param.topMargin = 0;
					    		        param.setGravity(Gravity.CENTER);
					    		        // Cells fill row by row. With 3 columns, slot 4 lands at
					    		        // col 1, row 1.
					    		        int col = (i - from) % columns;
					    		        int row = (i - from) / columns;
					    		        Log.d("", "col=" + col + ", row=" + row);
					    		        param.columnSpec = GridLayout.spec(col);
					    		        param.rowSpec = GridLayout.spec(row);
					    		        frameLayout.setLayoutParams(param);
					    		        
					    		        frameLayout.addView(surfaceView);
					    		        
					    		  		// set surface view tag
					    		        surfaceView.setTag(camera.optInt("CameraID"));
					    		        surfaceView.setOnTouchListener(new View.OnTouchListener() {
					    		        	@Override
					    		        	public boolean onTouch(View v, MotionEvent event) {
					    		            	switch (event.getAction()) {
					    		            	// Only ACTION_UP opens the player. Returning true
					    		            	// for every event consumes the press, so the
					    		            	// matching up event reaches this view.
					    		            	case MotionEvent.ACTION_UP:
					    		        		{
					    		    				Intent startPlayerIntent = new Intent(activity, MainActivity.class);
					    		    				startPlayerIntent.putExtra("cameraID", Integer.parseInt(v.getTag().toString()));
					    		        			if (cameras != null) {
					    		        				startPlayerIntent.putExtra("cameras", cameras.toString());
					    		        			}
					    		    		    	startActivityForResult(startPlayerIntent, 2);
					    		    		    	
					    		    				// close players
					    		    				if (players != null) {
					    		    					// Players are stopped but left in the array; the
					    		    					// reloadGrid in onRestart stops them again and
					    		    					// replaces them.
					    		    					for (int i = 0; i < players.length; i++) {
					    		    						if (players[i] != null) {
					    		    							players[i].stop();
					    		    						}
					    		    					}
					    		    				}
					    		        			break;
					    		        		}
					    		            	}
					    		            	return true;
					    		        	}
					    		        });
					    		        
					    		        ForpostPlayer forpostPlayer = new ForpostPlayer(surfaceView, null, true);
					    				players[i - from] = forpostPlayer;
					    				
					    				// Every player shares the one dialog, so whichever reports
					    				// first, ready or error, dismisses it.
					    				forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {
											public void onReady() {
												cameraProgressDialog.dismiss();
											}
					    				};
					    				forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener() {
											public void onError(String errorMessage) {
												cameraProgressDialog.dismiss();
											}
					    				};

										// start playback of this camera
										StringBuilder error = new StringBuilder();
										try {
											String urlString = APIClient.getTranslationURL(camera.getInt("CameraID"), null, 0, "H264", true, error);

											// A null URL leaves this player unstarted, so it never
											// reports ready or error.
											if (urlString != null) {
												// Defaults to 256 KB. A non-null
												// AndroidBufferSizeInKB in the user settings
												// overrides it, and a value that is not an int is
												// ignored.
												int bufferSizeInKB = 256;
												if (APIClient.userSettings != null) {
													if (!APIClient.userSettings.isNull("AndroidBufferSizeInKB")) {
														try {
															bufferSizeInKB = APIClient.userSettings.getInt("AndroidBufferSizeInKB");
														} catch (Exception ex) {
															/* Игнорируем */
														}
													}
												}
												forpostPlayer.start(urlString, bufferSizeInKB);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
					    		        
					    		        // show camera name
										TextView cameraName = new TextView(activity);
										// Semi-transparent black (alpha 0x99) behind white text,
										// so the name stays readable over video.
										cameraName.setBackgroundColor(0x99000000);
										cameraName.setTextColor(0xFFFFFFFF);
										cameraName.setPadding(4, 4, 4, 4);
										cameraName.setLines(1);
										try {
											cameraName.setText(camera.getString("Name"));
											FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
																												 FrameLayout.LayoutParams.WRAP_CONTENT);
											// Pins the label to the bottom centre of the cell with
											// 10 px side and bottom margins.
											layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
											layoutParams.setMargins(10, 0, 10, 10);
											cameraName.setLayoutParams(layoutParams);
											frameLayout.addView(cameraName);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
						    		}
						    	}
						    	else {
									players[i - from] = null;
						    	}
						    }
						    // The new cells get their size only here; until then they have no set
						    // width or height.
						    updateGridLayout();
						}
					}
			    });
			}
	    });
	    t.start();
    }

	
	/**
	 * Consecutive IDs from Menu.FIRST; the grid-size listener in onCreate tells them apart by
	 * these values.
	 */
	public static final int MENU_1x1 = Menu.FIRST;
	public static final int MENU_2x1 = Menu.FIRST + 1;
	public static final int MENU_2x2 = Menu.FIRST + 2;
	public static final int MENU_3x2 = Menu.FIRST + 3;
	public static final int MENU_3x3 = Menu.FIRST + 4;
	public static final int MENU_4x4 = Menu.FIRST + 5;
	public static final int MENU_5x5 = Menu.FIRST + 6;
	public static final int MENU_1x2 = Menu.FIRST + 7;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes cell sizes from the new display metrics without rebuilding the players.
		updateGridLayout();
	}
	
	/**
	 * Fits the grid to the screen width at 16:9 and falls back to the height when the rows would
	 * not fit. A 1080x1920 screen with 2 columns and 2 rows gives 540x303 cells (606 ≤ 1920). A
	 * 1920x1080 screen with 1 column and 2 rows first gives 1920x1080, and since 2160 > 1080 it
	 * falls back to 960x540.
	 */
	protected void updateGridLayout() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// 16:9 player aspect ratio
		double playerRatio = 16.0 / 9.0;
		int playerWidth = metrics.widthPixels / columns;
		int playerHeight = (int) (playerWidth / playerRatio);
		if (playerHeight * rows > metrics.heightPixels) {
			playerHeight = metrics.heightPixels / rows;
			playerWidth = (int) (playerHeight * playerRatio);
		}
		
		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.title_layout);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The Z value keeps the title bar drawn above the grid; it is only available from API
			// 21.
			titleLayout.setZ(100);
		}
		
		GridLayout gridLayout = (GridLayout)findViewById(R.id.grid_layout);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridLayout.getLayoutParams();
		layoutParams.width = columns * playerWidth;
		layoutParams.height = rows * playerHeight;
		// Centres the grid vertically on the full screen, then lifts it by the title height. On a
		// 1920 px screen with a 606 px grid and a 100 px title, the top margin is 557.
		layoutParams.setMargins(0, ((metrics.heightPixels - layoutParams.height) / 2) - titleLayout.getHeight(), 0, 0);
		gridLayout.setLayoutParams(layoutParams);
		
		int count = gridLayout.getChildCount();
        // Each child is one cell's FrameLayout, and all of them get the same computed size.
        for (int i = 0; i < count; i++) {
        	View v = gridLayout.getChildAt(i);
        	GridLayout.LayoutParams param = (GridLayout.LayoutParams)v.getLayoutParams();
        	param.width = playerWidth;
        	param.height = playerHeight;
        	v.setLayoutParams(param);
        }
	}
}
