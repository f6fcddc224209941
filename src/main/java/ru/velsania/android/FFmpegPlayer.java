/*
 * Java side of a native FFmpeg player that draws into a SurfaceView owned by the host MainActivity
 * and plays decoded audio through an AudioTrack. init must run first, since it binds the surface
 * callbacks and creates the track that start, stop and the native callbacks all use. start hands
 * the surface and path to native code, which reports back through onPlayStarted, onPlayError and
 * onAudioFrame. When playback starts, the surface is resized to fit the screen, and that size is
 * passed to naSetup so native rendering matches the layout.
 */
package ru.velsania.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sevstar.fcam.R;

public class FFmpegPlayer extends Activity implements SurfaceHolder.Callback{
	private static final String TAG="FFmpegPlayer"; 	
	private SurfaceView surfaceView;
	private AudioTrack track;	
	private MainActivity mainActivity;
	/**
	 * Gates the native callbacks, so start and error events that arrive while stopped are dropped.
	 */
	private boolean isStarted = false;
	private String path = null;
	/**
	 * When false, updateSurfaceView never enlarges the video beyond its native size.
	 */
	private boolean isFullscreen = false;	

	public OnReadyListener onReadyListener = null;
	public OnErrorListener onErrorListener = null;	

	interface OnReadyListener
	{
	    public void onReady();
	}

	interface OnErrorListener
	{
	    public void onError();
	}    
	
	private native int naInit(String path);
	private native void naSetSurface(Surface surface, byte[] data);
	private native int[] naGetVideoRes();
	private native int naSetup(int screenWidth, int screenHeight, int isFullscreen);
	private native int naSnapshot(String snapshotPath);
	private native void naPlay(String path);
	private native void naStop();
	
	static {
		System.loadLibrary("avutil-52");
		System.loadLibrary("avcodec-55");
		System.loadLibrary("avformat-55");
		System.loadLibrary("swscale-2");
		System.loadLibrary("swresample-0");
		System.loadLibrary("ffmpeg");
	}
	
