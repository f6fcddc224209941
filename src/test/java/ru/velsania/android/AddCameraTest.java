/*
 * Drives the add-camera flow from the list's add button. answer checks the question's wording and
 * picks a button. The positive button goes through the WiFi screen and then the camera ID screen,
 * and the negative one goes straight to the ID screen. Results are passed back innermost first,
 * and the server's recorded calls show what was sent.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import net.sevstar.fcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AddCameraTest extends AppTestCase {

	private static void answer(CameraListActivity list, int button) {
		click(list, R.id.add_camera_button);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		// Failing here means the question's wording changed, before any button is pressed.
		assertEquals("Настроить подключение камеры к сети WiFi?", shadowOf(question).getMessage().toString());
		question.getButton(button).performClick();
	}

	@Test
	public void aKnownGuidAddsTheCameraWhichTheListShowsAndOpens() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		answer(list, AlertDialog.BUTTON_POSITIVE);
		AddCameraActivity_WiFi wifi = next(list, AddCameraActivity_WiFi.class);
		type(wifi, R.id.wifi_password, "secret");
		click(wifi, R.id.save);
		AddCameraActivity_ID add = next(wifi, AddCameraActivity_ID.class);
		// The WiFi password typed on the first screen reaches the ID screen as the "wifiPassword"
		// extra.
		assertEquals("secret", add.getIntent().getStringExtra("wifiPassword"));

		type(add, R.id.camera_guid, "5F2A9C1E-0B7D-4E3A-9C61-2D8F4B7A1C05");
		type(add, R.id.camera_password, "cam-pass");
		click(add, R.id.save);
		waitFor(add::isFinishing);
		// The ID screen's result goes to the WiFi screen, which then finishes on its own, and only
		// then is its result handed to the list.
		returnResult(wifi, add);
		assertTrue(wifi.isFinishing());
		returnResult(list, wifi);

		// The signed-in user has four cameras, so the new one is the fifth tile, at index 4.
		waitFor(() -> grid(list).getChildCount() == 5);
		assertEquals("Гараж", tileName(list, 4));
		// After the camera is added, the list opens that camera's screen by itself with its ID in
		// "cameraID".
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(401, opened.getIntExtra("cameraID", 0));
	}

	@Test
	public void anUnknownGuidShowsTheServersErrorAndAnEmptyOneSendsNothing() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		// The negative answer skips the WiFi screen entirely.
		answer(list, AlertDialog.BUTTON_NEGATIVE);
		AddCameraActivity_ID add = next(list, AddCameraActivity_ID.class);

		// An empty GUID is caught on the form: the field gets an error and no call reaches the
		// server.
		click(add, R.id.save);
		assertNotNull(((EditText) add.findViewById(R.id.camera_guid)).getError());
		assertTrue(requests("/api/addcamerabyguid").isEmpty());

		type(add, R.id.camera_guid, "00000000-0000-0000-0000-000000000000");
		click(add, R.id.save);
		// A ProgressDialog is shown while the call runs; the wait ends once it has been replaced
		// by the error dialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("Камера не найдена или неверный пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(add.isFinishing());
		// With the camera password left empty, the call carries no Password field at all.
		assertFalse(requests("/api/addcamerabyguid").get(0).containsKey("Password"));
	}
}
