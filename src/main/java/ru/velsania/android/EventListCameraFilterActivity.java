/*
 * Lets the user pick which cameras to show, from a JSON array passed as the "cameras" string
 * extra, ticking those whose CameraID is in the "selectedCameraIDs" integer extra. onCreate parses
 * and sorts the array by name, keeps it in the cameras field and builds one checkbox row per
 * camera. Save reads the ticked boxes back through that same field, writes their CameraIDs into
 * the incoming intent and finishes with RESULT_OK. If the extra is missing or does not parse,
 * cameras stays null and the list is left empty.
 */
package ru.velsania.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListCameraFilterActivity extends Activity {
  public JSONArray cameras = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.event_list_camera_filter_activity);

    // Back finishes without calling setResult, so the caller gets the default cancelled result and
    // no new selection.
    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.list);

        ArrayList<Integer> selectedCameraIDs = new ArrayList<Integer>();
        // Rows alternate with plain spacer and divider Views; only the LinearLayout rows hold a
        // checkbox, so the instanceof test skips everything else.
        int count = layout.getChildCount();
        for(int i = 0; i < count; i++) {
          View v = layout.getChildAt(i);
          if (v instanceof LinearLayout) {
            LinearLayout l = (LinearLayout) v;
            CheckBox cameraCB = (CheckBox) l.getChildAt(0);
            if (cameraCB.isChecked()) {
              // The tag is an index into the sorted cameras array, which is the same order the
              // rows were built in; a camera without a CameraID is read as 0 by optInt.
              selectedCameraIDs.add(cameras.optJSONObject((Integer) cameraCB.getTag()).optInt("CameraID"));
            }
          }
        }

        // The incoming intent is reused, so the result also carries the original "cameras" extra,
        // with selectedCameraIDs replaced by the new list.
        getIntent().putIntegerArrayListExtra("selectedCameraIDs", selectedCameraIDs);
        setResult(RESULT_OK, getIntent());
        finish();
      }
    });

    LinearLayout layout = (LinearLayout) findViewById(R.id.list);

    Bundle b = getIntent().getExtras();

    ArrayList<Integer> selectedCameraIDs = null;

    if (b != null) {
      String s = b.getString("cameras");
      if (s != null) {
        try {
          cameras = new JSONArray(s);
          // The previous selection is read only if the camera JSON parsed.
          selectedCameraIDs = b.getIntegerArrayList("selectedCameraIDs");
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    if (cameras != null) {
      ArrayList<JSONObject> jsons = new ArrayList<JSONObject>();

      for (int i = 0; i < cameras.length(); i++) {
        jsons.add(cameras.optJSONObject(i));
      }

      // String.compareTo orders by character code, so it is case-sensitive: "Gate", "Yard",
      // "entrance" sort in that order, because upper-case Latin letters come before lower-case. A
      // camera without a name sorts first, since optString gives "".
      Collections.sort(jsons, new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
          String lid = lhs.optString("Name");
          String rid = rhs.optString("Name");
          return lid.compareTo(rid);
        }
      });

      // Replacing the field with the sorted copy keeps the checkbox tags and the save lookup
      // working on the same order.
      cameras = new JSONArray(jsons);

      for (int i = 0; i < cameras.length(); i++) {
        try  {
          JSONObject camera = cameras.getJSONObject(i);
          int cameraID = camera.optInt("CameraID");

          LinearLayout l = new LinearLayout(EventListCameraFilterActivity.this);
          l.setOrientation(LinearLayout.HORIZONTAL);
          l.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
          ));

          CheckBox cameraCB = new CheckBox(EventListCameraFilterActivity.this);

          // Index into the sorted cameras array, read back when saving
          cameraCB.setTag(i);

          cameraCB.setPadding(10, 10, 10, 10);

          cameraCB.setText(camera.optString("Name"));

          if (selectedCameraIDs != null) {
            for (int j = 0; j < selectedCameraIDs.size(); j++) {
              // The Integer from the list is unboxed for ==, so IDs are compared by value and not
              // by reference.
              if (selectedCameraIDs.get(j) == cameraID) {
                cameraCB.setChecked(true);

                break;
              }
            }
          }

          l.addView(cameraCB);

          layout.addView(l);

          // Each row is followed by a 10-pixel gap, a 1-pixel grey line and another 10-pixel gap.
          View padding = new View(EventListCameraFilterActivity.this);
          padding.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            10
          ));
          layout.addView(padding);

          View hr = new View(EventListCameraFilterActivity.this);
          hr.setBackgroundColor(0xFFCCCCCC);
          hr.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1
          ));
          layout.addView(hr);

          padding = new View(EventListCameraFilterActivity.this);
          padding.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            10
          ));
          layout.addView(padding);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
