/*
 * Wraps up to three playback backends behind one start/stop API: an FFmpegPlayer built only below
 * KitKat, a MediaPlayer that plays HLS on older Android, and a ForpostPlayer drawing on the flv
 * surface. Each backend's ready and error callbacks are forwarded to the two public listeners.
 * start picks a backend from the "hwAccel" preference and the SDK level, and toggles the three
 * surface views so only the chosen one is visible. The started flag is shared state: MediaPlayer
 * callbacks act only while it is set, and stop clears it. surfaceCreated binds the MediaPlayer to
 * the plain surface view's holder.
 */
package ru.velsania.android;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import net.sevstar.fcam.R;

import ru.velsania.forpostplayer.ForpostPlayer;

public class CameraPlayer implements SurfaceHolder.Callback {

    /**
     * Fired when whichever backend is running becomes ready; each call site checks the public
     * field for null, so leaving it unset is allowed.
     */
    interface OnReadyListener {
        public void onReady();
    }
    interface OnErrorListener {
        public void onError();
    }


    public OnReadyListener onReadyListener = null;
    public OnErrorListener onErrorListener = null;

    private MainActivity mainActivity = null;

    private MediaPlayer mediaPlayer = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder holder = null;

    private FFmpegPlayer ffmpegPlayer = null;
    private ForpostPlayer forpostPlayer = null;

    /**
     * Set by start and cleared by stop; MediaPlayer prepared and error callbacks that arrive after
     * stop see false and do nothing.
     */
    private boolean started = false;
    /**
     * The path exactly as passed to start, before any HLS rewrite; getPath returns it.
     */
    private String filePath = null;


    public CameraPlayer(MainActivity mainActivity) {
        this.mainActivity = mainActivity;

        // The FFmpeg backend is built only below SDK 19, so on newer devices ffmpegPlayer stays
        // null and every FFmpeg call in this class, including start's software branch, is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ffmpegPlayer = new FFmpegPlayer();
        }
        if (ffmpegPlayer != null) {
            ffmpegPlayer.onReadyListener = new FFmpegPlayer.OnReadyListener() {
                @Override
                public void onReady() {
                    if (onReadyListener != null)
                        onReadyListener.onReady();
                }
            };
            ffmpegPlayer.onErrorListener = new FFmpegPlayer.OnErrorListener() {
                @Override
                public void onError() {
                    if (onErrorListener != null)
                        onErrorListener.onError();
                }
            };
            ffmpegPlayer.init(mainActivity);
        }

        createMediaPlayer();
        // ForpostPlayer renders onto flv_surfaceview, a different view from the surfaceview the
        // MediaPlayer draws on.
        forpostPlayer = new ForpostPlayer((SurfaceView) mainActivity.findViewById(R.id.flv_surfaceview), mainActivity);
        forpostPlayer.onReadyListener = new ForpostPlayer.OnReadyListener() {
            @Override
            public void onReady() {
                if (onReadyListener != null)
                    onReadyListener.onReady();
            }
        };
        forpostPlayer.onErrorListener = new ForpostPlayer.OnErrorListener() {
            @Override
            public void onError(String errorMessage) {
                // The public error listener takes no arguments, so the message survives only in
                // this log line.
                Log.d("", "ForpostPlayer.onError: errorMessage=" + errorMessage);
                if (onErrorListener != null)
                    onErrorListener.onError();
            }
        };