	public void init(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		surfaceView = (SurfaceView)this.mainActivity.findViewById(R.id.ffmpeg_surfaceview);
		surfaceView.getHolder().addCallback(this); 
		// The track starts at 44100 Hz mono 16-bit; onPlayStarted may later change the rate to the
		// stream's own.
		int minSize =AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_OUT_MONO,
		                   AudioFormat.ENCODING_PCM_16BIT );  
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
	}	


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		naSetSurface(holder.getSurface(), null);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		naSetSurface(null, null);
	}

	public void start(String path) {
		isStarted = true;
		this.path = path;
		// Detaching first makes native code drop any previous surface before binding the current
		// one.
		naSetSurface(null, null);
		naSetSurface(surfaceView.getHolder().getSurface(), null);
		// The track must be playing before frames arrive, or streamed writes would only fill the
		// buffer.
		track.play();
		naPlay(path);		
	}

	public void stop() {
		isStarted = false;
		naStop();
		track.stop();
	}	
		
	public void updateSurfaceView() {
		if (surfaceView != null) {
			// Returns null when no video size is known yet; the layout is then left unchanged.
			int[] res = naGetVideoRes();
			if (res != null) {
				Log.d(TAG, "res width "+res[0]+": height "+res[1]);
				updateSurfaceView(res[0], res[1]);
			}
		}
	}	

	public void clearSurfaceView() {
		naSetSurface(null, null);
	}	

	public void updateSurfaceView(int videoWidth, int videoHeight) {
		//Get the dimensions of the screen
		int[] res = getScreenRes();
		float screenWidth = res[0] * 1.0f;
		float screenHeight = res[1] * 1.0f;

		int w;
		int h;

		//Fit the video into the screen keeping its aspect ratio
		float widthScaledRatio = screenWidth / videoWidth;
		float heightScaledRatio = screenHeight / videoHeight;
		// Example: a 1280x720 screen with 640x480 video gives ratios 2.0 and 1.5, so height limits
		// the fit: w=960, h=720.
		if (widthScaledRatio > heightScaledRatio) {
			w = (int)(videoWidth * heightScaledRatio); 
			h = (int)screenHeight;
		} else {
			w = (int)screenWidth; 
			h = (int)(videoHeight * widthScaledRatio);
		}	
			
		Log.d(TAG, "width: "+w+", height: "+h);		
		//Outside fullscreen the video is never scaled up
		if (!isFullscreen) {
			// Each dimension is capped on its own, so the 960x720 fit above becomes 640x480
			// outside fullscreen.
			if (w >= videoWidth)
				w = videoWidth;
			if (h >= videoHeight)
				h = videoHeight;
		}

		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		rllp.width = w;
		rllp.height = h;
		rllp.setMargins(0, 0, 0, 0);
		surfaceView.setLayoutParams(rllp);		
				
		// Native scaling receives the same size as the layout, so frames fill the view exactly.
		naSetup(w, h, isFullscreen ? 1 : 0);
	}
	
	@SuppressLint("NewApi")
	private int[] getScreenRes() 
	{
		int[] res = new int[2];
		int screenWidth = 0;
		int screenHeight = 0;
		WindowManager wm = mainActivity.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Before HONEYCOMB_MR2, Display.getSize is unavailable, so the older getWidth and
		// getHeight calls are used.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2){
		 screenWidth =display.getWidth();
		 screenHeight = display.getHeight();
		}
		else{
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			Log.d(TAG, "screenWidth: " + screenWidth + ", " + "screenHeight: " + screenHeight);
		}		
		res[0] = screenWidth;
		res[1] = screenHeight;	
		return res;
	}
	
	
	// from jni
	public void onPlayStarted(final int audioSampleRate) {
		// Called from native code on its own thread, so view and listener work is posted through
		// runOnUiThread.
		if (isStarted) {
			Log.d(TAG, "onPlayStarted");
			SupportRequestActivity.addLogMessage("PLAYER_EVENT=STARTED");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int[] res = naGetVideoRes();
					if (res != null) {
						Log.d(TAG, "res width "+res[0]+": height "+res[1]);
						updateSurfaceView(res[0], res[1]);  
					}
					// A rate of zero or below leaves the track at its initial 44100 Hz.
					if (audioSampleRate > 0)
						track.setPlaybackRate(audioSampleRate);
					if (onReadyListener != null) {
						onReadyListener.onReady();
					}
				}
			});
		}
		
	}

	// from jni
	public void onPlayError() {		
		if (isStarted) {
			Log.d(TAG, "onPlayError");
			SupportRequestActivity.addLogMessage("PLAYER_EVENT=ERROR");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (onErrorListener != null) {
						onErrorListener.onError();
					}
				}
			});
		}		
	}

	// from jni
	public void onAudioFrame(byte[] data, int size) {	
		try {
			// In streaming mode the write blocks until the data is queued. Exceptions are printed
			// rather than thrown back into the native caller.
			track.write(data, 0, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPath() {
		return this.path;
	}

	public boolean isFullscreenAvailable() {
		boolean res = false;
		int[] screenRes = getScreenRes();
		int[] videoRes = naGetVideoRes();
		// Both screen dimensions must strictly exceed the video's. Before a video size is known
		// the result is false.
		if (screenRes != null && videoRes != null
				&& screenRes[0] > videoRes[0] && screenRes[1] > videoRes[1]) {
			res = true;
		}
		return res;
	}

	public void setFullscreen(boolean b) {
		if (isFullscreenAvailable()) {
			this.isFullscreen = b;
			updateSurfaceView();
		} else {
			// An unavailable request is ignored: the flag is forced off and the layout is not
			// recomputed.
			this.isFullscreen = false;
		}
	}
	
	public boolean getFullscreen() {
		return this.isFullscreen;
	}

	public String snapshot() {
		// Names are unique only to the second, so two snapshots in the same second share a path.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String fileName    = sdf.format(new Date())+".jpg";
		String folderName  = "video";
		
		String filePath = Environment.getExternalStorageDirectory() + File.separator + folderName;
		File dir = new File(filePath);
		if(!dir.exists()) dir.mkdirs();
		filePath = filePath + File.separator + fileName;		
		int res = this.naSnapshot(filePath);
		String retFileName = null;
		// Native code returns 0 on success; on any other value the method returns null.
		if (res == 0) {
			Log.d(TAG, "snapshot ok=" + filePath);
			retFileName = filePath;
			
		} else {
			Log.d(TAG, "snapshot error=" + filePath);			
		}
		return retFileName;
	}

	public boolean getIsStarted() {
		return this.isStarted;
	}
}
