/*
 * Activity that shows a progress view, loads the camera list and categories from APIClient on a
 * background task, and then normalises the categories. GetCamerasTask fills allCameras and
 * cameraCategories off the UI thread; onPostExecute hides the progress view and calls
 * onCamerasUpdated. That method builds categories from each camera's AccountObjectName when the
 * server sends none, then rebuilds the category object in sorted key order. The vertical pager
 * shows a fixed set of placeholder pages.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class CameraScrollviewActivity extends NavActivity {


    private LinearLayout mLayout;
    private View mStatusView;
    private TextView mStatusMessageView;

    protected VerticalViewPager mPager;
    protected PagerAdapter mPagerAdapter;



    public JSONArray cameras = null;
    protected JSONArray allCameras = null;
    protected JSONObject cameraCategories = null;

    protected int rows = 3;
    protected int columns = 2;

    /**
     * Seconds since the epoch at the last reload call; it is set right after the task is launched,
     * not when loading finishes.
     */
    protected long lastReloadTS = 0;

    protected boolean isScrollviewGeometryUpdated = false;
    protected boolean isScrolling;
    protected int oldScrollingY;
    protected boolean isTouching;


    Handler scrollingRunnableTimerHandler = new Handler();
    /**
     * When scrolling has been flagged and no finger is down, tries to settle the scroll view;
     * isScrolling is cleared either way so one flag triggers at most one attempt.
     */
    Runnable scrollingRunnableTimerRunnable = new Runnable() {
        public void run() {
            if (isScrolling && !isTouching) {
                trySwipeScrollView();
            }
            isScrolling = false;
        }
    };

    protected Activity thisActivity = this;
    /**
     * Builds categories only when none came from the server. Example: cameras with names "B", "A"
     * and one without a name give groups A, B and the fixed "other cameras" key. If every camera
     * shares one name, or none has one, only one group forms and all IDs go into the single fixed
     * "my cameras" category.
     */
    protected void onCamerasUpdated() {
        if ((cameraCategories == null || cameraCategories.length() == 0) && allCameras != null && allCameras.length() > 0) {
            Map<String, JSONArray> objects = new HashMap<String, JSONArray>();
            int i;
            for (i = 0; i < allCameras.length(); i++) {
                String objectName = "";
                try {
                    // A missing AccountObjectName becomes "", which collects unnamed cameras into
                    // one group.
                    objectName = (allCameras.getJSONObject(i).has("AccountObjectName") ? allCameras.getJSONObject(i).getString("AccountObjectName") : "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONArray arr = null;
                if (objects.containsKey(objectName))
                    arr = objects.get(objectName);
                else {
                    arr = new JSONArray();
                    objects.put(objectName, arr);
                }
                // Entries that are not objects are skipped; a camera without CameraID contributes
                // 0 through optInt.
                JSONObject camera = allCameras.optJSONObject(i);
                if (camera != null) arr.put(camera.optInt("CameraID"));
            }

            // Grouping is kept only when it actually splits the cameras into more than one group.
            if (objects.keySet().size() > 1) {
                cameraCategories = new JSONObject();
                SortedSet<String> keys = new TreeSet<String>(objects.keySet());
                for (String key : keys) {
                    // The empty key is skipped here and added after the loop under the fixed
                    // fallback name.
                    if (key.length() > 0) {
                        try {
                            cameraCategories.put(key, objects.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (objects.containsKey("")) {
                    String key = "Другие камеры";
                    try {
                        cameraCategories.put(key, objects.get(""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (cameraCategories == null || cameraCategories.length() == 0) {
                cameraCategories = new JSONObject();
                JSONArray arr = new JSONArray();
                for (i = 0; i < allCameras.length(); i++) {
                    JSONObject camera = allCameras.optJSONObject(i);
                    if (camera != null) arr.put(camera.optInt("CameraID"));
                }
                try {
                    cameraCategories.put("Мои камеры", arr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Android's JSONObject keeps insertion order, so re-inserting every key in sorted order
        // leaves the categories ordered for whoever iterates them next.
        if (cameraCategories != null && cameraCategories.length() > 0) {
            ArrayList<String> list = new ArrayList<String>();
            for (Iterator<String> it = cameraCategories.keys(); it.hasNext(); ) {
                String catName = it.next();
                list.add(catName);
            }
            // Plain String.compareTo: case-sensitive, by UTF-16 code unit, so uppercase Latin
            // sorts before lowercase and Cyrillic after Latin.
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            JSONObject newCategories = new JSONObject();
            for (int i = 0; i < list.size(); i++) {
                try {
                    newCategories.put(list.get(i), cameraCategories.get(list.get(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cameraCategories = newCategories;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayout = (LinearLayout)findViewById(R.id.list_layout);
        mStatusView = (View) findViewById(R.id.status);
        mStatusMessageView = (TextView) findViewById(R.id.status_message);
        mStatusMessageView.setText(R.string.progress);


        mPager = (VerticalViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        reload();
    }


    @Override
    protected int getLayoutResourceID() { return R.layout.activity_camera_scrollview; }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    void trySwipeScrollView() {
    }

    /**
     * Requires cameraCategories to be non-null; otherwise keys() throws a NullPointerException.
     */
    protected void reloadLayout() {
        isScrollviewGeometryUpdated = false;
        for (Iterator<String> it = cameraCategories.keys(); it.hasNext(); ) {
            it.next();
        }
    }

    /**
     * On Honeycomb and later, AsyncTask's default executor is serial, so the thread-pool executor
     * lets this load run alongside other tasks.
     */
    public void reload() {
        showProgress(true);
        GetCamerasTask getCamerasTask = new GetCamerasTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getCamerasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            getCamerasTask.execute();
        lastReloadTS = System.currentTimeMillis() / 1000;
    }

    protected void updateGeometryOfItems() {
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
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
        } else {
            mStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }

        ProgressBar progressBar = (ProgressBar)findViewById(R.id.login_progressbar);
        progressBar.getIndeterminateDrawable().setColorFilter(0x9942AAFF, PorterDuff.Mode.MULTIPLY);
    }

    private class GetCamerasTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            // Runs on a worker thread. A null or empty camera list keeps the previous allCameras,
            // while cameraCategories is overwritten with whatever the server returns, possibly
            // null; onCamerasUpdated then rebuilds it on the UI thread.
            JSONArray c = APIClient.getCameras();
            if (c != null && c.length() > 0)
                allCameras = c;

            cameraCategories = APIClient.getCameraCategories();
            return "ok";
        }

        @Override
        protected void onPostExecute(String result) {
            showProgress(false);
            onCamerasUpdated();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {
            showProgress(false);
        }
    }

    /**
     * Placeholder page: a 100x100 colour block, blue for even positions and green for odd ones.
     */
    public static class ScreenSlidePageFragment extends Fragment {
        public int position;
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The position comes from the arguments, which a fragment restored from saved
            // state keeps.
            position = getArguments().getInt("position");
            View rootView = new View(getActivity());
            rootView.setBackgroundColor(Color.parseColor((position % 2 == 0) ? "#0000ff" : "#00ff00"));
            rootView.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
            return rootView;
        }
    }


    /**
     * Always reports 10 pages. getItem puts the position in the arguments so it survives fragment
     * recreation, and also in the field for immediate use.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            ScreenSlidePageFragment res = new ScreenSlidePageFragment();
            res.position = position;
            Bundle args = new Bundle();
            args.putInt("position", position);
            res.setArguments(args);
            return res;
        }

        @Override
        public int getCount() {
            return 10;
        }
    }
}
