/*
 * Streams raw 16 kHz mono 16-bit PCM audio from an HTTP URL into an AudioTrack. start opens the
 * connection and starts playback, update then copies the response body into the track, and stop
 * releases the track, the stream and the connection. update reads the fields that start sets, so
 * it only plays after a successful start.
 */
package ru.velsania.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CameraAudioTrack {

	private HttpURLConnection httpConnection = null;
	private InputStream inputStream = null;
	private AudioTrack audioTrack = null;
	
	/**
	 * Returns true only when the server answered 200 and the track is playing. Any other status,
	 * or any exception while connecting, gives false.
	 */
	public boolean start(String urlString) {
		boolean res = false;
		
		try {
	        URL url = new URL(urlString);
	        httpConnection = (HttpURLConnection)url.openConnection();
	        httpConnection.setDoInput (true);
	        httpConnection.setConnectTimeout (30000);
	        httpConnection.setReadTimeout (30000);
	        httpConnection.connect ();
            
	        if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	Log.d("CameraAudioTrack", "start error: server returned HTTP " + httpConnection.getResponseCode() + " " + httpConnection.getResponseMessage ());
	        	return false;
	        }
	        else {
				// 512 bytes is the track's own buffer; update writes chunks of up to 32768 bytes
				// into it.
				int bufferSize = 512;
				inputStream = httpConnection.getInputStream();
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						16000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);
				audioTrack.play();
				res = true;
	        }
	    	
		} catch (Exception e) {				
			Log.d("CameraAudioTrack", "start error: " + e);
		}	
		
		return res;
	}

	public void stop() {
		try {
			if (audioTrack != null) {
				audioTrack.stop();
				audioTrack.release();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (httpConnection != null) {
				httpConnection.disconnect();
			}
		} catch (Exception e) {
		}
		return;
	}
	
	/**
	 * Blocks until the stream ends or a read or write throws. It returns true if at least one byte
	 * reached the track, so a stream that drops after 1 KB still gives true. Without a successful
	 * start, inputStream is null, the read throws, and the result is false.
	 */
	public boolean update() {
        boolean res = false;
		int bytesRead = 0;
		byte[] audio = new byte[32768];
		long sizeRead = 0;

		try {
			while ((bytesRead = inputStream.read(audio)) != -1) {
				audioTrack.write(audio, 0, bytesRead);
				sizeRead += bytesRead;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	

		if (sizeRead > 0) res = true;
		
		return res;
	}
}
