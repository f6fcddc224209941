/*
 * Drives the camera list and the screens reached from its navigation drawer under Robolectric,
 * with sign-in, screen hand-over, waiting and request logging coming from AppTestCase. Each test
 * signs in as one of the server's users and checks what the list, event list, multiscreen,
 * settings list or category pager shows or sends. A screen opened from the list gives its choice
 * back through returnResult, and next then picks up the screen the list starts, so the drawer
 * choice, returnResult and next must come in that order.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sevstar.fcam.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.velsania.forpostplayer.ForpostPlayer;

public class NavigationTest extends AppTestCase {

	/**
	 * Fires a drawer item as a tap would; the assert fails when no listener handles the id, so a
	 * screen whose drawer lacks the entry fails here rather than at a later next.
	 */
	private static void choose(Activity activity, int itemID) {
		NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
		assertTrue(navigationView.getMenu().performIdentifierAction(itemID, 0));
	}

	@Test
	public void drawerScreensHandTheirChoiceBackToTheList() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");

		choose(list, R.id.nav_events);
		EventListActivity events = next(list, EventListActivity.class);
		// The event grid fills only after its data arrives, so the test waits for a first tile
		// before checking that the drawer marks the events entry as the current screen.
		waitFor(() -> grid(events).getChildCount() > 0);
		assertTrue(((NavigationView) events.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_events).isChecked());

		// «Мультиэкран» on the event list returns to the list, which opens the multiscreen.
		choose(events, R.id.nav_multiscreen);
		returnResult(list, events);
		CameraGridActivity multiscreen = next(list, CameraGridActivity.class);
		waitFor(() -> grid(multiscreen).getChildCount() == 2);

		choose(multiscreen, R.id.nav_settings);
		returnResult(list, multiscreen);
		SettingsListActivity settings = next(list, SettingsListActivity.class);
		// No logout request may go out while moving between drawer screens; the count of exactly
		// one after «Выход» then shows that only exit sends it, and only once.
		assertTrue(requests("/api/logout").isEmpty());

		// «Выход» from the settings list ends on the login screen with the session closed.
		choose(settings, R.id.nav_exit);
		returnResult(list, settings);
		next(list, LoginActivity.class);
		assertNull(APIClient.getSessionID());
		assertEquals(1, requests("/api/logout").size());
	}

	@Test
	public void categoryPagerLoadsTheCamerasAndPagesUpward() throws InterruptedException {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		ActivityController<CameraScrollviewActivity> controller = Robolectric.buildActivity(CameraScrollviewActivity.class).setup();
		CameraScrollviewActivity pagerScreen = controller.get();
		// Both the categories and the shown list layout arrive after setup, so both are awaited;
		// this user has two categories.
		waitFor(() -> pagerScreen.cameraCategories != null && shown(pagerScreen.findViewById(R.id.list_layout)));
		assertEquals(2, pagerScreen.cameraCategories.length());
		assertFalse(list.isFinishing());
		// reloadLayout walks the categories and returns (run aside, so that a hang fails here)
		Thread layout = new Thread(pagerScreen::reloadLayout);
		layout.setDaemon(true);
		layout.start();
		layout.join(10000);
		assertFalse("reloadLayout returns", layout.isAlive());

		VerticalViewPager pager = (VerticalViewPager) pagerScreen.findViewById(R.id.pager);
		waitFor(() -> pager.getHeight() > 0);
		// The swipe runs down the middle of the pager: down at 80 % of its height, five moves 10
		// ms apart, each 12 % higher (68, 56, 44, 32, 20 %), and up at 20 % after 60 ms, a quick
		// drag over 60 % of the height that must settle on page 1.
		float x = pager.getWidth() / 2f;
		long down = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, pager.getHeight() * 0.8f, 0));
		for (int i = 1; i <= 5; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, pager.getHeight() * (0.8f - i * 0.12f), 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, pager.getHeight() * 0.2f, 0));
		assertEquals(1, pager.getCurrentItem());

		// made again from its saved state, the pages keep their positions
		Set<Integer> positions = new TreeSet<>();
		// recreate rebuilds the activity from its saved state; the positions of all restored
		// fragments are gathered, and the set must be exactly 0, 1 and 2, with none missing or
		// moved.
		for (Fragment page : controller.recreate().get().getSupportFragmentManager().getFragments())
			positions.add(((CameraScrollviewActivity.ScreenSlidePageFragment) page).position);
		assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), positions);
	}

	@Test
	public void withoutServerCategoriesTheListGroupsCamerasByTheirObject() {
		CameraListActivity list = signIn("sidorov", "sidorov-pass");
		// sidorov's cameras are grouped by object: all cameras first, then the objects, then
		// «Другие камеры», which holds the single camera «Сарай».
		assertEquals(Arrays.asList("Все камеры", "Автомойка", "Дача", "Другие камеры"), popupTitles(list, R.id.categories_button));
		chooseFromPopup(list, R.id.categories_button, "Другие камеры");
		assertEquals(1, grid(list).getChildCount());
		assertEquals("Сарай", tileName(list, 0));
		waitForSnapshots(list);

		// the cameras of a single object make no categories to choose from
		APIClient.logout();
		CameraListActivity demo = signIn("demo_user", APIClient.demoPassword);
		assertFalse(shown(demo.findViewById(R.id.categories_button)));
		waitForSnapshots(demo);
	}

	@Test
	public void aListOpenedAgainInCategoryModeOutlivesAnUnansweredCategoryRequest() {
		signIn("petrova", "petrova-pass");
		assertTrue(CameraListActivity.categoryModeIsActive);
		// From here the client's requests go to localhost:1, so the category request made by the
		// list opened below gets no answer.
		APIClient.setServerAddress("localhost:1");
		// what would end the app: an exception that no thread catches
		List<Throwable> uncaught = new ArrayList<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the test process;
		// the previous default handler is restored in finally so later tests keep it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			CameraListActivity again = Robolectric.buildActivity(CameraListActivity.class).setup().get();
			// Waiting until the status view is hidden gives the request time to end before the
			// collected exceptions are checked.
			waitFor(() -> !shown(again.findViewById(R.id.status)));
			assertEquals(Collections.emptyList(), uncaught);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-mdpi")
	public void aScreenNarrowerThanATileShowsOneColumn() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		// At 320 dp wide two tiles do not fit side by side, so ivanov's four cameras fill one
		// column of four rows.
		assertEquals(1, grid(list).getColumnCount());
		assertEquals(4, grid(list).getRowCount());
		waitForSnapshots(list);
	}

	@Test
	public void theMultiscreenKeepsItsGridSizeAndPagesOnlyThroughCameras() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		choose(list, R.id.nav_multiscreen);
		CameraGridActivity multiscreen = next(list, CameraGridActivity.class);
		chooseFromPopup(multiscreen, R.id.menu_button, "Сетка 2x2");
		waitFor(() -> grid(multiscreen).getChildCount() == 4);
		// the four cameras fill the first page: there is no next one
		click(multiscreen, R.id.next_page_button);
		// With four cameras on a 2x2 page there is nothing to page to, so pageNumber stays 0.
		assertEquals(0, multiscreen.pageNumber);

		chooseFromPopup(multiscreen, R.id.menu_button, "Сетка 2x1");
		waitFor(() -> grid(multiscreen).getChildCount() == 2);
		// With two tiles a page, the first tile's tag is the camera index: page 1 starts at tag 2,
		// a further next leaves pageNumber at 1, so the four cameras make exactly two pages; prev
		// returns to tag 0 and then stops at 0.
		click(multiscreen, R.id.next_page_button);
		waitFor(() -> Integer.valueOf(2).equals(grid(multiscreen).getChildAt(0).getTag()));
		click(multiscreen, R.id.next_page_button);
		assertEquals(1, multiscreen.pageNumber);
		click(multiscreen, R.id.prev_page_button);
		waitFor(() -> Integer.valueOf(0).equals(grid(multiscreen).getChildAt(0).getTag()));
		click(multiscreen, R.id.prev_page_button);
		assertEquals(0, multiscreen.pageNumber);

		// the next opening keeps two columns of one row
		choose(list, R.id.nav_multiscreen);
		CameraGridActivity again = next(list, CameraGridActivity.class);
		waitFor(() -> grid(again).getChildCount() == 2);
		assertEquals(2, grid(again).getColumnCount());

		// leaving it stops its players
		ForpostPlayer[] players = again.players.clone();
		again.onDestroy();
		for (ForpostPlayer player : players)
			assertFalse(ReflectionHelpers.<Boolean>getField(player, "started"));
	}
}
