package ru.velsania.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import net.sevstar.fcam.R;

/**
 * Sends one command to a controlled device tied to a camera. A progress dialog that cannot be
 * cancelled stays up while the request runs on a background thread.
 */
public class ControlledDevice {
  protected int controlledDeviceID = 0;
  protected int cameraID = 0;
  protected MainActivity mainActivity = null;
  protected ProgressDialog pd = null;

  public ControlledDevice(MainActivity mainActivity, int controlledDeviceID, int cameraID) {
    this.mainActivity = mainActivity;
    this.controlledDeviceID = controlledDeviceID;
    this.cameraID = cameraID;

    pd = new ProgressDialog(mainActivity, R.style.ProgressDialogTheme);
    pd.setMessage("Пожалуйста, подождите...");
    pd.setCancelable(false);
    pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
  }

  protected void showProgress(final boolean show) {
    if (show)
      pd.show();
    else {
      // The dialog is dismissed 6 seconds after the task ends, so it always stays visible for at
      // least that long. The Handler binds to the calling thread, which is the UI thread when
      // called from onPostExecute or onCancelled.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          pd.dismiss();
        }
      }, 6000);
    }
  }

  public void call() {
    showProgress(true);
    CallTask task = new CallTask();
    // executeOnExecutor is available from API 11. Older versions fall back to execute().
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    else
      task.execute((Void) null);
  }

  public class CallTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      APIClient.callControlledDevice(controlledDeviceID, cameraID);
      // The result is always true, whatever the request returned.
      return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      showProgress(false);
    }

    @Override
    protected void onCancelled() {
      showProgress(false);
    }
  }
}
