/*
 * Plays an FLV stream fetched over HTTP onto a SurfaceView. The activity side owns the surface and
 * the layout, while an inner reader thread downloads the stream, splits it into FLV tags, and
 * feeds H.264 NAL units to an H264Renderer and audio payloads to an MP3Player. Callers run init
 * first so the surface callbacks are registered, then start; the reader begins once both a URL and
 * a surface exist, whichever arrives last. The reader thread writes the video size and audio
 * settings parsed from onMetaData into the outer fields, and the layout methods read them on the
 * UI thread. Errors and readiness go back through the two listeners, always posted to the UI
 * thread.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FLVPlayer extends Activity implements SurfaceHolder.Callback {
    /**
     * Running reader thread, or null when there is none. startFlvReader replaces it and stop
     * clears it, while surfaceCreated uses null to decide whether to start one.
     */
    protected FLVReader flvReader = null;

    /**
     * Latest surface from the holder. It is null after surfaceDestroyed or when init got no view,
     * and in that case start only records the URL.
     */
    protected Surface surface = null;
    /**
     * URL for the next reader. stop sets it to null only when a reader existed, so a later
     * surfaceCreated does not reopen a stopped stream.
     */
    protected String url = null;

    /**
     * Both listeners are invoked from runnables the reader thread posts, so they must be set
     * before start to catch the first events.
     */
    public OnReadyListener onReadyListener = null;
    public OnErrorListener onErrorListener = null;

    protected SurfaceView surfaceView = null;
    /**
     * Source of display metrics for resetSurfaceView and changeScale; without it neither method
     * changes the layout.
     */
    protected Activity mainActivity = null;

    /**
     * Video size in pixels from the stream's onMetaData, written on the reader thread. It stays 0
     * until then, and with both at 0 resetSurfaceView leaves the view at MATCH_PARENT both ways.
     */
    protected int width = 0;
    protected int height = 0;
    /**
     * Audio sample rate from onMetaData. An MP3Player is created only when this is above 0 and
     * isMuted is false at the moment a sequence header is parsed.
     */
    protected int audioSampleRate = 0;
    protected boolean isStereo = false;
    /**
     * Read each time a sequence header is parsed, so changing it affects only the next audio
     * player created.
     */
    protected boolean isMuted = false;
    /**
     * Pre-buffer threshold in KB handed to each new reader, which holds back parsing until this
     * many bytes have arrived; 0 means it parses from the first chunk.
     */
    protected int bufferSizeInKB = 0;

    /**
     * Must run before start when a view is given: it registers this object as the holder callback
     * and takes the current surface, so start can launch the reader at once if the surface already
     * exists. A null view leaves the previous view in place and registers nothing.
     */
    public void init(Activity mainActivity, SurfaceView surfaceView, boolean isMuted) {
        this.mainActivity = mainActivity;
        if (surfaceView != null) this.surfaceView = surfaceView;
        this.isMuted = isMuted;
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
            surface = surfaceView.getHolder().getSurface();
        }
    }

    /**
     * Raises the music stream to its maximum volume with flags 0, so no volume UI is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

    }

    /**
     * Starts a reader only if none is running and a URL is stored (startFlvReader checks the URL).
     * This covers the case where start ran before the surface existed. It then refits the view to
     * the video.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ForpostPlayer.addLogMessage("surfaceCreated");

        surface = holder.getSurface();

        if (flvReader == null) startFlvReader();

        resetSurfaceViewOnUiThread();
    }

    /**
     * With an activity set, the view is refit only while its layout has no params or still uses
     * MATCH_PARENT in one dimension, which is the state resetSurfaceView leaves. Explicit pixel
     * sizes set by changeScale survive the change. Without an activity the refit is still posted,
     * but resetSurfaceView then does nothing.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        ForpostPlayer.addLogMessage("surfaceChanged: format=" + format + ", width=" + width + ", height=" +height);

        surface = holder.getSurface();

        if (mainActivity != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            if (layoutParams == null || layoutParams.width == RelativeLayout.LayoutParams.MATCH_PARENT || layoutParams.height == RelativeLayout.LayoutParams.MATCH_PARENT) {
                ForpostPlayer.addLogMessage("surfaceChanged: layoutParams.width=" + (layoutParams != null ? layoutParams.width : "null") + ", height=" + (layoutParams != null ? layoutParams.height : "null"));
                resetSurfaceViewOnUiThread();
            }
        } else resetSurfaceViewOnUiThread();
    }

    /**
     * Only drops the field; a running reader and its renderer are not stopped here.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        ForpostPlayer.addLogMessage("surfaceDestroyed");

        surface = null;
    }

    /**
     * Always stops the previous reader first, which can block the caller for up to five seconds of
     * join. The new reader starts right away only when a surface exists; otherwise surfaceCreated
     * starts it later.
     */
    public void start(String url, boolean startNow, int bufferSizeInKB) {
        ForpostPlayer.addLogMessage("FLVPlayer.start");

        stop();
        this.url = url;
        this.bufferSizeInKB = bufferSizeInKB;

        if (surface != null) startFlvReader();
    }

    /**
     * Does nothing without a URL. The new reader's renderer later takes the outer surface field as
     * it stands when the first sequence header arrives.
     */
    protected void startFlvReader() {
        if (url != null) {
            flvReader = new FLVReader(url, surface, bufferSizeInKB);
            flvReader.start();
        }
    }

    /**
     * Sets the reader's volatile flag, which its read loop checks after each chunk, then waits up
     * to 5000 ms. If the thread is still alive it is interrupted and the reference is dropped
     * without further waiting. The reader in turn stops its renderer and audio player before it
     * ends.
     */
    public void stop() {
        ForpostPlayer.addLogMessage("FLVPlayer.stop");

        if (flvReader != null) {
            flvReader.stopped = true;
            url = null;

            try {
                ForpostPlayer.addLogMessage("FLVPlayer: before flvReader.join");
                flvReader.join(5000);
                ForpostPlayer.addLogMessage("FLVPlayer: after flvReader.join");
            } catch (InterruptedException e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String error = errors.toString();
                error += "\nmessage=" + e.getMessage();
                ForpostPlayer.addLogMessage("FLVPlayer: " + error);
            }
            if (!flvReader.isInterrupted() && flvReader.isAlive()) {
                ForpostPlayer.addLogMessage("FLVPlayer: flvReader.interrupt");
                flvReader.interrupt();
            }
            flvReader = null;
        }
    }

    /**
     * Posts resetSurfaceView to the UI thread, because it is also called from the reader thread
     * and layout changes belong on the UI thread. Nothing is posted when there is no view.
     */
    protected void resetSurfaceViewOnUiThread() {
        if (surfaceView != null) runOnUiThread(new Runnable() {
            public void run() {
                resetSurfaceView();
            }
        });
    }

    /**
     * Fits the view to the video's aspect ratio and centers it. w and h are the display-to-video
     * ratios in percent; the smaller one decides which side fills the display. Only the other side
     * gets a pixel size, and the filling side stays -1 (MATCH_PARENT). Example: display 1080x1920
     * and video 1280x720 give w=84 and h=266, so the height becomes 720*1080/1280 = 607 and the
     * width matches the parent.
     */
    public void resetSurfaceView() {
        if (mainActivity != null) {
            DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
            double displayWidth = displayMetrics.widthPixels;
            double displayHeight = displayMetrics.heightPixels;
            // With a size still 0, the double division yields infinity, which the cast turns into
            // Integer.MAX_VALUE. When both sizes are 0, both guards fail and the view keeps
            // MATCH_PARENT in both directions.
            int w = (int)(displayWidth / width * 100);
            int h = (int)(displayHeight / height * 100);
            int origWidth = -1;
            int origHeight = -1;
            if (w < h && width > 0) {
                origHeight = (int)(height * displayWidth / width);
            }
            else if (height > 0) {
                // Example: display 1920x1080 and video 640x480 give w=300 and h=225, so this
                // branch runs and the width becomes 640*1080/480 = 1440 while the height matches
                // the parent.
                origWidth = (int)(width * displayHeight / height);
            }
            RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(origWidth, origHeight);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            surfaceView.setLayoutParams(layoutParams);
            surfaceView.invalidate();
        }
    }

    /**
     * Zooms the fitted video by scaleFactor around the point (x, y) in display pixels. scaleFactor
     * is relative to the fitted size, not to the current size, and exactly 1.0 returns to the
     * centered fit. Unlike resetSurfaceView, both fitted sides get pixel sizes here so they can be
     * multiplied. The view must already have RelativeLayout params.
     */
    public void changeScale(float scaleFactor, float x, float y) {
        if (scaleFactor == 1.0f) resetSurfaceView();
        else if (surfaceView != null && mainActivity != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            // Centering rules are cleared so the margins computed below decide the position. They
            // are restored at the end only for an axis on which the scaled view fits inside the
            // display.
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            DisplayMetrics displayMetrics = mainActivity.getResources().getDisplayMetrics();
            double displayWidth = displayMetrics.widthPixels;
            double displayHeight = displayMetrics.heightPixels;
            int origWidth = 0;
            int origHeight = 0;
            int w = (int)(displayWidth / width * 100);
            int h = (int)(displayHeight / height * 100);
            if (w < h && width > 0) {
                origWidth = (int) displayWidth;
                origHeight = (int) (height * displayWidth / width);
            }
            else if (height > 0) {
                origWidth = (int) (width * displayHeight / height);
                origHeight = (int) displayHeight;
            }

            layoutParams.width = (int)(origWidth * scaleFactor);
            layoutParams.height = (int)(origHeight * scaleFactor);

            // Shifts the left edge by the growth in width, weighted by where x lies across the
            // display, so the content under the focus point stays near it. Example: display width
            // 1080, current view 1080 wide with left margin 0, scale 2 and x=540 give a new width
            // of 2160, left = 0 - 1080*540/1080 = -540, and right = 1080 - (-540 + 2160) = -540.
            int left = (int)(layoutParams.leftMargin - ((layoutParams.width - surfaceView.getWidth()) * x / displayWidth));
            int right = (int)(displayWidth - (left + layoutParams.width));
            // A positive margin would open a gap at that edge, so the view is pushed back flush
            // and the excess moves to the opposite margin. When both margins are negative the view
            // overhangs on both sides and is left as computed.
            if(left > 0) {
                right += left;
                left = 0;
            } else if(right > 0) {
                left += right;
                right = 0;
            }

            // Applies the same shift and clamping vertically, weighted by y across the display
            // height.
            int top = (int)(layoutParams.topMargin - ((layoutParams.height - surfaceView.getHeight()) * y / displayHeight));
            int bottom = (int)(displayHeight - (top + layoutParams.height));
            if(top > 0) {
                bottom += top;
                top = 0;
            } else if(bottom > 0) {
                top += bottom;
                bottom = 0;
            }
            layoutParams.setMargins(left, top, right, bottom);

            ForpostPlayer.addLogMessage("layoutParams: left=" + left + ", top=" + top + ", right=" + right + ", bottom" + bottom);
            // The center rule is put back only when the scaled size fits the display on that axis,
            // so a view smaller than the screen stays centered.
            if (layoutParams.width <= displayWidth) layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            if (layoutParams.height <= displayHeight) layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Pans the view by (dx, dy) pixels; a positive dx moves it left. Each margin pair changes by
     * the same amount in opposite directions, which keeps the size. The clamping stops an edge
     * from moving inside the display. Example: margins left -540 and right -540 with dx = -600
     * give left 60 and right -1140; left is positive, so right becomes -1080 and left becomes 0.
     */
    public void changePos(float dx, float dy) {
        if (surfaceView != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            layoutParams.leftMargin = (int)(layoutParams.leftMargin - dx);
            layoutParams.rightMargin = (int)(layoutParams.rightMargin + dx);
            layoutParams.topMargin = (int)(layoutParams.topMargin - dy);
            layoutParams.bottomMargin = (int)(layoutParams.bottomMargin + dy);

            if(layoutParams.leftMargin > 0) {
                layoutParams.rightMargin += layoutParams.leftMargin;
                layoutParams.leftMargin = 0;
            } else if(layoutParams.rightMargin > 0) {
                layoutParams.leftMargin += layoutParams.rightMargin;
                layoutParams.rightMargin = 0;
            }

            if(layoutParams.topMargin > 0) {
                layoutParams.bottomMargin += layoutParams.topMargin;
                layoutParams.topMargin = 0;
            } else if(layoutParams.bottomMargin > 0) {
                layoutParams.topMargin += layoutParams.bottomMargin;
                layoutParams.bottomMargin = 0;
            }
            ForpostPlayer.addLogMessage("changePos: leftMargin=" + layoutParams.leftMargin + ", rightMargin=" + layoutParams.rightMargin + ", topMargin=" + layoutParams.topMargin + ", bottomMargin=" + layoutParams.bottomMargin);
            surfaceView.setLayoutParams(layoutParams);
        }
    }

    /**
     * True only while a reader exists, neither it nor its renderer has been interrupted, and the
     * renderer reports no error. Before the first AVC sequence header creates a renderer, the
     * result is false.
     */
    public boolean isOK() {
        boolean res = false;
        if (flvReader != null && !flvReader.isInterrupted()) {
            if (flvReader.renderer != null && !flvReader.renderer.isInterrupted() && !flvReader.renderer.isError()) {
                res = true;
            }
        }
        return res;
    }

    /**
     * Size from onMetaData; 0 until that tag has been parsed.
     */
    public int getVideoWidth() { return width; }
    public int getVideoHeight() { return height; }

    /**
     * Does nothing in this class. It is always called on the UI thread with a user-facing message
     * just before the error listener fires, so an override receives the same events.
     */
    protected void showError(String error) {

    }

    /**
     * Download and demux thread. It appends HTTP chunks to receivedData, cuts whole FLV tags off
     * the front, and keeps any partial tag for the next chunk. After the header, the bytes it
     * holds therefore begin at a previous-tag-size field. Each AVC sequence header replaces the
     * renderer.
     */
    class FLVReader extends Thread {
        protected String url = null;
        /**
         * Set once the FLV header has been matched and skipped; from then on every parse starts at
         * offset 0 of the held bytes.
         */
        protected boolean connected = false;
        /**
         * Bytes not yet parsed. receivedDataLength equals their count, and 0 means nothing is
         * held.
         */
        protected byte[] receivedData = null;
        protected int receivedDataLength = 0;
        /**
         * Width in bytes of the length prefix before each NAL unit, 1 to 4, taken from the
         * sequence header; 0 until one arrives.
         */
        protected int naluLengthSize = 0;

        protected H264Renderer renderer = null;
        protected MP3Player mp3Player = null;

        /**
         * First SPS and PPS of the last sequence header, each stored with a 00 00 00 01 start code
         * in front.
         */
        byte[] sps = null;
        byte[] pps = null;
        /**
         * Whether the renderer queue already has parameter sets for the current sequence. Until it
         * does, picture units are dropped or preceded by copies of sps and pps.
         */
        boolean spsReceived;

        /**
         * Read by this thread after every chunk and written by stop from another thread, hence
         * volatile.
         */
        volatile boolean stopped = false;
        boolean firstNALUReceived = false;
        /**
         * Set to 0 once reached, so every later chunk is parsed immediately.
         */
        int bufferSizeInKB = 0;

        long connectedMs = 0;

        public FLVReader(String url, Surface surface, int bufferSizeInKB) {
            this.url = url;
            this.bufferSizeInKB = bufferSizeInKB;
        }

        /**
         * Opens the URL with 30 s connect and read timeouts, then reads 10 KB chunks until end of
         * stream or a stop request, passing each to dataReceived. A stop is noticed only after the
         * current read returns. Afterwards the renderer and the audio player are each stopped with
         * their flag, a 3 s join, and then interrupt plus stopDecoder. An error is reported only
         * when the end was not requested.
         */
        @Override
        public void run() {
            ForpostPlayer.addLogMessage("FLVReader started");

            String error = "";
            try {
                connected = false;
                URL url = new URL(this.url);
                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setConnectTimeout(30000);
                httpConnection.setReadTimeout(30000);
                httpConnection.connect();

                // Any status other than 200 skips reading, and the code and message become the
                // error text.
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    int bufferSize = 10*1024;
                    byte[] buffer = new byte[bufferSize];
                    sps = null;
                    pps = null;
                    spsReceived = false;
                    connectedMs = System.currentTimeMillis();

                    try {
                        InputStream inputStream = httpConnection.getInputStream();
                        int len;
                        while ((len = inputStream.read(buffer)) != -1) {
                            dataReceived(buffer, len);
                            if (stopped || isInterrupted()) {
                                inputStream.close();
                                break;
                            }
                        }
                        // End of stream returns -1, so a stream that simply ends also yields the
                        // text "read error=-1". A break on stop leaves len at the positive chunk
                        // size, so no error is set.
                        if (len < 0) error = "read error=" + len;
                    } catch(Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        error = errors.toString();
                    }

                } else error = "response: code=" + httpConnection.getResponseCode() + ", message=" + httpConnection.getResponseMessage();
                httpConnection.disconnect();
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                error = errors.toString();
            }

            // The renderer is stopped only after the read loop, so no more NAL units are queued
            // for it.
            if (renderer != null) {
                renderer.stopped = true;

                try {
                    ForpostPlayer.addLogMessage("FLVReader: before renderer.join");
                    renderer.join(3000);
                    ForpostPlayer.addLogMessage("FLVReader: after renderer.join");
                } catch (InterruptedException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String err = errors.toString();
                    err += "\nmessage=" + e.getMessage();
                    ForpostPlayer.addLogMessage("FLVReader: " + err);
                }
                if (!renderer.isInterrupted() && renderer.isAlive()) {
                    ForpostPlayer.addLogMessage("FLVReader: renderer.interrupt");
                    renderer.interrupt();
                    renderer.stopDecoder();
                }
            }

            if (mp3Player != null) {
                mp3Player.stopped = true;

                try {
                    ForpostPlayer.addLogMessage("FLVReader: before mp3player.join");
                    mp3Player.join(3000);
                    ForpostPlayer.addLogMessage("FLVReader: after mp3player.join");
                } catch (InterruptedException e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    String err = errors.toString();
                    err += "\nmessage=" + e.getMessage();
                    ForpostPlayer.addLogMessage("FLVReader: " + err);
                }
                if (!mp3Player.isInterrupted() && mp3Player.isAlive()) {
                    ForpostPlayer.addLogMessage("FLVReader: mp3Player.interrupt");
                    mp3Player.interrupt();
                    mp3Player.stopDecoder();
                }
            }

            // A requested stop or an interrupt, for example from the renderer's error listener,
            // which reports on its own, suppresses this report. Otherwise even a clean end of
            // stream reaches the listener.
            if (!stopped && !isInterrupted() && onErrorListener != null) {
                final String e = error;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError("Ошибка подключения к серверу: " + (e != null && e.length() > 0 ? e : "неизвестная ошибка"));
                        String error = "FLVReader: server read error=" + (e != null && e.length() > 0 ? e : "unknown error, url=" + url);
                        ForpostPlayer.addLogMessage(error);
                        onErrorListener.onError(error);
                    }
                });

            }

            ForpostPlayer.addLogMessage("FLVReader finished");
        }

        /**
         * Appends the chunk to the held bytes and, once the pre-buffer threshold is met, parses
         * every complete tag held, then keeps only the unparsed tail. Example: with bufferSizeInKB
         * 64, nothing is parsed until 65536 bytes are held, and every later chunk is parsed at
         * once. An InterruptedException from the renderer join ends the read loop through run's
         * catch.
         */
        protected void dataReceived(byte[] data, int dataLength) throws InterruptedException {
            // The chunk is copied because the caller reuses its buffer for the next read.
            if (receivedDataLength == 0) {
                receivedData = new byte[dataLength];
                System.arraycopy(data, 0, receivedData, 0, dataLength);
                receivedDataLength = dataLength;
            } else {
                byte[] buffer = new byte[receivedDataLength + dataLength];
                System.arraycopy(receivedData, 0, buffer, 0, receivedDataLength);
                System.arraycopy(data, 0, buffer, receivedDataLength, dataLength);
                receivedData = buffer;
                receivedDataLength = receivedDataLength + dataLength;
            }

            if (receivedDataLength >= bufferSizeInKB * 1024) {

                bufferSizeInKB = 0;

            } else return;

            byte[] bytes = receivedData;
            int bytesLength = receivedDataLength;
            int p = 0;

            // Returning here skips the tail trimming, so until the signature and header size are
            // matched the held bytes are kept and grow with the next chunk.
            if(!connected) {
                if(dataLength >= 9 && bytes[p++] == 'F' && bytes[p++] == 'L' && bytes[p++] == 'V') {
                    // skip version and flags, then read the header size
                    p += 1 + 1;
                    int headerSize = ((bytes[p++] & 0xFF) << 24) + ((bytes[p++] & 0xFF) << 16) + ((bytes[p++] & 0xFF) << 8) + (bytes[p] & 0xFF);
                    if (headerSize < 0) return;
                    // The header size is counted from the start of the stream, so p lands on the
                    // first previous-tag-size field.
                    p = headerSize;
                    connected = true;
                } else return;
            } else p = 0;

            // end of the last fully parsed tag
            int prevOffset = p;

            // Each step skips the 4-byte previous-tag-size, then needs the 11-byte tag header:
            // type, 3-byte data size, 3-byte timestamp, extended timestamp byte and 3-byte stream
            // ID. Any shortfall breaks out with prevOffset still at the end of the last whole tag,
            // so the partial tag is kept for the next call.
            while(bytesLength - p >= 4) {
                p += 4;
                if(bytesLength - p < 11) break;
                byte tagType = (byte)(bytes[p++] & 0xFF);

                int tagDataSize = ((bytes[p++] & 0xFF) << 16) + ((bytes[p++] & 0xFF) << 8) + (bytes[p] & 0xFF);
                p++;

                // Only the lower 24 bits of the timestamp are read here; the extended byte is
                // skipped below.
                int timeStamp = ((bytes[p++] & 0xFF) << 16) + ((bytes[p++] & 0xFF) << 8) + (bytes[p] & 0xFF);
                p++;

                // skip extended timestamp and stream ID
                p += 1 + 3;
                // The tag data is not fully held yet, so parsing stops and the tag waits for more
                // bytes.
                if(bytesLength - p < tagDataSize) break;

                int tagDataOffset = p;
                int tagEnd = tagDataOffset + tagDataSize;

                // Video tag. The first data byte holds the frame type in the high nibble and the
                // codec ID in the low nibble; only codec 7 (AVC) with frame type 1 or 2 is
                // handled. The next byte is the AVC packet type (0 for a sequence header, 1 for
                // NAL units), followed by 3 bytes of composition time, so the payload starts at p
                // + 5.
                if(tagType == 9 && tagDataSize > 0) {
                    byte codecID = (byte)(bytes[p] & 0xFF);
                    byte frameType = (byte)((bytes[p] & 0xFF) >> 4);
                    codecID = (byte) (codecID & 0x0F);
                    if (codecID == 7 && (frameType == 1 || frameType == 2) && tagDataSize >= 5) {
                        byte avcPacketType = (byte) (bytes[p + 1] & 0xFF);
                        int frameLength = tagDataSize;
                        int avcTimeStamp = ((bytes[p + 1] & 0xFF) << 16) + ((bytes[p + 2] & 0xFF) << 8) + (bytes[p + 3] & 0xFF);

                        int beginIndex = p;
                        p += 5;
                        // Sequence header: version, profile, compatibility and level, then a byte
                        // whose low two bits plus one give naluLengthSize, then an SPS count in
                        // the low five bits, each SPS with a 2-byte length. Example: a length byte
                        // of 0xFF gives 3 + 1 = 4-byte prefixes.
                        if (avcPacketType == 0 && tagEnd - p >= 6) {
                            byte configurationVersion = (byte) (bytes[p++] & 0xFF);
                            byte avcProfile = (byte) (bytes[p++] & 0xFF);
                            byte avcCompatibility = (byte) (bytes[p++] & 0xFF);
                            byte avcLevel = (byte) (bytes[p++] & 0xFF);
                            naluLengthSize = (((bytes[p++]) & 0x3) + 1);
                            sps = null;
                            pps = null;
                            spsReceived = false;
                            byte numberOfSPSNALUs = (byte) (bytes[p++] & 0x1F);
                            for (int i = 0; i < numberOfSPSNALUs; i++) {
                                if (tagEnd - p < 2) break;
                                int spsNALsize = ((bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);
                                if (tagEnd - p < spsNALsize) break;

                                // Only the first SPS is kept; any later ones are stepped over.
                                if (sps == null) {
                                    sps = new byte[spsNALsize + 4];
                                    sps[0] = 0;
                                    sps[1] = 0;
                                    sps[2] = 0;
                                    sps[3] = 1;
                                    System.arraycopy(bytes, p, sps, 4, spsNALsize);
                                }

                                p += spsNALsize;
                            }

                            // A PPS count byte follows, then each PPS with a 2-byte length; again
                            // only the first is stored.
                            byte numberOfPPSNALUs = p < tagEnd ? bytes[p++] : 0;
                            for (int i = 0; i < numberOfPPSNALUs; i++) {
                                if (tagEnd - p < 2) break;
                                int ppsNALSize = ((bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);
                                if (tagEnd - p < ppsNALSize) break;

                                if (pps == null) {
                                    pps = new byte[ppsNALSize + 4];
                                    pps[0] = 0;
                                    pps[1] = 0;
                                    pps[2] = 0;
                                    pps[3] = 1;
                                    System.arraycopy(bytes, p, pps, 4, ppsNALSize);
                                }

                                p += ppsNALSize;
                            }

                            // Refits the view to the size parsed so far before the new renderer
                            // starts drawing.
                            resetSurfaceViewOnUiThread();

                            // the previous renderer ends and frees the surface first
                            if (renderer != null) {
                                renderer.stopped = true;
                                renderer.join(3000);
                            }
                            // Uses the Lollipop renderer on API 21 and up. Either renderer gets
                            // the current surface, the video size parsed so far, and the stored
                            // parameter sets, each of which is null if it was missing from the
                            // record.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                                renderer = new H264RendererLollipop(surface, width, height, sps, pps);
                            else
                                renderer = new H264Renderer(surface, width, height, sps, pps);

                            // A decoding error is reported on the UI thread, then this reader is
                            // interrupted. The reader ends its loop after the current chunk and,
                            // being interrupted, skips its own end-of-run report.
                            renderer.onErrorListener = new H264Renderer.OnErrorListener() {
                                @Override
                                public void onError(final String error) {
                                    if (onErrorListener != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showError("Ошибка декодирования:\n" + error);
                                                String err = "renderer.onErrorListener: error=" + error;
                                                ForpostPlayer.addLogMessage(err);
                                                onErrorListener.onError(err);
                                            }
                                        });
                                    }
                                    FLVReader.this.interrupt();
                                }
                            };
                            renderer.onDebugListener = new H264Renderer.OnDebugListener() {
                                @Override
                                public void onDebug(String debug) {
                                }
                            };
                            renderer.start();

                            // Each sequence header also replaces the audio player when a sample
                            // rate is known and sound is on. The old player only has its flag
                            // raised; it is not joined.
                            if (audioSampleRate > 0 && !isMuted) {
                                if (mp3Player != null) mp3Player.stopped = true;
                                mp3Player = new MP3Player(audioSampleRate, isStereo ? 2 : 1);
                                mp3Player.start();
                            }

                            // Fired for every sequence header, so a stream that repeats it signals
                            // readiness more than once.
                            if (onReadyListener != null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onReadyListener.onReady();
                                    }
                                });
                            }

                        } else if (avcPacketType == 1 && renderer != null) {
                            // NAL unit packet: a run of units, each preceded by a big-endian
                            // length of naluLengthSize bytes. Example: with 4-byte prefixes, 00 00
                            // 01 2C announces a 300-byte unit. A zero length or one past the tag's
                            // end stops this tag. Packets that arrive before any sequence header
                            // have no renderer and are dropped.
                            while (p - beginIndex < frameLength) {
                                if (tagEnd - p < naluLengthSize) break;
                                int nalSize = 0;
                                for (int i = 0; i < naluLengthSize; i++) {
                                    nalSize += (bytes[p + i] & 0xFF) << ((naluLengthSize - i - 1) * 8);
                                }
                                p += naluLengthSize;
                                if (nalSize <= 0 || nalSize > tagEnd - p) break;

                                // The low five bits of the first byte give the H.264 NAL unit
                                // type; 6 (SEI) and 9 (access unit delimiter) are not queued.
                                byte nalType = (byte)(bytes[p] & 0x1F);
                                if (nalType == 6 || nalType == 9) { // пропускаем тип пакета
                                } else {
                                    Log.d("", "unitType=" + nalType);
                                    // Until parameter sets count as queued: an in-stream PPS (type
                                    // 8) marks them queued, and an in-stream SPS (type 7) passes
                                    // through. Any other unit is dropped if sps or pps is missing;
                                    // otherwise copies of both go ahead of it with the same
                                    // timestamp, so the decoder meets parameter sets before the
                                    // first picture unit.
                                    if (!spsReceived) {

                                        if (nalType == 8) spsReceived = true;
                                        else if (nalType != 7) {
                                            if (sps == null || pps == null || System.currentTimeMillis() - connectedMs <= 0) {
                                                p += nalSize;
                                                continue;
                                            }

                                            H264Renderer.NALU nal = renderer.createNALU();
                                            nal.data = new byte[sps.length];
                                            System.arraycopy(sps, 0, nal.data, 0, sps.length);
                                            nal.timestamp = timeStamp;
                                            renderer.nalUnits.add(nal);

                                            nal = renderer.createNALU();
                                            nal.data = new byte[pps.length];
                                            System.arraycopy(pps, 0, nal.data, 0, pps.length);
                                            nal.timestamp = timeStamp;
                                            renderer.nalUnits.add(nal);
                                            spsReceived = true;
                                        }
                                    }

                                    if (!firstNALUReceived) {
                                        firstNALUReceived = true;
                                        ForpostPlayer.addLogMessage("FLVReader: first NALU received");
                                    }

                                    // Each kept unit is rewritten in Annex B form, with the length
                                    // prefix replaced by a 00 00 00 01 start code, and queued with
                                    // the tag's timestamp.
                                    H264Renderer.NALU nal = renderer.createNALU();
                                    nal.data = new byte[nalSize + 4];
                                    nal.data[0] = 0;
                                    nal.data[1] = 0;
                                    nal.data[2] = 0;
                                    nal.data[3] = 1;
                                    System.arraycopy(bytes, p, nal.data, 4, nalSize);
                                    nal.timestamp = timeStamp;
                                    renderer.nalUnits.add(nal);
                                }

                                p += nalSize;
                            }
                        }
                    }
                } else if (tagType == 8 && mp3Player != null && tagDataSize > 0) {
                    // Audio tag. The first data byte is the FLV audio header and is skipped; the
                    // rest goes to the player queue with the tag timestamp. Audio tags are dropped
                    // while no player exists, for example when muted.
                    int mp3Index = p + 1;
                    MP3Player.Sample sample = mp3Player.createSample();
                    sample.data = new byte[tagDataSize - 1];
                    System.arraycopy(bytes, mp3Index, sample.data, 0, tagDataSize - 1);
                    sample.timestamp = timeStamp;
                    mp3Player.samples.add(sample);
                }

                // Script tag: an AMF0 string name followed by its value. Only onMetaData holding
                // an ECMA array (type 8) is read.
                if(tagType == 18 && tagDataSize >= 3) {
                    // skip the AMF string marker
                    p++;
                    int strLen = ((bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);
                    try {
                        // A name longer than the tag is read as empty, so it matches nothing.
                        if (tagEnd - p < strLen) strLen = 0;
                        String metaName = new String(Arrays.copyOfRange(bytes, p, p + strLen), "UTF-8");
                        p += strLen;

                        if(metaName.equals("onMetaData") && tagEnd - p >= 5) {
                            byte metaValueType = (byte)(bytes[p++] & 0xFF);
                            if(metaValueType == 8) {
                                int metaArrayNumber = ((bytes[p++] & 0xFF) << 24) + ((bytes[p++] & 0xFF) << 16)
                                        + ((bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);

                                // Each entry is a 2-byte key length, the key, a type byte and a
                                // value. Numbers (type 0) are 8-byte big-endian doubles, which
                                // ByteBuffer reads by default, and booleans (type 1) take one
                                // byte. An unknown type ends the scan because its size is not
                                // known. Example: a width entry holding 1280.0 sets width to 1280.
                                while(p < tagDataOffset + tagDataSize) {
                                    if (tagEnd - p < 3) break;
                                    strLen = ((bytes[p++] & 0xFF) << 8) + (bytes[p++] & 0xFF);
                                    if (tagEnd - p < strLen + 1) break;
                                    String metaArrayHeader = new String(Arrays.copyOfRange(bytes, p, p + strLen), "UTF-8");
                                    p += strLen;
                                    byte valueType = (byte)(bytes[p++] & 0xFF);
                                    if ((valueType == 0 && tagEnd - p < 8) || (valueType == 1 && p >= tagEnd)) break;

                                    if(metaArrayHeader.equals("duration") && valueType == 0) {
                                        p += 8;
                                    } else if(metaArrayHeader.equals("width") && valueType == 0) {
                                        width = (int)ByteBuffer.wrap(Arrays.copyOfRange(bytes, p, p + 8)).getDouble();
                                        p += 8;
                                    } else if(metaArrayHeader.equals("height") && valueType == 0) {
                                        height = (int)ByteBuffer.wrap(Arrays.copyOfRange(bytes, p, p + 8)).getDouble();
                                        p += 8;
                                    } else if(metaArrayHeader.equals("audiosamplerate") && valueType == 0) {
                                        audioSampleRate = (int)ByteBuffer.wrap(Arrays.copyOfRange(bytes, p, p + 8)).getDouble();
                                        ForpostPlayer.addLogMessage("audioSampleRate=" + audioSampleRate);
                                        p += 8;
                                    } else if(metaArrayHeader.equals("stereo") && valueType == 1) {
                                        isStereo = ((byte)(bytes[p++] & 0xFF)) == 1;
                                        ForpostPlayer.addLogMessage("isStereo=" + isStereo);
                                    } else if(valueType == 0) p += 8;
                                    else break;
                                }
                                ForpostPlayer.addLogMessage("onMetaData: width=" + width + ", height=" + height);
                            }
                        }
                    } catch(UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // Always resumes at the end of this tag's data, whatever the branches above
                // consumed.
                p = tagDataOffset + tagDataSize;
                prevOffset = p;
            }

            p = prevOffset;

            // Keeps only the bytes after the last whole tag and releases the buffer when all were
            // used. With p at 0 nothing was consumed, so the held bytes stay as they are.
            if(receivedDataLength <= p) {
                receivedData = null;
                receivedDataLength = 0;
            } else if (p > 0) {
                int bufSize = receivedDataLength - p;
                byte[] buf = new byte[bufSize];
                System.arraycopy(receivedData, p, buf, 0, bufSize);
                receivedData = buf;
                receivedDataLength = bufSize;
            }
        }
    }

    /**
     * Receives the error text, always on the UI thread, from a failed or ended download or from
     * the renderer.
     */
    interface OnErrorListener {
        void onError(String error);
    }

    /**
     * Called on the UI thread each time a renderer is started for a sequence header.
     */
    interface OnReadyListener {
        void onReady();
    }
}
