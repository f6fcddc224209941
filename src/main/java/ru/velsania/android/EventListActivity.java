/*
 * Shows a scrolling grid of camera event cards, loaded from the server in pages of 20, newest
 * first, with optional camera and date filters. Each load runs as a background task that takes the
 * server time offset, the camera list and one page of events, then merges that page into the
 * shared events array on the UI thread and rebuilds the grid. A spinner placed after the last card
 * starts the next older page once it scrolls into view, and the isLoading flag lets only one load
 * run at a time. After each rebuild a background thread fetches a thumbnail for every card whose
 * image is still empty.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.DatePicker;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.velsania.forpostplayer.ForpostPlayer;

/**
 * The shared state is mutable: events, cameras, the filters, the date formatter and the loader
 * fields. It is read and written both by the UI thread and by the load task or thumbnail thread.
 */
public class EventListActivity extends NavActivity {
    private View mStatusView;
    private LinearLayout mLayout;
    private TextView mStatusMessageView;

    /**
     * Set to true only after the thumbnail thread runs out of memory. From then on reloadGrid
     * starts no new thumbnail loader.
     */
    protected boolean disableThumbnails = false;
    /**
     * Minimum card width in pixels. It sets the column count: a 1920 px wide screen gets 1920 /
     * 800 = 2 columns, and a 720 px screen gets 0, which is raised to 1.
     */
    protected int minCameraViewWidth = 800;
    /**
     * Starts from the intent extra and is replaced by the server's list on every load. It supplies
     * the camera names on the cards and is passed on to the filter screen and to MainActivity.
     */
    public JSONArray cameras = null;
    protected GridLayout gridLayout = null;
    /**
     * At most one loader runs at a time, because reloadGrid interrupts the previous one before it
     * starts another.
     */
    protected SnapshotLoader snapshotLoader = null;
    protected int requiredCameraID = 0;
    protected String requiredArchiveDateString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Points the player's log field at the same object SupportRequestActivity logs to, so
        // messages from both end up together.
        ForpostPlayer.logMessages = SupportRequestActivity.logMessages;

