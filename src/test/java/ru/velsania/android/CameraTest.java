/*
 * Exercises the camera screen opened from a tile or an event card: live play, seeking the archive,
 * the menu's entries and support requests. camera builds the screen, hands it a real Surface
 * through a fake holder as the system would, and waits for its progress dialog to close. restore
 * recreates a screen from saved state, and dialog waits for a picker fragment by tag.
 * lastTranslation shows which moment is playing, with TS "0" for live. Every screen made is
 * destroyed after the test.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sevstar.fcam.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class CameraTest extends AppTestCase {
	/**
	 * Filled by camera and restore so closeCameras can destroy every screen a test made.
	 */
	private final List<MainActivity> opened = new ArrayList<>();

	@Before
	public void registerDecoder() {
		// stands in for the device's H.264 decoder
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
	}

	@After
	public void closeCameras() {
		// Only screens not yet destroyed get onDestroy, so a screen is never destroyed twice.
		for (MainActivity main : opened)
			if (!main.isDestroyed())
				main.onDestroy();
	}

	/** The camera screen that parent opened, with the video surface created as the system would. */
	private MainActivity camera(android.app.Activity parent) {
		MainActivity main = next(parent, MainActivity.class);
		opened.add(main);
		SurfaceView surfaceView = (SurfaceView) main.findViewById(R.id.flv_surfaceview);
		// The fake holder returns a real Surface over a SurfaceTexture, and every registered
		// callback is told the surface exists.
		Surface surface = new Surface(new SurfaceTexture(1));
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		};
		for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(holder);
		waitFor(() -> !main.progressDialog.isShowing());
		// No toast means the screen reported no error while opening.
		assertNull(ShadowToast.getTextOfLatestToast());
		return main;
	}

	/** The camera screen made again from its saved state, as after the app's process was ended. */
	private MainActivity restore(MainActivity main) {
		Bundle state = new Bundle();
		// Saves the state through the instrumentation and builds a new screen with the same intent
		// from it; a set streamURL shows the new screen has started again.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
		MainActivity res = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
		opened.add(res);
		waitFor(() -> res.streamURL != null);
		return res;
	}

	private static Dialog dialog(MainActivity main, String tag) {
		// The dialog fragment is added asynchronously, so its tag is awaited before its dialog is
		// read.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** The last video stream asked for (the list's snapshots ask for JPG). */
	private static Map<String, String> lastTranslation() {
		Map<String, String> res = null;
		// Later calls overwrite res, so the last H264 request wins; null when there was none.
		for (Map<String, String> call : requests("/api/getTranslationURL"))
			if ("H264".equals(call.get("Format")))
				res = call;
		return res;
	}

	@Test
	public void aTilePlaysTheCameraLiveWithItsTimelineAndMenu() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		// Tile 2 is the third camera by name; the tap goes to the tile's first child, its image.
		tap(((FrameLayout) grid(list).getChildAt(2)).getChildAt(0));
		// The list is paused and stopped as it would be once the camera screen covers it; the
		// logout step later restarts and resumes it.
		listScreen.pause().stop();
		MainActivity main = camera(list);
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("203", lastTranslation().get("CameraID"));
		assertEquals("0", lastTranslation().get("TS"));

		// the timeline gets the camera's events from the server, one every 10 minutes
		long now = System.currentTimeMillis();
		// Asks for the last hour's events on the "minute" scale and waits for at least five.
		waitFor(() -> main.events.getEvents(new Date(now - 3600000), new Date(now), "minute").size() >= 5);

		// dragging the timeline a quarter of its hour to the right plays the archive 15 minutes back
		TimelineView timeline = (TimelineView) main.findViewById(R.id.timeline);
		waitFor(() -> timeline.getWidth() > 0);
		float width = timeline.getWidth();
		long down = SystemClock.uptimeMillis();
		// The finger goes down at the middle and is lifted at three quarters of the width, a drag
		// of a quarter of the width.
		timeline.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width / 2, 10, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, width * 3 / 4, 10, 0));
		timeline.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, width * 3 / 4, 10, 0));
		waitFor(() -> !"0".equals(lastTranslation().get("TS")));
		// Two minutes either way are allowed: with now at 1,000,000 s, the expected start is
		// 999,100 s, and a TS strictly between 998,980 and 999,220 passes.
		assertTrue(Math.abs(now / 1000 - 15 * 60 - Long.parseLong(lastTranslation().get("TS"))) < 120);

		// This entry calls the camera's controlled device; the call carries device 7 and camera
		// 203.
		chooseFromPopup(main, R.id.menu_button, "Шлагбаум");
		waitFor(() -> !requests("/api/callControlledDevice").isEmpty());
		assertEquals("7", requests("/api/callControlledDevice").get(0).get("ControlledDeviceID"));
		assertEquals("203", requests("/api/callControlledDevice").get(0).get("CameraID"));

		chooseFromPopup(main, R.id.menu_button, "Выход");
		// The screen's result carries logout=true, which the list reads when it gets the result.
		assertTrue(shadowOf(main).getResultIntent().getBooleanExtra("logout", false));
		// «Выход» ends on the login screen with the session closed: the list starts again, then
		// gets the camera screen's result, as the system calls them
		listScreen.restart();
		returnResult(list, main);
		listScreen.resume();
		// The session is gone, so the list immediately opens the login screen.
		assertNull(APIClient.getSessionID());
		next(list, LoginActivity.class);
	}

	@Test
	public void theArchivePlaysFromAChosenMomentAndFromAnEventCard() throws Exception {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		tap(((FrameLayout) grid(list).getChildAt(2)).getChildAt(0));
		MainActivity main = camera(list);

		// «Архив»: a date, then a time, on the server's clock (+03:00); each dialog outlives the
		// screen's being made again from its saved state
		chooseFromPopup(main, R.id.menu_button, "Архив");
		// The date picker must exist before the restore so that the restored screen has to rebuild
		// it.
		dialog(main, "datePicker");
		MainActivity dating = restore(main);
		// updateDate takes a zero-based month, so 11 is the twelfth month, matching the 12 in the
		// expected string below.
		Dialog dates = dialog(dating, "datePicker");
		((DatePickerDialog) dates).updateDate(2026, 11, 14);
		((DatePickerDialog) dates).onClick(dates, DialogInterface.BUTTON_POSITIVE);
		dialog(dating, "timePicker");
		// The time picker also has to survive a restore before it is answered.
		Dialog times = dialog(restore(dating), "timePicker");
		((TimePickerDialog) times).updateTime(10, 30);
		((TimePickerDialog) times).onClick(times, DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !lastTranslation().get("TS").equals("0"));
		SimpleDateFormat serverClock = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		serverClock.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
		// The expected TS is the seconds since the epoch of that moment at +03:00, that is, three
		// hours earlier in UTC.
		assertEquals(serverClock.parse("2026-12-14 10:30").getTime() / 1000, Long.parseLong(lastTranslation().get("TS")));

		// «События» lists this camera's events only; a card opens the archive at its time
		chooseFromPopup(main, R.id.menu_button, "События");
		EventListActivity events = next(main, EventListActivity.class);
		waitFor(() -> grid(events).getChildCount() > 1);
		tap(grid(events).getChildAt(0));
		MainActivity archive = camera(events);
		// The last getEvents call carried this camera's ID, which shows the list asked for this
		// camera's events only.
		Map<String, String> event = requests("/api/getEvents").get(requests("/api/getEvents").size() - 1);
		assertEquals("203", event.get("CameraID"));
		assertNotNull(archive.events);
		// The archive opened from the first card starts at that event's Time, in seconds.
		assertEquals(String.valueOf(events.events.getJSONObject(0).getLong("Time")), lastTranslation().get("TS"));
	}

	@Test
	public void aSupportRequestCarriesTheChosenCameraAndTheMessage() {
		CameraListActivity list = signIn("ivanov", "ivanov-pass");
		tap(((FrameLayout) grid(list).getChildAt(2)).getChildAt(0));
		MainActivity main = camera(list);
		chooseFromPopup(main, R.id.menu_button, "Сообщить о проблеме");
		SupportRequestActivity support = next(main, SupportRequestActivity.class);
		// Submitting with an empty message only shows an alert.
		click(support, R.id.submit);
		assertEquals("Пожалуйста, введите текст сообщения.", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type(support, R.id.message, "Нет изображения");
		// the progress stays on while the server has not answered
		synchronized (server) {
			click(support, R.id.submit);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(shown(support.findViewById(R.id.request_status)));
		}
		waitFor(() -> !requests("/api/uploadwinclientfeedback").isEmpty());
		// The feedback is sent as one "message" field holding Login=, CameraID= and Message=
		// parts.
		String message = requests("/api/uploadwinclientfeedback").get(0).get("message");
		assertTrue(message.contains("Login=ivanov"));
		assertTrue(message.contains("CameraID=203"));
		assertTrue(message.contains("Message=Нет изображения"));
		waitFor(() -> "Данные отправлены".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}
}
