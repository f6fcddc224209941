/*
 * Builds a per-camera notification form from the settings object APIClient returns, and sends the
 * edited choices back through save(). For each camera key, onCreate adds four things to the list
 * layout: a name TextView tagged with that key, a horizontal row of two check boxes, and three
 * spacer or divider views. save() walks the same layout and pairs each TextView with the view
 * right after it. It turns the ticked boxes into an array of type codes: 2 for the first box and 1
 * for the second. The base class runs save() on its background task and treats a null or empty
 * result as success.
 */
package ru.velsania.android;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSettingsActivity extends SettingsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = (LinearLayout)findViewById(R.id.list);
		// A null result leaves the list empty, and save() then sends an empty object.
		JSONObject settings = APIClient.getNotificationSettings();
		if (settings != null)
		{
			Iterator<String> iterator = settings.keys();
			while (iterator.hasNext())
			{
				String key = iterator.next();
				try
				{
					// getJSONObject throws for a value that is not an object, and so does
					// getString for a missing Name; the catch below then skips this camera.
					JSONObject data = settings.getJSONObject(key);

					TextView cameraName = new TextView(this);
					// The tag carries the camera key, so save() can rebuild an object keyed the
					// same way.
					cameraName.setTag(key);
					cameraName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					cameraName.setText(data.getString("Name"));
					
					// вложенный список для групп галочек
					LinearLayout l = new LinearLayout(this);
					l.setOrientation(LinearLayout.HORIZONTAL);
					l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					
					// Child order in the row matters: save() reads index 0 as the type 2 box and
					// index 1 as the type 1 box.
					CheckBox cbNA = new CheckBox(this);
					cbNA.setPadding(10, 10, 10, 10);
					cbNA.setText("Недоступна");
					l.addView(cbNA);

					CheckBox cbMotion = new CheckBox(this);
					cbMotion.setPadding(10, 10, 10, 10);
					cbMotion.setText("Движение");
					l.addView(cbMotion);
					
					// optJSONObject gives null for a missing or non-object Notifications entry,
					// which leaves both boxes unchecked.
					JSONObject notifications = data.optJSONObject("Notifications");
					if (notifications != null)
					{
						// Type "2" drives the first box and "1" the second, mirroring the codes
						// save() writes.
						if (isDeliveryChecked(notifications, "2"))
							cbNA.setChecked(true);
						if (isDeliveryChecked(notifications, "1"))
							cbMotion.setChecked(true);
					}
					// The name view is added only with its row, so a camera whose check throws
					// leaves neither, and save() finds every name followed by its row.
					layout.addView(cameraName);
					layout.addView(l);

					// отступ от камеры
					View padding = new View(this);
					// Spacers and the divider are plain Views, not TextViews, so save() passes
					// over them when looking for camera names.
					padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
					layout.addView(padding);
					
					// горизонтальная линия
					View hr = new View(this);
					hr.setBackgroundColor(Color.LTGRAY);
					hr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
					layout.addView(hr);

					// отступ
					View padding1 = new View(this);
					padding1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
					layout.addView(padding1);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * True only when the type entry exists and its DeliveryProtocol array holds 3. A non-object
	 * entry throws JSONException, which onCreate catches, skipping that camera.
	 */
	protected boolean isDeliveryChecked(JSONObject notifications, String notificationType) throws JSONException
	{
		boolean res = false;
		if (!notifications.isNull(notificationType) && !notifications.getJSONObject(notificationType).isNull("DeliveryProtocol"))
		{
			// The isNull check above covers only a missing or null DeliveryProtocol; optJSONArray
			// also returns null when the value is not an array.
			JSONArray arr = notifications.getJSONObject(notificationType).optJSONArray("DeliveryProtocol");
			for (int i = 0; i < arr.length(); i++)
			{
				// For example, [1, 3] ticks the box and [1] leaves it clear; an element that
				// cannot be read as an int throws JSONException.
				if (arr.getInt(i) == 3)
					return true;
			}
		}
		return res;
	}
	@Override
	protected int getLayoutResourceID()
	{
		return R.layout.activity_notification_settings;
	}

	@Override
	protected String save()
	{
		// SaveTask treats null as success; an error text is returned only when the API call fails
		// and fills the buffer.
		String res = null;

		// создаем json объект для отправки на сервер
		JSONObject settings = new JSONObject();
		LinearLayout layout = (LinearLayout)findViewById(R.id.list);
		if (layout != null)
		{
			for (int i = 0; i < layout.getChildCount(); i++)
			{
				View v = layout.getChildAt(i);
				if (v instanceof TextView)
				{
					// A camera with nothing ticked still gets an entry with an empty array, so
					// every listed camera is sent.
					JSONArray arr = new JSONArray();
					// This relies on onCreate always adding each name directly before its check
					// box row.
					LinearLayout l = (LinearLayout)layout.getChildAt(i + 1);
					// A row with fewer than two children leaves the array empty rather than
					// reading missing boxes.
					if (l != null && l.getChildCount() >= 2)
					{
						CheckBox cbNA = (CheckBox)l.getChildAt(0);
						if (cbNA != null && cbNA.isChecked())
							arr.put(2);
						CheckBox cbMotion = (CheckBox)l.getChildAt(1);
						if (cbMotion != null && cbMotion.isChecked())
							arr.put(1);
					}
					String id = (String)v.getTag();
					try
					{
						settings.put(id, arr);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		StringBuilder error = new StringBuilder();
		// A failed call that leaves the error buffer empty still returns null, so the base class
		// closes the screen as if the save worked.
		if (!APIClient.setNotificationSettings(settings, error))
		{
			if (!error.toString().isEmpty())
			{
				res = error.toString();
			}
		}
		return res;
	}	
}
