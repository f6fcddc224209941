/*
 * Keeps an in-memory index of one camera's events for a timeline, filled from a background thread.
 * run first pages backwards through history in batches of 100 until a batch comes back empty. It
 * then polls for newer events about once a minute until interrupted. Every batch passes through
 * updateEvents, which, holding lock, files events into hour and minute buckets keyed in the server
 * time zone, then tells the timeline on the UI thread. getEvents reads the same buckets under the
 * same lock for a date range, and lowerDate limits how far back it searches.
 */
package ru.velsania.android;

import android.app.Activity;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Events extends Thread {

	/**
	 * Once stored, Time and Duration are in milliseconds; updateEvents multiplies the server's
	 * seconds by 1000.
	 */
	public class Event {
		public long ID;
		public long Time;
		public long Duration;
		
		public Event() {
		}
		
		public Event(Event e) {
			ID = e.ID;
			Time = e.Time;
			Duration = e.Duration;
		}
	}
	
	/**
	 * Keys are "yyyyMMddHH" and "yyyyMMddHHmm" strings in the server zone. Both maps, and the
	 * formats that make their keys, are used only under lock.
	 */
	private HashMap<String, ArrayList<Event>> hourEvents = new HashMap<String, ArrayList<Event>>();
	/**
	 * Holds pieces of at most 10 minutes, each keyed by the minute it starts in, so a long event
	 * is spread over several buckets.
	 */
	private HashMap<String, ArrayList<Event>> minuteEvents = new HashMap<String, ArrayList<Event>>();

	SimpleDateFormat hourFormat = null;
	SimpleDateFormat minuteFormat = null;
	
	/**
	 * Guards both maps and both formats; updateEvents writes them and getEvents reads them from
	 * other threads.
	 */
	private final Object lock = new Object();
	/**
	 * Start time of the oldest event loaded so far. It stays null until the first non-empty
	 * history batch, and while it is null getEvents does not search backwards.
	 */
	private Date lowerDate = null;

	private Activity parentActivity;
	private TimelineView timeline = null;
	private int cameraID = 0;
	
	public Events(Activity activity, TimelineView timeline, int cameraID, int timeZoneOffset) {
		parentActivity = activity;
		this.timeline = timeline;
		this.cameraID = cameraID;		
		
		hourFormat = new SimpleDateFormat("yyyyMMddHH");
		minuteFormat = new SimpleDateFormat("yyyyMMddHHmm");
		
		// timeZoneOffset is in seconds and getAvailableIDs takes milliseconds. The first zone with
		// that raw offset is used; if none matches, both formats keep the device's default zone.
		String[] timeZones = TimeZone.getAvailableIDs(timeZoneOffset * 1000);
		
		if (timeZones != null && timeZones.length > 0) {			
			hourFormat.setTimeZone(TimeZone.getTimeZone(timeZones[0]));
			minuteFormat.setTimeZone(TimeZone.getTimeZone(timeZones[0]));
		}		
	}
	
	@Override
	public void run() {
		// lowerID 0 marks that no event has been seen yet; upperID starts at -1 for the first
		// history request.
		long lowerID = 0L;
		long upperID = -1L;
		
		// Load history backwards until the server returns nothing
		while (!isInterrupted()) {
			// Passing 0 as lowerID makes updateEvents append rather than prepend.
			JSONArray events = updateEvents(cameraID, 0, upperID, 100);
			
			if (events != null && events.length() > 0) {				
				try {
					// The next page asks for IDs below the oldest one just received: a batch
					// running from ID 500 down to 401 sets upperID to 400.
					upperID = events.getJSONObject(events.length() - 1).getLong("ID") - 1;
					
					// lowerID is taken only once, from the newest event of the first non-empty
					// batch. It is where the polling loop starts.
					if (lowerID == 0)
						lowerID = events.getJSONObject(0).getLong("ID");
					
					lowerDate = new Date(events.getJSONObject(events.length() - 1).getLong("Time") * 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
				break;
		}
		
		// Then poll for new events about once a minute
		while (!isInterrupted()) {
			// Passing a non-zero lowerID makes updateEvents insert at the front of each bucket.
			JSONArray events = updateEvents(cameraID, lowerID, -1, 100);
			
			if (events != null && events.length() > 0) {  
				try {
					// The next poll starts from the newest event held
					lowerID = events.getJSONObject(0).getLong("ID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			

			// Six 10-second sleeps make about a minute, and the interrupt flag is checked between
			// them so the thread can stop sooner.
			for (int i = 0; !isInterrupted() && i < 6; i++) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// sleep clears the flag: set it again so that the loops end
					interrupt();
				}			
			}							
		}
	}
	
	/**
	 * For a non-empty result, first removes stored entries whose ID matches the last (oldest)
	 * event in the batch, so receiving that event again replaces it instead of doubling it; other
	 * IDs are not checked. It then adds every event to the hour bucket of its start and splits it
	 * into the minute index. When the lowerID argument is 0 events are appended, so buckets filled
	 * only from newest-first history batches run from newest to oldest and are met oldest first
	 * when read from the end. Returns the raw batch, or null as given by the client.
	 */
	protected JSONArray updateEvents(int cameraID, long lowerID, long upperID, int count) {
		JSONArray res = APIClient.getEvents(cameraID, null, upperID, null, lowerID, count, true);
		
		Log.d("", "updateEvents: events=" + (res != null ? res.length() : "null"));
		
		if (res != null && res.length() > 0) {
            synchronized (lock) {
                try {
                    long lowerBound = new Date(res.getJSONObject(res.length() - 1).getLong("Time") * 1000).getTime();

                    long id = res.getJSONObject(res.length() - 1).getLong("ID");

                    Iterator<String> iterator = hourEvents.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        ArrayList<Event> l = hourEvents.get(key);

                        ArrayList<Event> removeEvents = new ArrayList<Event>();

                        int ii;
                        for (ii = 0; ii < l.size(); ii++) {
                            if (l.get(ii).ID == id)
                                removeEvents.add(l.get(ii));
                        }

                        for (ii = 0; ii < removeEvents.size(); ii++) {
                            l.remove(removeEvents.get(ii));
                        }
                    }

                    iterator = minuteEvents.keySet().iterator();

                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        ArrayList<Event> l = minuteEvents.get(key);

                        ArrayList<Event> removeEvents = new ArrayList<Event>();

                        int ii;
                        for (ii = 0; ii < l.size(); ii++) {
                            if (l.get(ii).ID == id)
                                removeEvents.add(l.get(ii));
                        }

                        for (ii = 0; ii < removeEvents.size(); ii++) {
                            l.remove(removeEvents.get(ii));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int i = 0; i < res.length(); i++) {
                    try {
                        JSONObject o = res.getJSONObject(i);
                        Event event = new Event();
                        event.ID = o.getLong("ID");
                        event.Time = o.getLong("Time") * 1000;
                        event.Duration = o.getLong("Duration") * 1000;

                        Date time = new Date(event.Time);

                        String hourKey = hourFormat.format(time);

                        ArrayList<Event> list = null;

                        if (hourEvents.containsKey(hourKey)) {
                            list = hourEvents.get(hourKey);
                        } else {
                            list = new ArrayList<Event>();

                            hourEvents.put(hourKey, list);
                        }

                        if (lowerID == 0) {
                            list.add(event);
                        } else {
                            list.add(0, event);
                        }

                        // 10 minutes in milliseconds.
                        int maxDuration = 600 * 1000;

                        // Split the event into chunks of at most 10 minutes for the minute index
                        int c = (int) (event.Duration / maxDuration) + (event.Duration % maxDuration > 0 ? 1 : 0);

                        // Example: Duration 25 min (1,500,000 ms) gives c = 2 + 1 = 3, so the
                        // pieces are 5 min at start+20, 10 min at start+10 and 10 min at start. A
                        // Duration of 0 gives c = 0, so that event is in the hour index only.
                        for (int k = c - 1; k >= 0; k--) {
                            Event e = new Event();

                            e.ID = event.ID;
                            e.Duration = k == c - 1 ? event.Duration - k * maxDuration : maxDuration;
                            e.Time = event.Time + maxDuration * k;

                            String minuteKey = minuteFormat.format(new Date(e.Time));

                            ArrayList<Event> list1;

                            if (minuteEvents.containsKey(minuteKey)) {
                                list1 = minuteEvents.get(minuteKey);
                            } else {
                                list1 = new ArrayList<Event>();

                                minuteEvents.put(minuteKey, list1);
                            }

                            if (lowerID == 0) {
                                list1.add(e);
                            } else {
                                list1.add(0, e);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
			
			// Runs outside the lock and only for a non-empty batch.
			onEventsUpdated();			
		}
		
		return res;
	}
	
	protected void onEventsUpdated() {
		// The timeline is a view, so its callback is posted to the UI thread instead of being
		// called from this worker thread.
		parentActivity.runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 timeline.onEventsUpdated();
		     }
		});
	}
	
	/**
	 * indexName "minute" selects the minute buckets with 60-second steps; any other value, null
	 * included, selects hour buckets with 3600-second steps. The result holds the stored Event
	 * objects themselves, and in the minute index a long event can come back as several pieces.
	 * Example, minute index from 10:05 to 10:07: the search starts at the 10:04 key and, if that
	 * bucket is empty, moves back a minute at a time; it then scans keys forward up to 10:08.
	 */
	public ArrayList<Event> getEvents(Date leftDate, Date rightDate, String indexName) {		
		ArrayList<Event> res = new ArrayList<Event>();
		
		HashMap<String, ArrayList<Event>> events;
		long secondsPerStep;
		SimpleDateFormat format;
		
		if ("minute".equals(indexName)) {
			secondsPerStep = 60;
			format = minuteFormat;
			events = minuteEvents;
		}
		else {
			secondsPerStep = 3600;
			format = hourFormat;
			events = hourEvents;
		}

		Date date = new Date(leftDate.getTime() - secondsPerStep * 1000);

        synchronized (lock) {
            String key = format.format(date);

            // 12 hours
            long l = secondsPerStep;

            // Looks back for the nearest non-empty bucket, whose events may start before leftDate
            // and still run into it. It stops after 12 hours counted from the first step, which
            // allows up to 11 more hour steps or 719 more minute steps, or as soon as it reaches
            // lowerDate.
            while (!events.containsKey(key) && l < 3600 * 12 && lowerDate != null && lowerDate.getTime() < date.getTime()) {
                date.setTime(date.getTime() - secondsPerStep * 1000);
                key = format.format(date);

                l += secondsPerStep;
            }

            // Going one step past rightDate keeps the last partial step inside the scan.
            while (date.getTime() <= rightDate.getTime() + secondsPerStep * 1000) {
                key = format.format(date);

                if (events.containsKey(key)) {
                    ArrayList<Event> list = events.get(key);

                    // Reads each bucket from its end and stops that bucket at the first event
                    // starting after rightDate; the other buckets are still scanned.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        Event event = list.get(i);

                        if (event.ID != 0) {
                            if (event.Time > rightDate.getTime())
                                break;

                            // Kept when the event starts no later than rightDate and ends at or
                            // after leftDate, i.e. it overlaps the range.
                            if (event.Time + event.Duration >= leftDate.getTime()) {
                                res.add(event);
                            }
                        }
                    }
                }

                date.setTime(date.getTime() + secondsPerStep * 1000);
            }
        }
		
		return res;
	}

    /**
     * Builds day of month plus the Russian genitive month name in the given zone, for example "5
     * марта". If anything throws, it returns what was built up to that point, which is "" if the
     * first format fails.
     */
    public static String getVerboseDay(Date dt, int timeZoneOffset) {
        String s = "";

        try {
            String[] timeZones = TimeZone.getAvailableIDs(timeZoneOffset * 1000);

            SimpleDateFormat formatter = new SimpleDateFormat("d");

            if (timeZones != null && timeZones.length > 0)
                formatter.setTimeZone(TimeZone.getTimeZone(timeZones[0]));

            s = formatter.format(dt);

            formatter = new SimpleDateFormat("M");

            if (timeZones != null && timeZones.length > 0)
                formatter.setTimeZone(TimeZone.getTimeZone(timeZones[0]));

            // "M" yields 1 to 12, so the switch below covers every value it can receive.
            Integer m = Integer.parseInt(formatter.format(dt));

            s += " ";
            switch (m) {
                case 1:
                    s += "января";
                    break;
                case 2:
                    s += "февраля";
                    break;
                case 3:
                    s += "марта";
                    break;
                case 4:
                    s += "апреля";
                    break;
                case 5:
                    s += "мая";
                    break;
                case 6:
                    s += "июня";
                    break;
                case 7:
                    s += "июля";
                    break;
                case 8:
                    s += "августа";
                    break;
                case 9:
                    s += "сентября";
                    break;
                case 10:
                    s += "октября";
                    break;
                case 11:
                    s += "ноября";
                    break;
                case 12:
                    s += "декабря";
                    break;
            }
        } catch (Exception ex) {
        }

        return s;
    }
}
