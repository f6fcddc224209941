/*
 * Public entry point to the player: each constructor builds an FLVPlayer through createFlvPlayer
 * and initialises it with a SurfaceView, and later calls for start, stop, zoom, pan, size and
 * video dimensions are passed on to it. The ready and error callbacks of that player are relayed
 * to the onReadyListener and onErrorListener fields. A static, size-capped debug log is filled
 * through addLogMessage by this class and by the decoder threads. A static check tests whether a
 * stream's host answers an HTTP request. The usual order is to construct, assign listeners, start
 * with a path, and later stop.
 */
package ru.velsania.forpostplayer;

import android.app.Activity;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ForpostPlayer implements SurfaceHolder.Callback {
    /**
     * Shared by every instance and by the decoder threads. It holds at most 500 entries, dropping
     * the oldest first, and is guarded by synchronizing on the list itself.
     */
    public static ArrayList<String> logMessages = new ArrayList<String>();
    public interface OnErrorListener{
        void onError(String error);
    }
    public OnReadyListener onReadyListener = null;
    public interface OnReadyListener {
        void onReady();
    }
    public OnErrorListener onErrorListener = null;
    /**
     * Static, so each constructor call sets it for the whole process. The two SurfaceView
     * constructors always turn logging on.
     */
    private static boolean debugLog = false;
    private FLVPlayer flvPlayer = null;
    private boolean started = false;
    private String filePath = null;
    /**
     * Cumulative zoom. changeScale multiplies each request by it and stores the result, which
     * never falls below 1.
     */
    private float scaleFactor = 1.0f;

    /**
     * Makes its own SurfaceView from the context and passes no Activity, for callers that supply
     * no view; getSurfaceView returns that view.
     */
    public ForpostPlayer(Context applicationContext,boolean debug){
        debugLog=debug;
        createFlvPlayer();
        SurfaceView surfaceView=new SurfaceView(applicationContext);
        flvPlayer.init(null,surfaceView,false);
    }
    public ForpostPlayer(SurfaceView surfaceView,Activity mainActivity){
        debugLog=true;
        createFlvPlayer();
        flvPlayer.init(mainActivity,surfaceView,false);
    }
    public ForpostPlayer(SurfaceView surfaceView,Activity mainActivity,boolean isMuted){
        debugLog=true;
        createFlvPlayer();
        flvPlayer.init(mainActivity,surfaceView,isMuted);
    }
    public void setSize(int width, int height) {
        flvPlayer.surfaceView.getHolder().setFixedSize(width,height);
    }
    public int getVideoWidth(){
        return flvPlayer.getVideoWidth();
    }
    public int getVideoHeight(){
        return flvPlayer.getVideoHeight();
    }
    public SurfaceView getSurfaceView(){
        return flvPlayer.surfaceView;
    }
    /**
     * changeScale(0,0,0) resets the zoom to 1 before the path and the buffer size in kilobytes are
     * passed on. started is set even when no player exists.
     */
    public void start(String path, int bufferSize_kb){
        started=true;
        filePath=path;
        changeScale(0,0,0);
        if(flvPlayer != null)
            flvPlayer.start(path,true, bufferSize_kb);
    }
    public void stop(){
        if(started){
            started=false;
            if(flvPlayer != null) {
                flvPlayer.stop();
            }
        }
    }
    public String getPath(){
        return filePath;
    }
    public static boolean checkStreamer(String filePath) {
        boolean res=false;

        if(filePath!=null && filePath.length()>0) {
            // Permits network access on the calling thread, so StrictMode does not reject the
            // blocking request below when it is made from the main thread. The policy stays in
            // effect afterwards.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            int p = filePath.indexOf("://");
            if(p >= 0){
                p = filePath.substring(p + 3).indexOf("/");
                if (p >= 0) {
                    p += filePath.indexOf("://") + 3;
                    String streamerHost = filePath.substring(0, p);
                    addLogMessage("checkStreamer: host=" + streamerHost);

                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(streamerHost + "/crossdomain.xml");
                    try {
                        HttpResponse response = httpClient.execute(httpGet);
                        HttpEntity responseEntity = response.getEntity();
                        if (responseEntity != null) {
                            String responseString = EntityUtils.toString(responseEntity);
                            addLogMessage("checkStreamer: response=" + responseString);
                            res = true;
                        }
                    }
                    catch (Exception ex) {
                        addLogMessage("checkStreamer: error=" + ex.getMessage());
                    }
                }
            }
        }

        return res;
    }
    /**
     * Returns the live list, not a copy, and addLogMessage changes it while holding its lock.
     */
    public static ArrayList<String> getLogMessages(){
        return logMessages;
    }

    public void updateSurfaceView() {
        if(flvPlayer != null)
            changeScale(0,0,0);
    }
    public boolean isOK() {
        return flvPlayer != null ? flvPlayer.isOK():false;
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
    /**
     * The scale is relative to the stored factor: 1.5 with a factor of 2 gives 3. A result below
     * 1, including any request of 0, becomes 1, which is how start and updateSurfaceView reset the
     * zoom.
     */
    public void changeScale(float scale,float centerX,float centerY){
        scale*=scaleFactor;
        if(scale<1.0f)
            scale=1.0f;
        if(flvPlayer != null)
            flvPlayer.changeScale(scale,centerX,centerY);
        scaleFactor=scale;
    }
    public void changePos(float distanceX,float distanceY){
        addLogMessage("CameraPlayer.changePos: distanceX="+distanceX+", distanceY="+distanceY);
        if(flvPlayer != null)
            flvPlayer.changePos(distanceX,distanceY);
    }
    /**
     * Does nothing unless debug logging is on. Each entry is prefixed with a local timestamp, and
     * a text longer than 512 chars keeps only its first 511.
     */
    public static void addLogMessage(String text){
        if(debugLog) {
            Log.d("FORPOST", text);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
            synchronized (logMessages) {
                if(logMessages.size()>=500)
                    logMessages.remove(0);

                logMessages.add(sdf.format(new Date()) + " - " + (text.length() > 512 ? text.substring(0, 511) : text));
            }
        }
    }
    /**
     * The adapters read the listener fields when a callback fires, so listeners assigned after
     * construction still receive events.
     */
    protected void createFlvPlayer(){
        flvPlayer=new FLVPlayer();
        flvPlayer.onReadyListener=new FLVPlayer.OnReadyListener() {
            @Override
            public void onReady() {
                if(onReadyListener != null)
                    onReadyListener.onReady();
            }
        };
        flvPlayer.onErrorListener=new FLVPlayer.OnErrorListener() {
            @Override
            public void onError(String error) {
                if(onErrorListener != null)
                    onErrorListener.onError(error);
            }
        };
    }
}
