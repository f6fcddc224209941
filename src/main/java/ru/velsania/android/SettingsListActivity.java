/*
 * Shows the settings menu as a list whose rows open the password, profile, notification and video
 * screens, and displays the app's version name and code. onCreate fills a LinkedHashMap from item
 * id to title. It then copies the keys and titles into two parallel lists in insertion order, so a
 * list position maps to the id at the same index. The click handler looks that id up and starts
 * the matching activity.
 */
package ru.velsania.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.sevstar.fcam.R;

public class SettingsListActivity extends NavActivity
{
	private ListView listView = null;
	/**
	 * LinkedHashMap keeps insertion order, which sets the row order to the order of the puts
	 * below.
	 */
	private LinkedHashMap<Integer,String> settingsItems = new LinkedHashMap<Integer, String>();
	private ArrayList<Integer> listItemsID = new ArrayList<Integer>();
	private ArrayList<String> listItems = new ArrayList<String>();
	private ArrayAdapter<String> listAdapter = null;

	/**
	 * These ids only need to be distinct; row order comes from insertion, not from their values.
	 */
	private int SETTINGS_PASSWORD = 1;
	private int SETTINGS_PROFILE = 2;
	private int SETTINGS_NOTIFICATIONS = 3;
	private int SETTINGS_VIDEO = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// массив названий групп на экране
		settingsItems.put(SETTINGS_PASSWORD, "Настройки пароля");
		settingsItems.put(SETTINGS_PROFILE, "Личные данные");
		settingsItems.put(SETTINGS_NOTIFICATIONS, "Оповещения");
		settingsItems.put(SETTINGS_VIDEO, "Параметры видео");

		// Keys and titles go to the same index in the two lists; for example, position 2 gives id
		// 3, the notifications screen.
		for (int key : settingsItems.keySet())
		{
			listItemsID.add(key);
			listItems.add(settingsItems.get(key));
		}

		// заполняем список настроек
		listView = (ListView)findViewById(R.id.settings_listview);
		// The adapter shows listItems, so listItemsID must keep the same order for clicks to match
		// rows.
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);
		listView.setAdapter(listAdapter);
		listView.setScrollContainer(false);

		final SettingsListActivity activity = this;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions beyond the id list are ignored.
				if (position < listItemsID.size())
				{
					int itemID = listItemsID.get(position);
					if (itemID == SETTINGS_PASSWORD)
					{
						Intent intent = new Intent(activity, PasswordSettingsActivity.class);
						activity.startActivity(intent);
					}
					else if (itemID == SETTINGS_PROFILE)
					{
						Intent intent = new Intent(activity, UserSettingsActivity.class);
						activity.startActivity(intent);
					}
					else if (itemID == SETTINGS_NOTIFICATIONS)
					{
						Intent intent = new Intent(activity, NotificationSettingsActivity.class);
						activity.startActivity(intent);
					}
					else if (itemID == SETTINGS_VIDEO)
					{
						Intent intent = new Intent(activity, VideoSettingsActivity.class);
						activity.startActivity(intent);
					}
				}
			}
		});

		// устанавливаем текущую версию приложения
		TextView title = (TextView)findViewById(R.id.version_textview);
		PackageInfo pInfo;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Shown as the name followed by the code in brackets, as in "name (code)".
			title.setText(pInfo.versionName + " (" + pInfo.versionCode + ")");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// If the package lookup fails, the version text keeps whatever the layout set.
			e.printStackTrace();
		}

	}
	
	@Override
	protected int getLayoutResourceID()
	{
		return R.layout.activity_settings_list;
	}
}
