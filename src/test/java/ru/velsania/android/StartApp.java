/*
 * Runs the app once from a camera list with no session through the login screen, filling the form
 * from system properties. The outcome is read in a fixed order: a field error on the form, else an
 * alert when the login screen did not finish, else a finished login whose result goes back to the
 * list, whose tiles are then printed.
 */
package ru.velsania.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import net.sevstar.fcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command: opens the launcher screen under Robolectric, its host here, signs in
 * on the login screen with -Dserver, -Dlogin and -Dpassword, and prints what the camera list shows.
 * The test suite does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** The error that the sign-in screen set on its first refused field, or null. */
	private static CharSequence fieldError(LoginActivity login) {
		// Fields are checked in screen order, so only the first refused one is reported.
		for (int id : new int[] {R.id.server, R.id.login, R.id.password})
			if (((EditText) login.findViewById(id)).getError() != null)
				return ((EditText) login.findViewById(id)).getError();
		return null;
	}

	@Test
	public void start() {
		// With no session the list starts the login screen, which next takes.
		CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class).setup().get();
		LoginActivity login = AppTestCase.next(list, LoginActivity.class);
		// Absent properties fall back to localhost and empty login and password.
		AppTestCase.type(login, R.id.server, System.getProperty("server", "localhost"));
		AppTestCase.type(login, R.id.login, System.getProperty("login", ""));
		AppTestCase.type(login, R.id.password, System.getProperty("password", ""));
		AppTestCase.click(login, R.id.sign_in_button);
		AppTestCase.waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null || fieldError(login) != null);
		// Field errors are checked first; a login screen still open without one is taken to have
		// refused through its dialog.
		if (fieldError(login) != null) {
			System.out.println("Вход не выполнен: " + fieldError(login));
			return;
		}
		if (!login.isFinishing()) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("Вход не выполнен: " + shadowOf(dialog).getMessage());
			return;
		}

		// The login's result goes back to the list before its tiles are awaited and printed with
		// the session's login.
		AppTestCase.returnResult(list, login);
		AppTestCase.waitFor(() -> AppTestCase.grid(list).getChildCount() > 0);
		System.out.println("Камеры (" + APIClient.getSessionLogin() + "):");
		for (int i = 0; i < AppTestCase.grid(list).getChildCount(); i++)
			System.out.println("  " + AppTestCase.tileName(list, i));
	}
}
