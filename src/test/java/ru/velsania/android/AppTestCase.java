/*
 * Base of the app tests. One stub server per test class listens on port 80, and its list of
 * received calls is emptied before each test. The static sign-in session and category flag are
 * reset after each test so that nothing carries over into the next one. The helpers drive screens
 * as the system would: next builds the activity a parent started, returnResult carries a finished
 * child's result back, and waitFor runs the main looper until the app's background work shows.
 */
package ru.velsania.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.sevstar.fcam.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server of stubs/, on port 80 of this machine
 * (the hosts file that surefire gives the JVM points the app's own host names here too). Its HTTPS
 * runs in this JVM on the JDK's own TLS, which Conscrypt as the first security provider would break.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
	/**
	 * Shared by every test of a class. Server threads add to its requests list while tests read
	 * it, so requests reads it under that list's lock.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = StubServer.start(80, "stubs/server/data.json");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearRequests() {
		// Tests read requests(...).get(0) as their own first call, which holds only because
		// earlier tests' calls are cleared here.
		server.requests.clear();
	}

	@After
	public void closeSession() {
		// Both are static, so without this a signed-in session or category mode would carry over
		// into the next test.
		APIClient.logout();
		CameraListActivity.categoryModeIsActive = false;
	}

	/** Lets the main looper and the app's background threads run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round moves the main looper 100 ms of looper time and then sleeps 20 ms of real
		// time so the app's threads progress; after 30 s of real time the test fails with "timed
		// out".
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The activity that parent started last, built and brought up as the system would. */
	protected static <T extends Activity> T next(Activity parent, Class<T> type) {
		// Runs whatever is posted to the main looper first, so a start posted there has happened
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertTrue("started " + intent, intent.getComponent().getClassName().equals(type.getName()));
		// setup takes the activity through create, start and resume, up to being visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands a finished child's result back to the activity that started it for a result. */
	protected static void returnResult(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's own intent tells the parent's shadow which start-for-result call this result
		// answers.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** A finger lifted on the view, as a tap on a camera tile or an event card ends. */
	protected static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP at (0, 0) is sent, with no ACTION_DOWN before it.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	protected static void click(Activity activity, int id) {
		// performClick is false when no click listener ran, which fails the test here.
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The titles of the popup menu that the button opens. */
	protected static List<String> popupTitles(Activity activity, int buttonID) {
		click(activity, buttonID);
		Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}

	/** Chooses the entry with that title in the popup menu that the button opens. */
	protected static void chooseFromPopup(Activity activity, int buttonID, String title) {
		// The menu is opened again, and its listener is called directly with the item at the
		// title's position.
		int i = popupTitles(activity, buttonID).indexOf(title);
		assertTrue("no menu item " + title, i >= 0);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
	}

	/**
	 * Kept so that a test can drive the list's lifecycle itself, as with pause, stop, restart and
	 * resume.
	 */
	protected ActivityController<CameraListActivity> listScreen;

	/** The launcher screen, signed in on the login screen it opens, once it shows the cameras. */
	protected CameraListActivity signIn(String login, String password) {
		listScreen = Robolectric.buildActivity(CameraListActivity.class).setup();
		CameraListActivity list = listScreen.get();
		LoginActivity loginActivity = next(list, LoginActivity.class);
		// "localhost" makes the app call the stub server.
		type(loginActivity, R.id.server, "localhost");
		type(loginActivity, R.id.login, login);
		type(loginActivity, R.id.password, password);
		click(loginActivity, R.id.sign_in_button);
		waitFor(loginActivity::isFinishing);
		// The list only learns of the sign-in from this result; the grid filling up shows it has
		// loaded the cameras.
		returnResult(list, loginActivity);
		waitFor(() -> grid(list).getChildCount() > 0);
		return list;
	}

	protected static GridLayout grid(Activity activity) {
		return (GridLayout) activity.findViewById(R.id.grid_layout);
	}

	/** The camera name on tile i of the camera list. */
	protected static String tileName(CameraListActivity list, int i) {
		// Each tile is a FrameLayout whose second child is the name's TextView.
		return ((TextView) ((FrameLayout) grid(list).getChildAt(i)).getChildAt(1)).getText().toString();
	}

	/**
	 * Waits until every tile or card of the screen's grid shows its snapshot from the server (the
	 * image is each one's first view; a loading spinner is none of them).
	 */
	protected static void waitForSnapshots(Activity activity) {
		waitFor(() -> {
			int shown = 0;
			for (int i = 0; i < grid(activity).getChildCount(); i++) {
				// Children that are not a ViewGroup are skipped. A single tile without a drawable
				// ends the round with false, and at least one shown tile is needed.
				if (!(grid(activity).getChildAt(i) instanceof ViewGroup))
					continue;
				if (((ImageView) ((ViewGroup) grid(activity).getChildAt(i)).getChildAt(0)).getDrawable() == null)
					return false;
				shown++;
			}
			return shown > 0;
		});
	}

	/** The form fields of the calls that reached the server on that path. */
	protected static List<Map<String, String>> requests(String path) {
		List<Map<String, String>> res = new ArrayList<>();
		// Locks the same list that server threads add to, so the copy is not taken while a call is
		// being recorded.
		synchronized (server.requests) {
			for (Map<String, String> request : server.requests)
				if (path.equals(request.get("path")))
					res.add(request);
		}
		return res;
	}

	protected static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
