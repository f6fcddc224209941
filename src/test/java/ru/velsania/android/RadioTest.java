/*
 * Checks the camera list's radio, which plays through the static CameraListActivity.radioPlayer,
 * against Robolectric's ShadowMediaPlayer, whose MediaInfo gives a source's duration and
 * preparation delay in milliseconds. One button starts and stops the stream, swapping its drawable
 * between play and pause, and a failed or slow stream must leave both the button and the screen
 * free. The static player outlives each activity, so stopRadio releases and clears it after every
 * test.
 */
package ru.velsania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.widget.ImageButton;

import net.sevstar.fcam.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RadioTest extends AppTestCase {

	@After
	public void stopRadio() {
		// Without this, a player started by one test would still sit in the static field when the
		// next test signs in.
		if (CameraListActivity.radioPlayer != null) {
			CameraListActivity.radioPlayer.release();
			CameraListActivity.radioPlayer = null;
		}
	}

	@Test
	public void theRadioOfTheUserSettingsPlaysAndPausesWithOneButton() {
		CameraListActivity list = signIn("petrova", "petrova-pass");
		// petrova's settings carry a radio address, so the radio row is shown.
		assertTrue(shown(list.findViewById(R.id.radio_layout)));
		assertEquals("http://localhost/radio", list.radioURL);
		// Robolectric's MediaPlayer plays what it is told a source holds: ten seconds of sound
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.radioURL), new ShadowMediaPlayer.MediaInfo(10000, 0));

		ImageButton button = (ImageButton) list.findViewById(R.id.play_radio_button);
		button.performClick();
		waitFor(() -> CameraListActivity.radioPlayer.isPlaying());
		// The resource id the drawable was created from tells which icon the button shows.
		assertEquals(R.drawable.pause_button, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		// A second tap drops the player entirely rather than pausing it, so the field is null and
		// the button shows play again.
		assertNull(CameraListActivity.radioPlayer);
		assertEquals(R.drawable.play_button, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSlowOrFailingStreamHoldsNeitherTheScreenNorTheButton() {
		CameraListActivity list = signIn("petrova", "petrova-pass");
		ImageButton button = (ImageButton) list.findViewById(R.id.play_radio_button);
		DataSource radio = DataSource.toDataSource(list.radioURL);
		// a stream that never gets ready, then fails
		ShadowMediaPlayer.addMediaInfo(radio, new ShadowMediaPlayer.MediaInfo(10000, -1));
		button.performClick();
		// The error is raised by hand on the player the tap created; the screen must then drop
		// that player and show play again.
		shadowOf(CameraListActivity.radioPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertNull(CameraListActivity.radioPlayer);
		assertEquals(R.drawable.play_button, shadowOf(button.getDrawable()).getCreatedFromResId());

		// a stream that is ready after five seconds: the tap returns at once and the radio plays then
		ShadowMediaPlayer.addMediaInfo(radio, new ShadowMediaPlayer.MediaInfo(10000, 5000));
		long tapped = SystemClock.uptimeMillis();
		button.performClick();
		// Less than five seconds of uptime means performClick did not wait out the five-second
		// preparation on the calling thread.
		assertTrue(SystemClock.uptimeMillis() - tapped < 5000);
		waitFor(() -> CameraListActivity.radioPlayer.isPlaying());
	}

	@Test
	public void aCameraAudioTrackSaysItStartedAndPlaysTheStream() {
		// the stand-in's radio is the 16 kHz mono 16-bit sound that CameraAudioTrack plays
		CameraAudioTrack track = new CameraAudioTrack();
		// Both start and a first update must report true before stop ends the track.
		assertTrue(track.start("http://localhost/radio"));
		assertTrue(track.update());
		track.stop();
	}
}
