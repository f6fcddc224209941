/*
 * Checks the Events store directly, with no screen, against the stub server. signInAsDemo signs in
 * through APIClient and gives an activity to post to. The first test checks that a long event is
 * cut into ten-minute pieces on the "minute" scale and kept whole on the "hour" scale. The second
 * runs the store's thread until one poll has happened and checks that no event is held twice.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class EventsTest extends AppTestCase {

	/** An activity to post to, with the demo user signed in on the stand-in server. */
	private static Activity signInAsDemo() {
		APIClient.setServerAddress("localhost");
		assertTrue(APIClient.login("demo_user", APIClient.demoPassword, new StringBuilder()));
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void longEventsAreCutIntoTenMinuteChunksForTheMinuteScale() throws Exception {
		Activity activity = signInAsDemo();
		Events events = new Events(activity, new TimelineView(activity), 102, 10800);
		// Loads up to 100 events for camera 102 into the store.
		JSONArray loaded = events.updateEvents(102, 0, -1, 100);

		// the newest 25-minute event (1500 s): three chunks of 10, 10 and 5 minutes
		JSONObject outage = null;
		for (int i = 0; i < loaded.length() && outage == null; i++)
			if (loaded.getJSONObject(i).getLong("Duration") == 1500)
				outage = loaded.getJSONObject(i);
		// Time is in seconds; the store's windows and Event times are in milliseconds.
		long start = outage.getLong("Time") * 1000;
		List<Events.Event> chunks = new ArrayList<>();
		for (Events.Event e : events.getEvents(new Date(start), new Date(start + 25 * 60000), "minute"))
			if (e.ID == outage.getLong("ID"))
				chunks.add(e);
		// The pieces are sorted by start so that index 2 is the last one.
		chunks.sort((a, b) -> Long.compare(a.Time, b.Time));
		assertEquals(3, chunks.size());
		// 1500 s is 25 minutes, cut as 10 + 10 + 5: the last piece starts 20 minutes in and lasts
		// 5.
		assertEquals(start + 20 * 60000, chunks.get(2).Time);
		assertEquals(5 * 60000, chunks.get(2).Duration);
		assertEquals(10 * 60000, chunks.get(0).Duration);

		int whole = 0;
		// A one-minute window in the middle of the event, on the "hour" scale, finds it exactly
		// once, whole, at 1,500,000 ms.
		for (Events.Event e : events.getEvents(new Date(start + 12 * 60000), new Date(start + 13 * 60000), "hour"))
			if (e.ID == outage.getLong("ID") && e.Duration == 1500000)
				whole++;
		assertEquals(1, whole);
	}

	@Test
	public void theHistoryAndTheMinutePollHoldEachEventOnce() throws Exception {
		Activity activity = signInAsDemo();
		AtomicInteger polls = new AtomicInteger();
		Events events = new Events(activity, new TimelineView(activity), 102, 10800) {
			@Override
			protected JSONArray updateEvents(int cameraID, long lowerID, long upperID, int count) {
				JSONArray res = super.updateEvents(cameraID, lowerID, upperID, count);
				// Only calls with a lowerID above 0 are counted, that is, the polls after the
				// first load.
				if (lowerID > 0)
					polls.incrementAndGet();
				return res;
			}
		};
		// The store's thread runs the first load and then polls; it is interrupted after the first
		// poll.
		events.start();
		waitFor(() -> polls.get() == 1);
		events.interrupt();

		long now = System.currentTimeMillis();
		Set<Long> ids = new HashSet<>();
		for (Events.Event e : events.getEvents(new Date(now - 3600000), new Date(now), "hour"))
			assertTrue("held twice: " + e.ID, ids.add(e.ID));
		assertTrue(ids.size() >= 2);
	}
}
