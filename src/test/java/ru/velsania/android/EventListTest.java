/*
 * Exercises the event list opened from the navigation drawer. openEvents waits for the first page,
 * and the tests then scroll for older pages, choose a day while a page is loading, and narrow the
 * list by camera and by day. filter opens the filter popup, and lastRequest shows what the most
 * recent getEvents call asked the server for.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sevstar.fcam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class EventListTest extends AppTestCase {

	private EventListActivity openEvents() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		((NavigationView) list.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_events, 0);
		EventListActivity events = next(list, EventListActivity.class);
		// A page holds 20 events, so the wait is for more than 20 grid children.
		waitFor(() -> events.events != null && grid(events).getChildCount() > 20);
		return events;
	}

	private static Map<String, String> lastRequest() {
		List<Map<String, String>> calls = requests("/api/getEvents");
		// Throws if no getEvents call was recorded.
		return calls.get(calls.size() - 1);
	}

	private static void filter(EventListActivity events, int itemID) {
		click(events, R.id.filters);
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The item is looked up by ID: the tests pass 0 for the camera filter and 1 for the day.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemID));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextOlderPage() throws Exception {
		EventListActivity events = openEvents();
		assertEquals(20, events.events.length());
		// ID of the oldest event on the first page.
		long last = events.events.getJSONObject(19).getLong("ID");

		ScrollView scrollView = (ScrollView) events.findViewById(R.id.scrollview);
		waitFor(() -> scrollView.getChildAt(0).getHeight() > scrollView.getHeight());
		scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
		// as the window does on its next frame after a scroll
		ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
		waitFor(() -> events.events.length() == 40);
		// The next page is asked for below the oldest shown ID, so with a last ID of 1000 UpperID
		// is "999", and the page's events are older.
		assertEquals(String.valueOf(last - 1), lastRequest().get("UpperID"));
		assertTrue(events.events.getJSONObject(20).getLong("ID") < last);

		// a day chosen while the next page is on its way makes the list that day's (on the server's clock)
		events.loadEventsToTop(false);
		// Busy-waits in real time for the third getEvents call, so the date is chosen while that
		// load is still on its way.
		while (requests("/api/getEvents").size() < 3)
			Thread.sleep(10);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -2);
		// The listener gets a null view; Calendar's month is zero-based, as the picker's is.
		events.dateSetListener.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> !events.isLoading);
		assertTrue(requests("/api/getEvents").stream().anyMatch(call -> call.containsKey("LowerDate")));
		SimpleDateFormat serverDay = new SimpleDateFormat("yyyy-MM-dd");
		serverDay.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
		// Each Time is in seconds and is formatted at +03:00; it must equal the chosen day as
		// formatted in the device's zone.
		for (int i = 0; i < events.events.length(); i++)
			assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), serverDay.format(new Date(events.events.getJSONObject(i).getLong("Time") * 1000)));
		// the day's thumbnails too, so no loader signs in again behind the next test
		waitForSnapshots(events);
	}

	@Test
	public void camerasAndADayNarrowTheList() throws Exception {
		EventListActivity events = openEvents();
		waitForSnapshots(events);

		filter(events, 0);
		EventListCameraFilterActivity cameras = next(events, EventListCameraFilterActivity.class);
		LinearLayout rows = (LinearLayout) cameras.findViewById(R.id.list);
		// sorted by name: Вход, Двор, Парковка, Склад; each row is followed by three spacer views
		CheckBox parking = (CheckBox) ((LinearLayout) rows.getChildAt(8)).getChildAt(0);
		assertEquals("Парковка", parking.getText().toString());
		parking.setChecked(true);
		click(cameras, R.id.save);
		returnResult(events, cameras);
		// The list is done once a call carried camera 203 and loading has ended; every event is
		// then of that camera.
		waitFor(() -> "203".equals(lastRequest().get("CameraID")) && !events.isLoading);
		for (int i = 0; i < events.events.length(); i++)
			assertEquals("Движение на парковке", events.events.getJSONObject(i).getString("Name"));
		waitForSnapshots(events);

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		filter(events, 1);
		events.dateSetListener.onDateSet(null, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		waitFor(() -> lastRequest().containsKey("LowerDate") && !events.isLoading);
		// The day's bounds start at midnight, and both bounds fall on the same date.
		assertTrue(lastRequest().get("LowerDate").endsWith(" 00:00:00"));
		assertEquals(lastRequest().get("LowerDate").substring(0, 10), lastRequest().get("UpperDate").substring(0, 10));
		assertEquals(20, events.events.length());
		waitForSnapshots(events);
	}
}
