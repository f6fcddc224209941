/*
 * Decodes MP3 audio on its own thread and plays the resulting PCM through an AudioTrack. The
 * constructor runs on the caller's thread and creates, configures and starts both the decoder and
 * a streaming 16-bit track. A producer then adds Sample objects from createSample to samples. run
 * moves queued samples into the decoder and writes each decoded chunk to the track until stopped
 * is set or the thread is interrupted, then releases both. If the decoder cannot be created, run
 * does nothing.
 */
package ru.velsania.forpostplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MP3Player extends Thread {

    /**
     * Inner class, so createSample supplies the enclosing player. data holds compressed bytes, and
     * timestamp is in milliseconds.
     */
    public class Sample
    {
        byte[] data;
        int timestamp;
    }

    protected MediaCodec decoder = null;
    protected AudioTrack track = null;
    public volatile boolean stopped = false;
    /**
     * Stays false when play fails in the constructor. run then retries play after each write until
     * a call succeeds.
     */
    protected boolean trackPlayStarted = false;
    public ConcurrentLinkedQueue<Sample> samples = new ConcurrentLinkedQueue<Sample>();

    public MP3Player(int samplingRate,int channels) {

        try {
            trackPlayStarted = false;
            decoder = MediaCodec.createDecoderByType("audio/mpeg");
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        if(decoder != null){
            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/mpeg", samplingRate, channels);

            decoder.configure(mediaFormat, null, null, 0);

            // A channel count of 2 or more selects stereo and any smaller count selects mono. The
            // minimum buffer size for that layout becomes the track buffer.
            int bufSize=AudioTrack.getMinBufferSize(samplingRate,channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

            // The rate is read back from the format just built, so it equals samplingRate.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                    channels > 1 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);

            // start track
            try {
                ForpostPlayer.addLogMessage("MP3Player: track state before play = "+track.getState());
                track.play();
                trackPlayStarted = true;
            }
            catch (Exception ex){
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String errorMessage = writer.toString();
                errorMessage += "\nmessage=" + ex.getMessage();

                ForpostPlayer.addLogMessage("MP3Player: "+errorMessage);
            }

            decoder.start();
        }
    }
    @Override
    public void run() {
        try {
            if (decoder != null) {
                while (!stopped && !Thread.interrupted()) {
                    Sample sample = samples.peek();

                    if (sample != null) {
                        // Waits up to 10 ms for an input buffer. If none is free, the sample stays
                        // queued, and draining the output below frees one for a later pass.
                        int inIndex = decoder.dequeueInputBuffer(10000);
                        if (inIndex >= 0) {
                            samples.poll();
                            ByteBuffer buffer = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                buffer = decoder.getInputBuffer(inIndex);
                            } else {
                                ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                                buffer = inputBuffers[inIndex];
                            }
                            ((Buffer) buffer).clear();
                            buffer.put(sample.data, 0, sample.data.length);
                            // Same conversion as the video path: ms to µs, computed in long.
                            decoder.queueInputBuffer(inIndex, 0, sample.data.length, sample.timestamp * 1000L, 0);
                        }
                    }

                    // Get output from the decoder
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // With a zero timeout, a pass that finds no output ready goes straight back to
                    // feeding input.
                    int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

                    if (outIndex >= 0) {

                        ByteBuffer buf = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buf = decoder.getOutputBuffer(outIndex);
                        } else {
                            buf = decoder.getOutputBuffers()[outIndex];
                        }

                        if (buf != null) {
                            // Copies exactly the decoded byte count from the buffer's current
                            // position. Restoring the position afterwards leaves the codec-owned
                            // buffer as it was.
                            final byte[] chunk = new byte[bufferInfo.size];

                            int oldPosition = buf.position();
                            buf.get(chunk); // Read the buffer all at once
                            ((Buffer) buf).position(oldPosition);

                            // This write form blocks until the track has accepted all the bytes.
                            track.write(chunk, 0, chunk.length);
                            if(!trackPlayStarted){
                                try {
                                    ForpostPlayer.addLogMessage("MP3Player: try to play again, track state = " + track.getState());
                                    track.play();
                                    trackPlayStarted = true;
                                } catch (Exception ex) {
                                    StringWriter writer = new StringWriter();
                                    ex.printStackTrace(new PrintWriter(writer));
                                    String errorMessage = writer.toString();
                                    errorMessage += "\nmessage=" + ex.getMessage();

                                    ForpostPlayer.addLogMessage("MP3Player: "+errorMessage);
                                }
                            }
                        }

                        // Released without rendering, since the decoder was configured with no
                        // output surface.
                        decoder.releaseOutputBuffer(outIndex, false);
                    } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        ForpostPlayer.addLogMessage("decoder output buffers have changed.");
                    }
                }
            }
            // Reached only on a normal loop exit; an exception skips it and is only logged.
            if(track != null)
                track.stop();
        }
            catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));

                ForpostPlayer.addLogMessage("MP3Player: "+writer.toString());
        }
        // Reached after a normal exit and after an exception alike, so the decoder and the track
        // are released either way.
        stopDecoder();
        if(track != null)
            track.release();
    }
    /**
     * Release is attempted even if stop throws. Clearing decoder makes a second call a no-op.
     */
    public void stopDecoder(){
        if(decoder != null) {
            ForpostPlayer.addLogMessage("MP3Player: decoder.stop");
            try {
                decoder.stop();
            }
            catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String errorMessage = writer.toString();
                errorMessage += "\nmessage=" + ex.getMessage();

                ForpostPlayer.addLogMessage("MP3Player::run: error=" + errorMessage);
            }

            ForpostPlayer.addLogMessage("MP3Player: decoder.release");
            try {
                decoder.release();
            }
            catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String errorMessage = writer.toString();
                errorMessage += "\nmessage=" + ex.getMessage();

                ForpostPlayer.addLogMessage("MP3Player::run: error=" + errorMessage);
            }

            decoder=null;
        }
    }
    public Sample createSample(){
        return new Sample();
    }
}
