/*
 * Covers signing in: the full sign-in with push-token registration, errors shown on the form, the
 * back key, sessions handed in through the list's "sid" extra, category mode, the demo button and
 * password recovery. The last test covers signing in again when the session has expired. Several
 * tests call APIClient directly to get a session without any screen.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.sevstar.fcam.R;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestCase {

	@Test
	public void signInShowsTheServersCamerasAndRegistersThePushToken() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");

		// sign-in goes over HTTPS
		assertEquals("https", requests("/api/login").get(0).get("scheme"));
		// The server spells the names with \\u escapes and a quote as \\"; the tiles show the names as they are.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid(list).getChildCount(); i++)
			names.add(tileName(list, i));
		assertEquals(Arrays.asList("Вход", "Двор", "Парковка", "Склад \"Север\""), names);
		assertTrue(shown(list.findViewById(R.id.add_camera_button)));
		// each tile gets the camera's snapshot from the server
		waitForSnapshots(list);

		// Signing in starts the registration service; it is built here and its onHandleIntent is
		// run directly, which sends the token.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(RegistrationIntentService.class, service).create().get().onHandleIntent(service);
		Map<String, String> token = requests("/api/setAndroidToken").get(0);
		assertEquals(APIClient.getSessionID(), token.get("SessionID"));
		assertFalse(token.get("Token").isEmpty());
		// The device model is sent with brackets in it.
		assertTrue(token.get("DeviceModel").contains("["));
		// Once the token is sent, a shared-preferences flag records it.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean(list.getString(R.string.token_sent_to_server), false));
	}

	private LoginActivity openLogin() {
		// With no session the list opens the login screen at once.
		return next(Robolectric.buildActivity(CameraListActivity.class).setup().get(), LoginActivity.class);
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndEmptyFieldsSendNothing() {
		LoginActivity login = openLogin();
		type(login, R.id.server, "localhost");
		type(login, R.id.login, "ivanov");
		type(login, R.id.password, "");
		click(login, R.id.sign_in_button);
		// An empty password is caught on the form: the field gets an error and no call is made.
		assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
		assertTrue(requests("/api/login").isEmpty());

		type(login, R.id.password, "wrong");
		click(login, R.id.sign_in_button);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The server's error is shown in a dialog; the screen stays open and no session is kept.
		assertEquals("Неверный логин или пароль", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
		assertEquals(null, APIClient.getSessionID());
	}

	@Test
	public void backOnTheSignInScreenSendsTheAppToTheBackground() {
		LoginActivity login = openLogin();
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(login.isFinishing());
		// Back on this screen moves the whole task to the background instead of finishing the
		// screen.
		assertTrue(shadowOf(login).isTaskMovedToBack());
	}

	/** The launcher screen's intent with the session ID of a user signed in elsewhere. */
	private static Intent sessionFromOutside(String login, String password) {
		APIClient.setServerAddress("localhost");
		assertTrue(APIClient.login(login, password, new StringBuilder()));
		// The session ID goes into the list's "sid" extra as if handed in by another app.
		return new Intent(RuntimeEnvironment.getApplication(), CameraListActivity.class).putExtra("sid", APIClient.getSessionID());
	}

	@Test
	public void aSessionHandedInFromOutsideOpensItsCameraInTheArchiveAndAStaleOneAsksToSignIn() {
		Intent outside = sessionFromOutside("ivanov", "ivanov-pass").putExtra("camid", 202).putExtra("archive", "20261214103000");
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, outside).setup().get();
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent camera = shadowOf(list).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals(202, camera.getIntExtra("cameraID", 0));
		// The archive moment reaches the camera screen unchanged as "requiredArchiveDateString".
		assertEquals("20261214103000", camera.getStringExtra("requiredArchiveDateString"));
		assertEquals("ivanov", APIClient.getSessionLogin());

		APIClient.logout();
		// After logout the same sid is stale, and the list falls back to the login screen.
		next(Robolectric.buildActivity(CameraListActivity.class, outside).setup().get(), LoginActivity.class);
	}

	@Test
	public void aCategoryModeSessionFromOutsideOffersOnlyTheUsersCategories() {
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class, sessionFromOutside("petrova", "petrova-pass")).setup().get();
		// the categories are in once the grid is built (the button itself shows from the start)
		waitFor(() -> grid(list).getChildCount() > 0);
		assertTrue(shown(list.findViewById(R.id.categories_button)));
		// The category-mode user's menu offers the first entry and then only that user's
		// categories.
		assertEquals(Arrays.asList("Все камеры", "Двор", "Подъезды"), popupTitles(list, R.id.categories_button));
	}

	@Test
	public void demoAndPasswordRecoveryReachTheServer() {
		LoginActivity login = openLogin();
		type(login, R.id.server, "localhost");
		click(login, R.id.remember_button);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("ivanov@mail.example");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The question is replaced by a new dialog once the server answers, and that dialog's
		// message repeats the address.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("ivanov@mail.example"));
		assertEquals("ivanov@mail.example", requests("/api/remember").get(0).get("Email"));

		click(login, R.id.demo_button);
		// The demo button signs in with the demo login and closes the screen.
		waitFor(login::isFinishing);
		assertEquals(APIClient.demoLogin, requests("/api/login").get(0).get("Login"));
		assertEquals(APIClient.demoLogin, APIClient.getSessionLogin());
	}

	@Test
	public void anExpiredSessionSignsInAgainAndTheCallIsRepeated() {
		APIClient.setServerAddress("localhost");
		assertTrue(APIClient.login("demo_user", APIClient.demoPassword, new StringBuilder()));
		String expired = APIClient.getSessionID();
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("SessionID", expired));
		// Logging out on the server directly makes the ID stale while APIClient still holds it.
		APIClient.httpPostRequest("http://localhost/api/logout", params);

		JSONArray cameras = APIClient.getCameras();
		assertNotNull(cameras);
		// getCameras fails with the stale ID, signs in again and repeats the call, which returns
		// the demo user's two cameras.
		assertEquals(2, cameras.length());
		assertNotEquals(expired, APIClient.getSessionID());
		// get(1) is the repeated call, which carries the new session ID.
		assertEquals(APIClient.getSessionID(), requests("/api/getCameras").get(1).get("SessionID"));
	}
}
