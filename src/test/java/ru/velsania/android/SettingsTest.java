/*
 * Checks the settings screens reached from the camera list's drawer: open chooses settings, clicks
 * a row of the settings list by position (0 password, 1 profile, 2 notifications, 3 video) and
 * returns the screen that row starts. save taps the save button and waits until the screen either
 * finishes or shows a dialog, and dialogMessage reads that dialog, so each test can tell an
 * accepted change from a refused one. Values written to the server or to the UserInfo preferences
 * are read back by opening the screen again.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import net.sevstar.fcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTestCase {

	private static <T extends Activity> T open(CameraListActivity list, int position, Class<T> type) {
		((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
		SettingsListActivity settings = next(list, SettingsListActivity.class);
		ListView listView = (ListView) settings.findViewById(R.id.settings_listview);
		// The row is clicked by position alone, with no row view passed, and the position doubles
		// as the row id.
		listView.performItemClick(null, position, position);
		return next(settings, type);
	}

	private static void save(Activity settings) {
		// Clearing the last dialog first keeps one left by an earlier save from ending the wait at
		// once and being read as this save's answer.
		ShadowAlertDialog.reset();
		click(settings, R.id.save);
		waitFor(() -> settings.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void profileAndNotificationsAreWrittenToTheServerAndReadBack() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");

		UserSettingsActivity profile = open(list, 1, UserSettingsActivity.class);
		assertEquals("ivanov@mail.example", ((EditText) profile.findViewById(R.id.email)).getText().toString());
		// An address without an at sign must be refused without the saved message; the valid one
		// that follows is saved and appears again when the profile is reopened.
		type(profile, R.id.email, "no-at-sign");
		save(profile);
		assertFalse(dialogMessage().startsWith("Изменения сохранены"));
		type(profile, R.id.email, "ivan@mail.example");
		save(profile);
		assertTrue(dialogMessage().startsWith("Изменения сохранены"));
		profile = open(list, 1, UserSettingsActivity.class);
		assertEquals("ivan@mail.example", ((EditText) profile.findViewById(R.id.email)).getText().toString());

		// Each camera shows «Недоступна» (type 2) and «Движение» (type 1) as the server holds them.
		NotificationSettingsActivity notifications = open(list, 2, NotificationSettingsActivity.class);
		LinearLayout rows = (LinearLayout) notifications.findViewById(R.id.list);
		// Child 10 of the notification list is the «Парковка» title and child 11 its row of two
		// boxes; the boxes are swapped and saved, and reopening must show them swapped.
		assertEquals("Парковка", ((TextView) rows.getChildAt(10)).getText().toString());
		LinearLayout parking = (LinearLayout) rows.getChildAt(11);
		assertTrue(((CheckBox) parking.getChildAt(0)).isChecked());
		assertFalse(((CheckBox) parking.getChildAt(1)).isChecked());
		((CheckBox) parking.getChildAt(1)).setChecked(true);
		((CheckBox) parking.getChildAt(0)).setChecked(false);
		save(notifications);
		assertTrue(notifications.isFinishing());

		parking = (LinearLayout) ((LinearLayout) open(list, 2, NotificationSettingsActivity.class).findViewById(R.id.list)).getChildAt(11);
		assertFalse(((CheckBox) parking.getChildAt(0)).isChecked());
		assertTrue(((CheckBox) parking.getChildAt(1)).isChecked());
	}

	@Test
	public void aNewPasswordSignsInAndUnsavedCredentialsAreForgottenOnExit() {
		CameraListActivity list = signIn("petrova", "petrova-pass");

		PasswordSettingsActivity password = open(list, 0, PasswordSettingsActivity.class);
		assertTrue(((CheckBox) password.findViewById(R.id.save_password)).isChecked());
		type(password, R.id.password, "new-pass");
		type(password, R.id.password2, "other");
		save(password);
		// A mismatch is refused on the device: the message is shown and no setNewPassword request
		// goes out.
		assertEquals("Пароли не совпадают", dialogMessage());
		assertTrue(requests("/api/setNewPassword").isEmpty());

		type(password, R.id.password2, "new-pass");
		((CheckBox) password.findViewById(R.id.save_password)).setChecked(false);
		save(password);
		assertTrue(password.isFinishing());
		// A fresh login with the new password shows the server took it.
		assertTrue(APIClient.login("petrova", "new-pass", new StringBuilder()));

		SharedPreferences userInfo = list.getSharedPreferences("UserInfo", 0);
		// Until logout the login stays in UserInfo; logout replaces it with an empty string, and
		// the login screen opens with an empty password.
		assertEquals("petrova", userInfo.getString("login", null));
		list.logout();
		assertEquals("", userInfo.getString("login", null));
		LoginActivity login = next(list, LoginActivity.class);
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
	}

	@Test
	public void videoSettingsAreKeptOnTheDevice() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		VideoSettingsActivity video = open(list, 3, VideoSettingsActivity.class);
		assertTrue(((CheckBox) video.findViewById(R.id.hw_accel)).isChecked());
		((CheckBox) video.findViewById(R.id.hw_accel)).setChecked(false);
		((CheckBox) video.findViewById(R.id.keep_screen_on)).setChecked(false);
		save(video);
		// The read defaults to true, so getting false proves false was written, not merely absent.
		assertFalse(list.getSharedPreferences("UserInfo", 0).getBoolean("hwAccel", true));
		assertFalse(((CheckBox) open(list, 3, VideoSettingsActivity.class).findViewById(R.id.hw_accel)).isChecked());

		// the camera screen then lets the phone's screen go dark
		tap(((FrameLayout) grid(list).getChildAt(0)).getChildAt(0));
		MainActivity camera = next(list, MainActivity.class);
		assertEquals(0, camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		camera.onDestroy();
	}
}
