package ru.velsania.forpostplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player library's decoder threads, fed directly: the stand-in server's streams start at time 0,
 * carry no audio and send one sequence header.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** Waits up to 10 s for the condition; the asserts that follow tell what failed. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
	}

	@Test
	public void framesPastThirtyFiveMinutesOfStreamArePacedByTheirTimestamps() throws Exception {
		H264Renderer renderer = new H264Renderer(new Surface(new SurfaceTexture(1)), 352, 288, null, null);
		Map<String, Long> seen = new ConcurrentHashMap<>();
		renderer.onDebugListener = message -> seen.putIfAbsent(message, System.currentTimeMillis());
		// the second frame is one second after the first, past 2^31 µs
		for (int ms : new int[] {2147000, 2148000, 2148040}) {
			H264Renderer.NALU nalu = renderer.createNALU();
			nalu.data = new byte[] {0, 0, 0, 1, 0x65};
			nalu.timestamp = ms;
			renderer.nalUnits.add(nalu);
		}
		renderer.start();
		waitFor(() -> seen.containsKey("Output buffer index is 2"));
		renderer.stopped = true;
		renderer.join(3000);
		// the third frame's output is dequeued only once the second has been shown at its time
		assertTrue(seen.get("Output buffer index is 2") - seen.get("Output buffer index is 0") >= 900);
	}

	@Test
	public void theAudioPlayerDrainsTheDecoderWhenItHoldsEveryInputBuffer() throws Exception {
		MP3Player player = new MP3Player(44100, 2);
		// samples came faster than the output was drained: the codec holds every input buffer
		for (int i; (i = player.decoder.dequeueInputBuffer(0)) >= 0; )
			player.decoder.queueInputBuffer(i, 0, 0, 0, 0);
		MP3Player.Sample sample = player.createSample();
		sample.data = new byte[] {1, 2, 3};
		player.samples.add(sample);
		player.start();
		waitFor(player.samples::isEmpty);
		player.stopped = true;
		player.join(3000);
		boolean hung = player.isAlive();
		player.interrupt();
		assertFalse(hung);
	}
}