        Bundle extras = getIntent().getExtras();
        // Without extras, cameras stays null until the first load fills it, and the camera filter
        // stays available.
        if (extras != null) {
            String camerasJSON = extras.getString("cameras");
            if (camerasJSON != null) {
                try {
                    cameras = new JSONArray(camerasJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A caller that passes camera IDs fixes the camera set. The drawer is locked, the nav
            // button becomes a back button that finishes the activity, and the camera filter is
            // switched off.
            selectedCameraIDs = extras.getIntegerArrayList("selectedCameraIDs");
            if (selectedCameraIDs != null) {
                // lock the drawer closed
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                findViewById(R.id.nav_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                ((ImageButton)findViewById(R.id.nav_button)).setImageResource(R.drawable.back_icon);
                disableCameraFilter = true;
            }
        }

        gridLayout = (GridLayout)findViewById(R.id.grid_layout);
        mLayout = (LinearLayout)findViewById(R.id.list_layout);
        mStatusView = findViewById(R.id.status);
        mStatusMessageView = (TextView)findViewById(R.id.status_message);
        mStatusMessageView.setText(R.string.progress);

        // Drives paging on scroll. Whenever the trailing grid spinner is inside the scroll view's
        // visible area, the next older page is requested. Repeated scroll callbacks are harmless,
        // because loadEventsToTop ignores calls while a load is running.
        findViewById(R.id.scrollview).getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (progressBar != null) {
                    ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
                    Rect scrollBounds = new Rect();
                    sv.getHitRect(scrollBounds);
                    if (progressBar.getLocalVisibleRect(scrollBounds)) {
                        Log.d("", "Progress is visible");
                        loadEventsToTop(false);
                    }
                }
            }
        });

        // Until the first load replaces it, this formatter uses the device's default time zone.
        eventDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        final Activity activity = this;
        // The item IDs 0, 1 and 2 added here are the ones the click listener below switches on.
        final PopupMenu filtersMenu = new PopupMenu(this, findViewById(R.id.filters));
        if (!disableCameraFilter)
            filtersMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Фильтровать по камерам");
        filtersMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Фильтровать по дате");
        filtersMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, "Сбросить фильтры").setEnabled(false);
        filtersMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem pitem) {
                if (pitem.getItemId() == 0) {
                    Intent intent = new Intent(activity, EventListCameraFilterActivity.class);
                    intent.putExtra("cameras", cameras.toString());
                    intent.putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
                    // Request code 1 is what onActivityResult checks to read back the chosen
                    // camera IDs.
                    startActivityForResult(intent, 1);
                }
                else if (pitem.getItemId() == 1) {
                    // The picker opens on the current filter date, or on today when there is none.
                    // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects.
                    Calendar c = selectedDate;
                    if (c == null) {
                        c = Calendar.getInstance();
                    }
                    int y = c.get(Calendar.YEAR);
                    int m = c.get(Calendar.MONTH);
                    int d = c.get(Calendar.DAY_OF_MONTH);

                    Log.d("", "y=" + y + ", m=" + m + ", d=" + d);
                    DatePickerDialog dp = new DatePickerDialog(activity, dateSetListener, y, m, d);
                    dp.show();
                }
                else if (pitem.getItemId() == 2) {
                    // Reset clears the date. It clears the camera IDs only when the caller did not
                    // fix them, so a fixed camera set survives a reset.
                    selectedDate = null;
                    if (!disableCameraFilter)
                        selectedCameraIDs = null;
                    reloadEvents();
                }
                return false;
            }
        });
        findViewById(R.id.filters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset is always the last item, whether the menu has two or three entries. It is
                // enabled only when a filter the user can clear is active.
                filtersMenu.getMenu().getItem(filtersMenu.getMenu().size() - 1).setEnabled(selectedDate != null || (!disableCameraFilter && selectedCameraIDs != null));
                filtersMenu.show();
            }
        });

        // First load: the status view is shown until the first page arrives.
        reloadEvents();
    }

    @Override
    protected void onRestart() {
        SupportRequestActivity.addLogMessage("EventListActivity.onRestart");
        super.onRestart();
        // Every time the user comes back to this screen, the list is rebuilt from the newest page.
        reloadEvents();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the filter screen returns no intent, the current camera selection stays and nothing
        // is reloaded.
        if (requestCode == 1) {
            if (data != null) {
                selectedCameraIDs = data.getIntegerArrayListExtra("selectedCameraIDs");
                Log.d("", "selectedCameraIDs=" + selectedCameraIDs);
                reloadEvents();
            }
        }
    }

    /**
     * Clearing events makes the next load fetch the newest page with no ID bounds. All cards are
     * removed, so the grid is rebuilt from scratch. A load still running is superseded: this one
     * starts anyway, and the old one's result is dropped.
     */
    protected void reloadEvents() {
        // Hides the list behind the status view until onPostExecute fades it back in.
        showProgress(true);
        events = null;
        gridLayout.removeAllViews();
        // Clearing the flag here stops a still-running load from blocking the new load started on
        // the next line.
        isLoading = false;
        loadEventsToTop(false);
    }

    @Override
    protected int getLayoutResourceID() {
        return R.layout.activity_event_list;
    }

    /**
     * The spinner placed as the grid's last child while more pages may exist. The scroll listener
     * watches it. It is not the status-view spinner that showProgress tints.
     */
    protected ProgressBar progressBar;
    /**
     * With toTop true, the task asks for events newer than the first one held. With false, it asks
     * for events older than the last one, or for the newest page when the list is empty.
     */
    public void loadEventsToTop(boolean toTop) {
        // isLoading keeps to one load at a time. It is cleared only in onPostExecute, after the
        // grid has been rebuilt, or by reloadEvents, which supersedes the running load.
        if (!isLoading) {
            isLoading = true;
            LoadEventsTask task = new LoadEventsTask();
            task.toTop = toTop;
            // Recording the newest task lets onPostExecute tell whether its result has been
            // superseded.
            loadTask = task;
            // On Honeycomb and later, plain execute() runs tasks one after another. The thread
            // pool lets this load run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                task.execute();
        }
    }

    /**
     * Card at child index k stands for event k. Children that already carry a tag are kept, so
     * after an older page is appended, only cards for the new events are built.
     */
    public void reloadGrid() {
        // The old spinner is removed first, so the child indices line up with event indices again
        // before cards are checked and added.
        if (progressBar != null) {
            gridLayout.removeView(progressBar);
            progressBar = null;
        }

        // With no events yet, for example after a load that returned nothing, the grid is left as
        // it is.
        if (events != null) {
            final Activity activity = this;
            gridLayout.setVisibility(View.VISIBLE);
            LinearLayout scrollviewWrap = (LinearLayout)findViewById(R.id.scrollview_wrap_layout);
            scrollviewWrap.setGravity(Gravity.TOP);

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int c = metrics.widthPixels / minCameraViewWidth;
            if (c == 0)
                c = 1;
            // Number of rows, rounded up: 45 events in 2 columns gives 22 + 1 = 23 rows.
            int r = events.length() / c  + ((events.length() % c) > 0 ? 1 : 0);
            Log.d("", "metrics.widthPixels=" + metrics.widthPixels + ", rows=" + r + ", columns=" + c);
            gridLayout.setColumnCount(c);
            gridLayout.setRowCount(r);

            // Each column gets an equal share of the screen width. At 1920 px and 2 columns, w is
            // 960, so a card is 960 - 10 - 10 = 940 px wide.
            int w = metrics.widthPixels / c;
            int h = GridLayout.LayoutParams.WRAP_CONTENT;

            for (int i = 0; i < r; i++) {
                for (int j = 0; j < c; j++) {
                    // Row-major index: in 2 columns, row 3 and column 1 give event 3 * 2 + 1 = 7.
                    int k = i * c + j;
                    if (k < events.length()) {
                        try {
                            View view = gridLayout.getChildAt(k);
                            // A child without a tag, or no child at all, means this index has no
                            // card yet.
                            if (view == null || view.getTag() == null) {
                                final JSONObject event = events.getJSONObject(k);

                                if (event != null) {
                                    // A missing CameraID or EventSubjectID reads as 0. A missing
                                    // Time throws, and the catch below then skips the whole card.
                                    final int cameraID = event.optInt("CameraID");
                                    final int eventSubjectID = event.optInt("EventSubjectID");
                                    final long eventTime = event.getLong("Time");

                                    // Linear search by CameraID. When no camera matches, the name
                                    // stays empty and no camera line is shown.
                                    String cameraName = "";
                                    if (cameras != null) {
                                        for (int i1 = 0; i1 < cameras.length(); i1++) {
                                            JSONObject camera = cameras.getJSONObject(i1);
                                            if (camera.optInt("CameraID") == cameraID) {
                                                cameraName = camera.optString("Name");
                                                break;
                                            }
                                        }
                                    }

                                    // The event's own Name takes priority. Otherwise two subject
                                    // IDs map to fixed labels, and any other ID leaves the title
                                    // empty, so the title line is left out.
                                    String eventName = "";
                                    if (event.has("Name"))
                                        eventName = event.optString("Name");
                                    else if (eventSubjectID == 126)
                                        eventName = "Движение";
                                    else if (eventSubjectID == 121)
                                        eventName = "Недоступность";

                                    LinearLayout itemGridLayout = new LinearLayout(this);
                                    itemGridLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    // The tag holds the event index. The touch handler uses it to
                                    // find the event, and SnapshotLoader uses it to find which
                                    // thumbnail to fetch.
                                    itemGridLayout.setTag(k);
                                    // On finger-up, opens MainActivity at the event's camera and
                                    // time. The handler returns true for every action, so the card
                                    // consumes the whole gesture.
                                    itemGridLayout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            switch (event.getAction()) {
                                                case MotionEvent.ACTION_UP:
                                                    int idx = (Integer) v.getTag();
                                                    Log.d("", "itemGridLayout: ACTION_UP: " + idx);
                                                    // The index is checked against the current events
                                                    // array, which may have been replaced since the card
                                                    // was built.
                                                    if (idx < EventListActivity.this.events.length()) {
                                                        try {
                                                            JSONObject e = EventListActivity.this.events.getJSONObject(idx);
                                                            long timestampSeconds = e.getLong("Time");
                                                            int cameraID = e.getInt("CameraID");

                                                            Intent intent = new Intent(activity, MainActivity.class);
                                                            intent.putExtra("cameraID", cameraID);
                                                            intent.putExtra("cameras", EventListActivity.this.cameras.toString());

                                                            // The archive time goes out as 14 digits in GMT. The
                                                            // event Time is in seconds and is multiplied by 1000
                                                            // for Date.
                                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                                            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                                                            Date date = new Date(timestampSeconds * 1000);
                                                            String dateString = dateFormat.format(date);
                                                            intent.putExtra("requiredArchiveDateString", dateString);

                                                            startActivity(intent);
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }
                                                    }
                                                    break;
                                            }
                                            return true;
                                        }
                                    });

                                    // White fill with a 1 px border, giving each card a visible
                                    // outline.
                                    GradientDrawable gd = new GradientDrawable();
                                    gd.setColor(0xFFFFFFFF);
                                    gd.setStroke(1, 0x999999FF);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                        itemGridLayout.setBackgroundDrawable(gd);
                                    else
                                        itemGridLayout.setBackground(gd);

                                    final ImageView imageView = new ImageView(this);
                                    gd = new GradientDrawable();
                                    gd.setColor(0xFFFFFFFF);
                                    gd.setStroke(1, 0x999999FF);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                        imageView.setBackgroundDrawable(gd);
                                    else
                                        imageView.setBackground(gd);
                                    // The ImageView has to stay the first child, because
                                    // SnapshotLoader reads the thumbnail view through
                                    // getChildAt(0).
                                    imageView.setId(1);
                                    // The gray fill is what shows until a thumbnail is set.
                                    imageView.setBackgroundColor(Color.rgb(200, 200, 200));
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    itemGridLayout.addView(imageView);

                                    LinearLayout textLinearLayout = new LinearLayout(this);
                                    textLinearLayout.setOrientation(LinearLayout.VERTICAL);

                                    // Each text line is added only when it has a value. The title
                                    // is bold and has a 10 px gap below it.
                                    if (!eventName.isEmpty()) {
                                        TextView textView = new TextView(this);
                                        textView.setMaxLines(1);
                                        textView.setTypeface(null, Typeface.BOLD);
                                        textView.setText(eventName);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layoutParams.bottomMargin = 10;
                                        textView.setLayoutParams(layoutParams);
                                        textLinearLayout.addView(textView);
                                    }

                                    if (!cameraName.isEmpty()) {
                                        TextView textView = new TextView(this);
                                        textView.setMaxLines(1);
                                        textView.setText(cameraName);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        textView.setLayoutParams(layoutParams);
                                        textLinearLayout.addView(textView);
                                    }

                                    // Time is in seconds. It is shown with eventDateFormat, which
                                    // the load task sets to a zone matching the server's offset.
                                    if (eventTime > 0) {
                                        TextView textView = new TextView(this);
                                        textView.setMaxLines(1);
                                        Date date = new Date(eventTime * 1000);
                                        String dateString = eventDateFormat.format(date);
                                        textView.setText(dateString);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        textView.setLayoutParams(layoutParams);
                                        textLinearLayout.addView(textView);
                                    }

                                    // The text column is measured before layout so the thumbnail
                                    // width can come from its height. A text height of 90 px gives
                                    // an image 90 * 16 / 9 = 160 px wide.
                                    textLinearLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    Log.d("", "text height=" + textLinearLayout.getMeasuredHeight());

                                    // thumbnail keeps a 16:9 ratio to the text block height
                                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(textLinearLayout.getMeasuredHeight() * 16/9, LinearLayout.LayoutParams.MATCH_PARENT);
                                    // The margin separates the thumbnail from the text column.
                                    imageLayoutParams.rightMargin = 20;
                                    imageView.setLayoutParams(imageLayoutParams);
                                    itemGridLayout.addView(textLinearLayout);

                                    GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                                    param.leftMargin = 10;
                                    param.topMargin = 10;
                                    param.rightMargin = 10;
                                    param.bottomMargin = 10;
                                    // The card fills its column, less its left and right margins.
                                    param.width = w - param.leftMargin - param.rightMargin;
                                    param.height = h - param.topMargin - param.bottomMargin;
                                    param.setGravity(Gravity.CENTER);
                                    // An explicit cell spec pins the card to row i, column j,
                                    // instead of leaving placement to the grid's automatic flow.
                                    param.columnSpec = GridLayout.spec(j);
                                    param.rowSpec = GridLayout.spec(i);
                                    itemGridLayout.setLayoutParams(param);
                                    itemGridLayout.setPadding(10, 10, 10, 10);

                                    gridLayout.addView(itemGridLayout);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // A full last page means more may exist. An extra row is then added for a spinner,
            // which the scroll listener uses to trigger the next page.
            if (hasMoreData) {
                Log.d("", "gridLayout.getRowCount()=" + gridLayout.getRowCount());
                gridLayout.setRowCount(gridLayout.getRowCount() + 1);

                progressBar = new android.widget.ProgressBar(this, null, android.R.attr.progressBarStyle);
                progressBar.getIndeterminateDrawable().setColorFilter(0x9942AAFF, PorterDuff.Mode.MULTIPLY);
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();
                param.height = GridLayout.LayoutParams.WRAP_CONTENT;
                param.width = GridLayout.LayoutParams.WRAP_CONTENT;
                param.bottomMargin = 5;
                param.topMargin = 5;
                param.setGravity(Gravity.CENTER);
                // With several columns, the spinner spans them all so it sits centered under the
                // cards.
                if (gridLayout.getColumnCount() > 1)
                    param.columnSpec = GridLayout.spec(0, gridLayout.getColumnCount(), GridLayout.CENTER);
                progressBar.setLayoutParams(param);
                gridLayout.addView(progressBar);
            }

            // The old loader only knows the cards that existed when it started, so a new one is
            // started to cover every current card. Cards that already have an image are skipped.
            if (snapshotLoader != null) {
                snapshotLoader.interrupt();
                snapshotLoader = null;
            }

            // Once thumbnails are disabled after an out-of-memory error, no loader is started.
            if (!disableThumbnails) {
                snapshotLoader = new SnapshotLoader();
                snapshotLoader.start();
            }

            gridLayout.requestLayout();
        }
    }

    /**
     * Called by onPostExecute and onConfigurationChanged.
     */
    public void reloadLayout() {
        reloadGrid();
    }

    @Override
    public void onDestroy() {
        // Interrupting stops the loader between cards. Its pending UI posts also check the
        // interrupt flag before setting an image.
        if (snapshotLoader != null) {
            snapshotLoader.interrupt();
            snapshotLoader = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Because reloadGrid reuses tagged children, they are all removed first. That forces every
        // card to be rebuilt for the new width and column count.
        gridLayout.removeAllViews();
        reloadLayout();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before animating, so the one fading in can be seen
            // during the fade.
            mStatusView.setVisibility(View.VISIBLE);
            mStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLayout.setVisibility(View.VISIBLE);
            mLayout.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        }
        else {
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.login_progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(0x9942AAFF, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Network calls run in doInBackground. The merge into events and the grid rebuild run in
     * onPostExecute on the UI thread.
     */
    private class LoadEventsTask extends AsyncTask<Object, Void, String> {
        public boolean toTop = false;
        protected JSONArray loadedEvents = null;
        /**
         * Page size. A page that comes back with this many events is taken to mean more may
         * follow.
         */
        protected int count = 20;

        @Override
        protected String doInBackground(Object... params) {
            int dateTimeZoneOffset = 0;
            try {
                JSONObject obj = APIClient.getServerDateTime();
                if (!obj.isNull("ServerTime") && !obj.isNull("TimeOffset"))
                    dateTimeZoneOffset = obj.getInt("TimeOffset");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // SnapshotLoader passes this offset on to APIClient.getImage.
            serverTimeZoneOffset = dateTimeZoneOffset;
            // TimeOffset is in seconds and getAvailableIDs takes milliseconds. The first zone with
            // that raw offset is used to format event times, so an offset of 10800 picks a zone at
            // UTC+3. If the server call fails, the offset stays 0.
            // The zone is set on a new formatter that then replaces the old one, because the UI
            // thread may be formatting with that one meanwhile.
            String[] timeZoneNames = TimeZone.getAvailableIDs(dateTimeZoneOffset * 1000);
            if (timeZoneNames != null && timeZoneNames.length > 0) {
                SimpleDateFormat format = new SimpleDateFormat(eventDateFormat.toPattern());
                format.setTimeZone(TimeZone.getTimeZone(timeZoneNames[0]));
                eventDateFormat = format;
            }

            // Refreshes the camera list on each load, replacing whatever the intent supplied.
            cameras = APIClient.getCameras();

            // When a date is selected, it becomes bounds covering the whole day, from midnight to
            // 23:59:59 of that day as text.
            String lowerDate = null, upperDate = null;
            if (selectedDate != null) {
                SimpleDateFormat lowerDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                lowerDate = lowerDateFormat.format(selectedDate.getTime());
                SimpleDateFormat upperDateFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
                upperDate = upperDateFormat.format(selectedDate.getTime());
            }
            Log.d("", "lowerDate=" + lowerDate + ", upperDate=" + upperDate);

            // ID bounds for the page. If the last event held has ID 5000, an older-page request
            // uses upperID 4999. If the first held has ID 6000, a newer-page request uses lowerID
            // 6001.
            int lowerID = 0;
            int upperID = Integer.MAX_VALUE;
            if (toTop) {
                if (events != null && events.length() > 0)
                    lowerID = events.optJSONObject(0).optInt("ID") + 1;
            }
            else {
                if (events != null && events.length() > 0)
                    upperID = events.optJSONObject(events.length() - 1).optInt("ID") - 1;
            }

            if (upperID == Integer.MAX_VALUE && upperDate != null)
                upperID = 0;

            loadedEvents = APIClient.getEvents(selectedCameraIDs, upperDate, upperID, lowerDate, lowerID, count, true);
            return "ok";
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(final String success) {
            // A load superseded by reloadEvents leaves the list to the newer one.
            if (this != loadTask)
                return;
            // Reached only by the newest load, so the status view is hidden only once the current
            // result is in.
            showProgress(false);

            // An empty or failed page leaves the events unchanged. For an older-page load it also
            // ends paging, which removes the spinner on the rebuild.
            if (loadedEvents != null && loadedEvents.length() > 0) {
                if (events != null) {
                    if (toTop) {
                        // Newer events are put ahead of the existing ones, which keeps the list
                        // ordered newest first.
                        JSONArray newEvents = new JSONArray();
                        for (int i = 0; i < loadedEvents.length(); i++) {
                            try {
                                newEvents.put(loadedEvents.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        for (int i = 0; i < events.length(); i++) {
                            try {
                                newEvents.put(events.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        events = newEvents;
                    }
                    else {
                        // Older events are appended at the end, after the existing cards.
                        for (int i = 0; i < loadedEvents.length(); i++) {
                            try {
                                events.put(loadedEvents.get(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                else {
                    events = loadedEvents;
                }
                // For example, 20 events loaded keeps paging on, while 13 ends it.
                hasMoreData = loadedEvents.length() >= count;
            }
            else if (!toTop) {
                hasMoreData = false;
            }

            // The flag is cleared only after the rebuild. This way scroll callbacks fired while
            // the new spinner is being placed cannot start another load.
            reloadLayout();
            isLoading = false;
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Server offset in seconds, as read from TimeOffset. It is 0 when the server call fails.
     */
    protected int serverTimeZoneOffset = 0;
    protected SimpleDateFormat eventDateFormat = null;

    /**
     * Null means no date filter.
     */
    protected Calendar selectedDate = null;
    /**
     * The first pick creates the Calendar. Only year, month and day are set, and the day-bound
     * formats in the load task ignore the time of day.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (selectedDate == null)
                selectedDate = Calendar.getInstance();

            selectedDate.set(year, monthOfYear, dayOfMonth);
            
            Log.d("", "dayOfMonth=" + dayOfMonth + ", selectedDate=" + selectedDate.getTime());
            reloadEvents();
        }
    };

    /**
     * Null means events from all cameras. A non-empty list limits the load to those IDs.
     */
    protected ArrayList<Integer> selectedCameraIDs = null;
    protected boolean disableCameraFilter = false;

    protected int selectedCategoryIndex = -1;
    protected PopupMenu catMenu;

    protected JSONArray events;
    
    protected long lastReloadTS = 0;
    
    boolean isLoading = false;
    /**
     * Stays true until a page comes back shorter than count, and is used to decide whether
     * reloadGrid adds the paging spinner.
     */
    boolean hasMoreData = true;
    private LoadEventsTask loadTask = null;

    /**
     * Fetches thumbnails one card at a time, scales each to its image box, and posts the result to
     * the UI thread.
     */
    class SnapshotLoader extends Thread {
        public EventListActivity eventListActivity = null;
        // The cards and the events are taken on the UI thread that makes the loader, so a reload
        // there, which empties the grid and the list, does not change what this thread reads.
        protected final JSONArray events = EventListActivity.this.events;
        /**
         * The cards are copied when the loader is created, on the UI thread. Removing children
         * from the grid later does not change which cards this thread goes through.
         */
        protected final View[] views = new View[gridLayout.getChildCount()];
        {
            for (int i = 0; i < views.length; i++)
                views[i] = gridLayout.getChildAt(i);
        }

        @Override
        public void run() {
            try {
                for (int i = 0; i < views.length; i++) {
                    // The interrupt flag is checked between cards, so an image fetch that has
                    // already started runs to completion first.
                    if (isInterrupted()) {
                        return;
                    }

                    View view = views[i];
                    // Skips anything that is not a card, such as the paging spinner.
                    if (!(view instanceof LinearLayout))
                        continue;
                    LinearLayout itemGridLayout = (LinearLayout)view;
                    Integer idx = (Integer) itemGridLayout.getTag();
                    if (idx == null)
                        continue;

                    int k = idx;
                    final ImageView imageView = (ImageView) itemGridLayout.getChildAt(0);
                    Log.d("", "imageView.height=" + imageView.getHeight());
                    // Cards filled by an earlier loader already have a drawable, so they are not
                    // fetched again.
                    if (imageView.getDrawable() != null)
                        continue;

                    if (k >= 0 && k < events.length()) {
                        int cameraID = 0;
                        long eventTime = 0;
                        try {
                            JSONObject event = events.getJSONObject(k);
                            cameraID = event.getInt("CameraID");
                            eventTime = event.getLong("Time");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Date date = new Date(eventTime * 1000);
                        // The server offset from the last load is passed along with the event
                        // time.
                        Bitmap thumbnailBitmap = APIClient.getImage(cameraID, date, serverTimeZoneOffset);
                        if (thumbnailBitmap != null) {
                            // The bitmap is scaled to the 16:9 box that reloadGrid gives the image
                            // in its layout params, which holds before the card is laid out.
                            int width = imageView.getLayoutParams().width;
                            // Scaled to a 16:9 box: an image width of 160 gives 160 x 90.
                            final Bitmap bitmap = Bitmap.createScaledBitmap(thumbnailBitmap, width, width * 9 / 16, false);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    // This refers to the loader thread, so a loader interrupted
                                    // after posting does not set the image.
                                    if (!isInterrupted()) {
                                        try {
                                            imageView.setImageBitmap(bitmap);

                                            Animation fadeIn = new AlphaAnimation(0.5f, 1.0f);
                                            fadeIn.setInterpolator(new AccelerateInterpolator());
                                            fadeIn.setStartOffset(0);
                                            fadeIn.setDuration(500);
                                            imageView.setAnimation(fadeIn);
                                        } catch (Exception e) {
                                            SupportRequestActivity.addLogMessage("EventListActivity: " + e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
            catch (OutOfMemoryError e) {
                SupportRequestActivity.addLogMessage("SnapshotLoader: OutOfMemoryError=" + e.getMessage());
                runOnUiThread(new Runnable() {
                    public void run() {
                        disableThumbnails = true;
                        reloadGrid();
                    }
                });
            }
        }
    }

}
