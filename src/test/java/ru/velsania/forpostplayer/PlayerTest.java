/*
 * Feeds the player library's decoder threads directly under Robolectric, whose ShadowMediaCodec
 * plays the codec. One test queues H.264 units on an H264Renderer and times its debug messages,
 * one fills an MP3Player's codec before giving it a sample, and one pushes a hand-built FLV stream
 * into an FLVPlayer.FLVReader twice to see its decoder threads replaced. Each test ends the
 * threads it started by setting stopped and joining, and waitFor never fails on its own, leaving
 * the verdict to the asserts.
 */
package ru.velsania.forpostplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The player library's decoder threads, fed directly: the stand-in server's streams start at time 0,
 * carry no audio and send one sequence header.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	/** Waits up to 10 s for the condition; the asserts that follow tell what failed. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and simply returns when ten seconds pass.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
			Thread.sleep(20);
	}

	@Test
	public void framesPastThirtyFiveMinutesOfStreamArePacedByTheirTimestamps() throws Exception {
		H264Renderer renderer = new H264Renderer(new Surface(new SurfaceTexture(1)), 352, 288, null, null);
		Map<String, Long> seen = new ConcurrentHashMap<>();
		// putIfAbsent keeps the time a message was first seen, so repeats do not move the measured
		// times.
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
		// The sample can only be queued once the player frees an input buffer.
		waitFor(player.samples::isEmpty);
		player.stopped = true;
		player.join(3000);
		// isAlive is read before interrupt so a thread stuck waiting counts as hung; interrupt
		// then frees it so it does not run on into later tests.
		boolean hung = player.isAlive();
		player.interrupt();
		assertFalse(hung);
	}

	/** An FLV tag of that type at time 0, followed by its PreviousTagSize. */
	private static byte[] tag(int type, byte[] body) {
		// The 11-byte tag header puts the type in the top byte of the first int with the 24-bit
		// body size below it, then a zero timestamp with its extension and a zero three-byte
		// stream id; the closing int is 11 plus the body size, so a 5-byte body gives 20 bytes
		// ending in 16.
		return ByteBuffer.allocate(15 + body.length).putInt(type << 24 | body.length).putInt(0).put(new byte[3]).put(body)
				.putInt(11 + body.length).array();
	}

	@Test
	public void aSecondSequenceHeaderReplacesTheDecoderThreadsAndFeedsTheNewOneSpsAndPps() throws Exception {
		List<Integer> decoded = Collections.synchronizedList(new ArrayList<>());
		// The shadow decoder records each input's NAL type as the low five bits of byte 4, just
		// past a four-byte start code, so decoded lists the types in the order the renderer feeds
		// them.
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> decoded.add(in.get(4) & 0x1F)));
		FLVPlayer player = new FLVPlayer();
		player.surface = new Surface(new SurfaceTexture(1));
		FLVPlayer.FLVReader reader = player.new FLVReader("", null, 0);
		// onMetaData with an audio sample rate, so the reader starts an audio player too
		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		meta.write(new byte[] {2, 0, 10});
		meta.write("onMetaData".getBytes(StandardCharsets.US_ASCII));
		meta.write(new byte[] {8, 0, 0, 0, 1, 0, 15});
		meta.write("audiosamplerate".getBytes(StandardCharsets.US_ASCII));
		meta.write(ByteBuffer.allocate(9).putDouble(1, 44100).array());
		meta.write(new byte[] {0, 0, 9});
		// AVC sequence header: 4-byte NAL lengths, one SPS (type 7), one PPS (type 8); then an IDR slice (type 5)
		byte[] config = tag(9, new byte[] {0x17, 0, 0, 0, 0, 1, 66, 0, 30, (byte) 0xFF, (byte) 0xE1, 0, 2, 0x67, 66, 1, 0, 2, 0x68, (byte) 0xCE});
		byte[] idr = tag(9, new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte) 0x88});
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		stream.write(tag(18, meta.toByteArray()));
		stream.write(config);
		stream.write(idr);
		// The renderer and audio player this first pass starts are kept, to check later that they
		// end once replaced.
		reader.dataReceived(stream.toByteArray(), stream.size());
		H264Renderer renderer = reader.renderer;
		MP3Player audio = reader.mp3Player;
		// Three decodes are the SPS, PPS and slice fed to the first renderer.
		waitFor(() -> decoded.size() >= 3);

		// the same stream again from its sequence header, as after a change of resolution
		stream.reset();
		stream.write(config);
		stream.write(idr);
		reader.dataReceived(stream.toByteArray(), stream.size());
		// The repeated header must end the old renderer and audio player; each is joined for up to
		// 3 s and neither may still run.
		renderer.join(3000);
		audio.join(3000);
		assertFalse(renderer.isAlive() || audio.isAlive());
		waitFor(() -> decoded.size() >= 6);
		// the new renderer is handed the SPS and PPS before its first slice, as the first one was
		assertEquals(Arrays.asList(7, 8, 5, 7, 8, 5), decoded);
		// The replacements are stopped and joined so no decoder thread outlives the test.
		reader.renderer.stopped = true;
		reader.mp3Player.stopped = true;
		reader.renderer.join(3000);
		reader.mp3Player.join(3000);
	}
}
