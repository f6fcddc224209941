/*
 * The played moment is kept as a time plus the elapsedRealtime reading taken when it was set, so
 * getTime advances it without timers, and onDraw schedules its own redraw every second.
 * MainActivity supplies the moment and the server offset through setTime, and the event source
 * through setEvents. onDraw asks the events for the visible window at minute or hour granularity.
 * Drags shift the time directly; only the release hands the new moment back to MainActivity.
 */
package ru.velsania.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time scale under the video. The moment being played sits under the centre mark and moves on
 * with the clock. Dragging moves the time, and on release MainActivity plays the archive from the
 * moment under the centre mark. Pinching changes the visible span.
 */
public class TimelineView extends View {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	private Events events = null;
	private int timeZoneOffset = 0;
	// The played moment was time (ms) when the elapsed-realtime clock read timeSetAt.
	private long time = System.currentTimeMillis();
	private long timeSetAt = SystemClock.elapsedRealtime();
	// Visible span in ms: under 2 hours the scale shows 10-minute ticks, otherwise hour ticks.
	private long span = HOUR;

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ScaleGestureDetector scaleDetector;
	private float lastX = 0;
	private boolean dragged = false;

	public TimelineView(Context context) {
		this(context, null);
	}

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(12 * getResources().getDisplayMetrics().density);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Spreading the fingers (a factor above 1) shrinks the span; e.g. a factor of 2
				// turns 1 hour into 30 minutes. The result is clamped to between 10 minutes and 6
				// hours.
				span = Math.max(10 * MINUTE, Math.min(6 * HOUR, (long) (span / detector.getScaleFactor())));
				invalidate();
				return true;
			}
		});
	}

	public void setEvents(Events events) {
		this.events = events;
		invalidate();
	}

	/**
	 * Sets the moment being played now; timeZoneOffset is the server's offset in seconds.
	 */
	public void setTime(Date date, int timeZoneOffset) {
		time = date.getTime();
		timeSetAt = SystemClock.elapsedRealtime();
		this.timeZoneOffset = timeZoneOffset;
		// Labels use the first zone ID with that raw offset, so they read as the server's clock;
		// with no match, the format keeps its current zone.
		String[] timeZones = TimeZone.getAvailableIDs(timeZoneOffset * 1000);
		if (timeZones != null && timeZones.length > 0)
			timeFormat.setTimeZone(TimeZone.getTimeZone(timeZones[0]));
		invalidate();
	}

	public Date getTime() {
		return new Date(time + SystemClock.elapsedRealtime() - timeSetAt);
	}

	public void onEventsUpdated() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		float w = getWidth();
		float h = getHeight();
		Date now = getTime();
		long left = now.getTime() - span / 2;
		long right = left + span;
		// E.g. a 1-hour span on 720 px gives 5000 ms per pixel, and the played moment at left +
		// span/2 lands at w/2, under the centre mark.
		float msPerPx = span / w;
		boolean minutes = span < 2 * HOUR;

		canvas.drawColor(0x99000000);

		// events, in the lower half
		if (events != null) {
			paint.setColor(0xFFFF8800);
			for (Events.Event e : events.getEvents(new Date(left), new Date(right), minutes ? "minute" : "hour")) {
				float x1 = (e.Time - left) / msPerPx;
				// Each event is at least 2 dp wide, so short events stay visible.
				float x2 = Math.max(x1 + 2 * d, (e.Time + e.Duration - left) / msPerPx);
				canvas.drawRect(x1, h / 2, x2, h, paint);
			}
		}

		// ticks on the server's clock, with their time above them
		long step = minutes ? 10 * MINUTE : HOUR;
		long offset = timeZoneOffset * 1000L;
		paint.setColor(0xFFFFFFFF);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ticks are aligned to server-local time: shift by the offset, round down to a step, add
		// one step and shift back. E.g. with offset 3 h, step 1 h and left 09:40 UTC, the first
		// tick is 10:00 UTC, labelled 13:00.
		for (long t = ((left + offset) / step + 1) * step - offset; t < right; t += step) {
			float x = (t - left) / msPerPx;
			canvas.drawLine(x, h / 2 - 6 * d, x, h / 2, paint);
			canvas.drawText(timeFormat.format(new Date(t)), x, h / 2 - 8 * d, paint);
		}

		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(Events.getVerboseDay(now, timeZoneOffset), 4 * d, paint.getTextSize(), paint);

		// centre mark: the moment being played
		paint.setColor(0xFFFF0000);
		canvas.drawRect(w / 2 - d, 0, w / 2 + d, h, paint);

		// the scale follows the played moment
		postInvalidateDelayed(1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
					// Moving the finger right makes lastX - x negative, so time moves earlier by
					// the span's share of the width for each pixel. lastX holds the previous
					// event's x.
					time += (long) ((lastX - event.getX()) * span / getWidth());
					dragged = true;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragged)
					((MainActivity) getContext()).playCameraArchive(getTime());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// go on from the finger that stays
				lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
				// Returning here skips the lastX update below, which would take the lifted
				// finger's x.
				return true;
		}
		// Recorded after each event, so the next move is measured from here.
		lastX = event.getX();
		return true;
	}
}
