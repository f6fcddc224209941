/*
 * Trampoline activity for search suggestions: it reads the suggestion's EXTRA_DATA_KEY and
 * finishes at once. A "cat_N" value sets category N on the registered CameraListActivity and
 * reloads it. Any other value is taken as a camera ID and opens MainActivity with the stored
 * camera list. Other code fills the static camera list, categories and list-activity reference
 * through the setters before a search runs.
 */
package ru.velsania.android;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraSearchActivity extends ListActivity {

    private static JSONArray cameras;
    private static JSONObject cameraCategories = null;

    private static CameraListActivity cameraListActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera_search);

        Intent intent = getIntent();

        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String extraData = bundle.getString(SearchManager.EXTRA_DATA_KEY);
                Log.d("", "extraData=" + extraData);
                // Example: "cat_3" sets selectedCategoryIndex to 3; if no list activity is
                // registered, the value is ignored.
                if (extraData.startsWith("cat_")) {
                    if (cameraListActivity != null) {
                        cameraListActivity.selectedCategoryIndex = Integer.parseInt(extraData.replace("cat_", ""));;
                        cameraListActivity.reload();
                    }
                } else {
                    Intent playerIntent = new Intent(this, MainActivity.class);
                    playerIntent.putExtra("cameras", cameras.toString());
                    // Values without the "cat_" prefix must be decimal integers, otherwise
                    // parseInt throws NumberFormatException.
                    playerIntent.putExtra("cameraID", Integer.parseInt(extraData));

                    startActivityForResult(playerIntent, 2);
                }
            }
        }
        finish();
    }

    /**
     * Always replaces the stored list: null or empty input leaves an empty array. Otherwise the
     * cameras are sorted by "Name" with compareTo, and entries without a name sort first as "".
     */
    public static void setCameras(JSONArray cameras) {
        CameraSearchActivity.cameras = new JSONArray();
        if (cameras != null && cameras.length() > 0) {
            ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();
            for(int i=0 ; i < cameras.length() ; i++) {
                jsons.add(cameras.optJSONObject(i));
            }
            Collections.sort( jsons, new Comparator<JSONObject>()
            {
                private static final String KEY_NAME = "Name";

                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    String lid = lhs.optString(KEY_NAME);
                    String rid = rhs.optString(KEY_NAME);

                    return lid.compareTo(rid);
                }
            });
            CameraSearchActivity.cameras = new JSONArray(jsons);
        }
    }

    public static JSONArray getCameras() {
        return cameras;
    }

    public static void setCameraCategories(JSONObject cameraCategories) {
        CameraSearchActivity.cameraCategories = cameraCategories;
    }
    public static JSONObject getCameraCategories() {
        return cameraCategories;
    }

    public static void setCameraListActivity(CameraListActivity cameraListActivity) {
        CameraSearchActivity.cameraListActivity = cameraListActivity;
    }

}