        surfaceView = (SurfaceView)mainActivity.findViewById(R.id.surfaceview);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Older Android versions need the push-buffers type for MediaPlayer video on a
        // SurfaceView; newer ones set it themselves and ignore this call.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Releases any existing player before building a new one and registering its callbacks. Called
     * from the constructor and from the retry path in start. The new player has no display: the
     * first one gets it from surfaceCreated, and the retry sets it explicitly.
     */
    protected void createMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        if (mediaPlayer != null) {
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("mediaPlayer", "onError: what" + what + ", extra=" + extra);
                    // Errors outside a start/stop span are only logged. While started, reset
                    // returns the player to idle so a later start can set a new data source.
                    if (started) {
                        mp.reset();
                        if (onErrorListener != null)
                            onErrorListener.onError();
                    }
                    // Returning false reports the error as unhandled, so MediaPlayer goes on to
                    // call an OnCompletionListener; none is registered here.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("mediaPlayer", "onPrepared");
                    // Playback begins as soon as the async prepare completes, unless stop() came
                    // first, and readiness is reported only after start().
                    if (started) {
                        mp.start();
                        if (onReadyListener != null)
                            onReadyListener.onReady();
                    }
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    Log.d("mediaPlayer", "onBufferingUpdateListener: percent=" + percent);
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d("mediaPlayer", "onInfo: what=" + what + ", extra=" + extra);
                    return false;
                }
            });
            mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log.d("mediaPlayer", "onVideoSizeChanged: width=" + width + ", height=" + height);
                    if (surfaceView != null) {
                        resizeVideo(width, height);
                    }
                }
            });

        }
    }

    /**
     * bufferSizeInKB is passed only to the ForpostPlayer branch; the MediaPlayer and FFmpeg
     * branches ignore it.
     */
    public void start(String path, int bufferSizeInKB) {
        started = true;
        filePath = path;
        // Hardware path needs "hwAccel" (default true) and SDK 14 or higher. Example: SDK 16 with
        // hwAccel on takes the MediaPlayer HLS branch, and SDK 21 takes ForpostPlayer. With
        // hwAccel off, the FFmpeg branch is taken, and on SDK 19 or later it plays nothing because
        // ffmpegPlayer is null.
        if (mainActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("hwAccel", true)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 || mediaPlayer != null)) {
            mainActivity.findViewById(R.id.ffmpeg_surfaceview).setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Turns a stream path into its HLS playlist, e.g. "a/rtsp/b" becomes
                // "a/hls/b/playlist.m3u8"; replace rewrites every "/rtsp/" occurrence, not just
                // the first.
                path = path.replace("/rtsp/", "/hls/");
                path += "/playlist.m3u8";
                mainActivity.findViewById(R.id.flv_surfaceview).setVisibility(View.GONE);
                mainActivity.findViewById(R.id.surfaceview).setVisibility(View.VISIBLE);
                try {
                    // reset puts the player back in the idle state, which setDataSource requires
                    // when start is called again on the same player.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.d("exception", e.getMessage() != null ? e.getMessage() : "<undefined>");
                    // A failed setup gets one retry on a fresh player, shown on the surface as the
                    // first one was. A second failure goes to the error listener.
                    createMediaPlayer();
                    try {
                        mediaPlayer.setDisplay(holder);
                        mediaPlayer.setDataSource(path);
                        mediaPlayer.prepareAsync();
                    } catch (Exception e2) {
                        Log.d("exception", e2.getMessage() != null ? e2.getMessage() : "<undefined>");
                        if (onErrorListener != null)
                            onErrorListener.onError();
                    }
                }
            } else if (forpostPlayer != null) {
                mainActivity.findViewById(R.id.surfaceview).setVisibility(View.GONE);
                mainActivity.findViewById(R.id.flv_surfaceview).setVisibility(View.VISIBLE);
                // FLV ONLY
                forpostPlayer.start(path, bufferSizeInKB);
            }
        } else {
            // Software path: only the FFmpeg surface is shown, even when ffmpegPlayer is null.
            mainActivity.findViewById(R.id.flv_surfaceview).setVisibility(View.GONE);
            mainActivity.findViewById(R.id.ffmpeg_surfaceview).setVisibility(View.VISIBLE);
            mainActivity.findViewById(R.id.surfaceview).setVisibility(View.GONE);
            if (ffmpegPlayer != null) {
                ffmpegPlayer.start(path);
            }
        }
    }

    /**
     * Acts once per start. ForpostPlayer is stopped unconditionally, then FFmpeg if it is running,
     * otherwise the MediaPlayer if it is playing. A MediaPlayer still preparing is not stopped
     * here, but its onPrepared sees started false and does not start.
     */
    public void stop() {
        if (started) {
            started = false;

            if (forpostPlayer != null) {
                // FLV ONLY
                forpostPlayer.stop();
            }

            if (ffmpegPlayer != null && ffmpegPlayer.getIsStarted()) {
                ffmpegPlayer.stop();
            } else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        }
    }

    public String getPath() { return filePath; }

    /**
     * Fullscreen is offered only in software mode: with "hwAccel" true (the default) this returns
     * false without asking FFmpeg.
     */
    public boolean isFullscreenAvailable() {
        return (mainActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("hwAccel", true)) ? false : ((ffmpegPlayer != null) ? ffmpegPlayer.isFullscreenAvailable() : false);
    }

    public void setFullscreen(boolean yes) {
        if (ffmpegPlayer != null) {
            ffmpegPlayer.setFullscreen(yes);
        }
    }

    public boolean getFullscreen() {
        return (mainActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("hwAccel", true)) ? false : ((ffmpegPlayer != null) ? ffmpegPlayer.getFullscreen() : false);
    }

    public String snapshot() {
        // Returns an empty string in hardware mode or when no FFmpeg backend exists; otherwise it
        // returns whatever FFmpeg's snapshot gives.
        return (mainActivity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getBoolean("hwAccel", true)) ? "" : ((ffmpegPlayer != null) ? ffmpegPlayer.snapshot() : "");
    }

    /**
     * Re-applies layout to each backend that exists: FFmpeg refreshes its own surface, the
     * MediaPlayer's current video size goes to resizeVideo, and ForpostPlayer gets changeScale
     * with all-zero arguments.
     */
    public void updateSurfaceView() {
        if (ffmpegPlayer != null) {
            ffmpegPlayer.updateSurfaceView();
        }

        if (mediaPlayer != null) {
            resizeVideo(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
        if (forpostPlayer != null) {
            changeScale(0.0f, 0.0f, 0.0f);
        }
    }

    public void clearSurfaceView() {
        if (ffmpegPlayer != null) {
            ffmpegPlayer.clearSurfaceView();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraPlayer", "surfaceCreated");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDisplay(holder);
            } catch (Exception e) {
                Log.d("exception", e.getMessage() != null ? e.getMessage() : "<undefined>");
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Empty here; being protected, it can be overridden by a subclass to react to the sizes passed
     * from onVideoSizeChanged and updateSurfaceView.
     */
    protected void resizeVideo(int videoWidth, int videoHeight) {
    }

    /**
     * Zoom and pan gestures affect only the ForpostPlayer backend.
     */
    public void changeScale(float scale, float focusX, float focusY) {
        if (forpostPlayer != null) {
            forpostPlayer.changeScale(scale, focusX, focusY);
        }
    }
    public void changePos(float distanceX, float distanceY) {
        Log.d("", "CameraPlayer.changePos: distanceX=" + distanceX + ", distanceY=" + distanceY);
        if (forpostPlayer != null) {
            forpostPlayer.changePos(distanceX, distanceY);
        }
    }
}
