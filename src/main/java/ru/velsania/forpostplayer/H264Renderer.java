/*
 * Decodes an H.264 stream on its own thread. A producer fills NALU objects obtained from
 * createNALU and adds them to nalUnits. exec takes them one at a time and feeds them to a
 * MediaCodec decoder that renders straight onto the given Surface. Each output frame is held back
 * until its presentation time, measured from the first decoded frame, so playback keeps the
 * stream's pace. Setting stopped or interrupting the thread ends the loop. run then stops and
 * releases the decoder, and reports a failure to onErrorListener only if stopped was not set.
 */
package ru.velsania.forpostplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class H264Renderer extends Thread {

    /**
     * Non-static inner class, so instances need a renderer; createNALU supplies one to producers.
     * timestamp is in milliseconds.
     */
    public class NALU
    {
        byte[] data;
        int timestamp;
    }
    class MediaCodecCodecException extends Exception
    {
        public MediaCodecCodecException(String message) {
            super(message);
        }
    }
    interface OnErrorListener{
        void onError(String error);
    }
    public OnErrorListener onErrorListener = null;
    interface OnDebugListener{
        void onDebug(String message);
    }
    public OnDebugListener onDebugListener = null;

    protected Surface surface;
    protected int width, height;
    protected byte[] sps, pps;
    protected MediaCodec decoder = null;
    protected boolean isBuffering = false;
    protected boolean error = false;
    /**
     * Written by other threads to end the decode loop; volatile so that run sees the change.
     */
    public volatile boolean stopped = false;
    protected boolean firstFrameDecoded = false;
    /**
     * Filled by the producer thread and drained by poll in exec. No size limit is applied here.
     */
    public ConcurrentLinkedQueue<NALU> nalUnits = new ConcurrentLinkedQueue<NALU>();

    public H264Renderer(Surface surface, int width, int height, byte[] sps, byte[] pps){
        this.surface=surface;
        this.width=width;
        this.height=height;
        this.sps=sps;
        this.pps=pps;
    }


    /**
     * Any exception from exec is turned into a stack-trace message. stopDecoder runs after both a
     * normal and a failed exit, and a failure that occurs once stopped is set is not reported.
     */
    @Override
    public void run() {
        error = false;

        ForpostPlayer.addLogMessage("H264Renderer thread started");

        isBuffering = true;

        String errorMessage = "";

        try {
            exec();
            ForpostPlayer.addLogMessage("H264Renderer thread finished");
        }
        catch (Exception ex) {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            errorMessage = writer.toString();
            errorMessage += "\nmessage=" + ex.getMessage();
            error = true;
        }

        stopDecoder();
        if (error && onErrorListener != null && !stopped) {
            ForpostPlayer.addLogMessage("H264Renderer::run: error=" + errorMessage);
            onErrorListener.onError(errorMessage);
        }
    }

    protected void exec() throws IOException, InterruptedException, MediaCodecCodecException {
        long PTSStart = -1, startTime = 0;
        ByteBuffer[] inputBuffers;

        decoder = MediaCodec.createDecoderByType("video/avc");
        ForpostPlayer.addLogMessage("Decoder is created");
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);

        ForpostPlayer.addLogMessage("MediaFormat is created: width=" + width + ", height=" + height);

        // wait up to 2.5 s for the surface to become valid
        for (int i = 0; surface != null && !surface.isValid() && i < 5; i++)
            Thread.sleep(500);

        ForpostPlayer.addLogMessage("H264Renderer: surface.isValid="+surface.isValid());
        decoder.configure(mediaFormat, surface, null, 0);
        decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        decoder.start();

        if(decoder != null) {
            // The loop never waits on an empty queue, because poll returns null at once and the
            // output check uses a zero timeout.
            while (!stopped && !Thread.interrupted()) {
                NALU nalu = nalUnits.poll();

                if(onDebugListener != null)
                    onDebugListener.onDebug("NALU is "+(nalu != null ? "ok" : "null"));

                if(nalu != null) {
                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }

                    // Waits up to 500 ms for a free input buffer. The unit has already been taken
                    // off the queue, so it is not fed again if no buffer frees in time.
                    int inIndex = decoder.dequeueInputBuffer(500000);
                    if(onDebugListener != null)
                        onDebugListener.onDebug("Input buffer index is "+inIndex);

                    if(inIndex >= 0) {
                        ByteBuffer buffer1 = null;
                        // getInputBuffer exists from API 21; older releases index into the array
                        // returned by getInputBuffers.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            buffer1 = decoder.getInputBuffer(inIndex);
                        } else {
                            inputBuffers = decoder.getInputBuffers();
                            buffer1 = inputBuffers[inIndex];
                        }
                        ((Buffer) buffer1).clear();
                        buffer1.put(nalu.data, 0, nalu.data.length);
                        // Timestamps arrive in ms and MediaCodec expects µs. The product is a long,
                        // so values above 2147483 ms do not wrap.
                        decoder.queueInputBuffer(inIndex, 0, nalu.data.length, nalu.timestamp * 1000L, 0);
                    }
                }

                // Get output from the decoder
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
                if(onDebugListener != null)
                    onDebugListener.onDebug("Output buffer index is "+outIndex);

                if (outIndex >= 0) {
                    // We use a very simple clock to keep the video FPS, or the video
                    // playback will be too fast
                    if(bufferInfo != null) {
                        // The first output frame starts the clock: its timestamp becomes zero
                        // video time, and the wall-clock start replaces the value set on the first
                        // input.
                        if (PTSStart < 0) {
                            PTSStart = bufferInfo.presentationTimeUs;
                            startTime = System.currentTimeMillis();
                        }
                        long msOfVideoTime = (bufferInfo.presentationTimeUs - PTSStart) / 1000;
                        long msSinceStart = System.currentTimeMillis() - startTime;
                        // Example: with PTSStart at 1000000 µs, a frame at 1040000 µs is 40 ms of
                        // video time. If 25 ms have passed, the thread sleeps 15 ms; a frame that
                        // is already late is released at once.
                        long msToSleep = msOfVideoTime - msSinceStart;
                        if(msToSleep > 0) {
                            try {
                                Thread.sleep(msToSleep);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // An interrupt while pacing ends exec without an error, and run
                                // then releases the decoder.
                                return;
                            }
                        }
                    }
                    // A buffer with data is rendered to the surface, while an empty buffer is
                    // released without rendering.
                    decoder.releaseOutputBuffer(outIndex, bufferInfo.size > 0);
                    if(bufferInfo.size > 0 && !firstFrameDecoded) {
                        firstFrameDecoded = true;
                        ForpostPlayer.addLogMessage("H264Renderer: first frame decoded");
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    ForpostPlayer.addLogMessage("decoder output buffers have changed.");
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = decoder.getOutputFormat();
                    ForpostPlayer.addLogMessage("decoder output format has changed to " + outFormat);
                }
            }
        }
    }
    /**
     * stop and release are each caught separately, so release is still attempted when stop throws.
     * Clearing decoder turns later calls into no-ops.
     */
    public void stopDecoder(){
        if(decoder != null) {
            ForpostPlayer.addLogMessage("decoder.stop");
            try {
                decoder.stop();
            }
            catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String errorMessage = writer.toString();
                errorMessage += "\nmessage=" + ex.getMessage();

                ForpostPlayer.addLogMessage("H264Renderer::run: error=" + errorMessage);
            }

            ForpostPlayer.addLogMessage("decoder.release");
            try {
                decoder.release();
            }
            catch (Exception ex) {
                StringWriter writer = new StringWriter();
                ex.printStackTrace(new PrintWriter(writer));
                String errorMessage = writer.toString();
                errorMessage += "\nmessage=" + ex.getMessage();

                ForpostPlayer.addLogMessage("H264Renderer::run: error=" + errorMessage);
            }

            decoder=null;
        }
    }
    public NALU createNALU(){
        return new NALU();
    }
    public boolean isError() {
        return error;
    }
}
