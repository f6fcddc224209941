/*
 * Background task that waits five seconds and then asks APIClient to close the translation at the
 * URI passed as the first execute argument; it returns nothing to the UI thread.
 */
package ru.velsania.android;

import android.os.AsyncTask;
import android.util.Log;

class CloseTranslation extends AsyncTask<Object, String, String> {

    public CloseTranslation() {
    }

    @Override
    protected void onPreExecute () {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Object... params) {
        // The first argument must be a String, or the cast throws ClassCastException.
        String uri = (String)params[0];

        try {
            Thread.sleep(5000);
        } catch (Exception e) {}
        Log.d("CloseTranslation", "start");
        APIClient.closeTranslationURL(uri);
        Log.d("CloseTranslation", "stop");

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
    }
}
