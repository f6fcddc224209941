/*
 * Collects a support message from the user, adds app, device and screen details plus a recent
 * in-memory log, and posts them in the background. onCreate fills the camera spinner from a JSON
 * list passed in the intent extras and wires Submit and Cancel. Submit reads the chosen camera's
 * CameraID and builds techInfo, hides the form, shows a status view and starts RequestTask. The
 * task reads the message field and the cameraID and techInfo fields, so both must be set before it
 * starts. onPostExecute shows the result, shows the form again and hides the status view.
 */
package ru.velsania.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sevstar.fcam.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SupportRequestActivity extends Activity {
	/**
	 * Stays 0 when no camera list was passed or reading the selected entry's CameraID throws;
	 * RequestTask sends whatever value it holds.
	 */
	private int cameraID = 0;
	private String techInfo = "";
	
	private Activity thisActivity = null;
	/**
	 * Stays null when the extra is missing or is not valid JSON; each entry needs Name for the
	 * spinner and CameraID for submit.
	 */
	private JSONArray cameras = null;
	
	/**
	 * Static, so one log is shared by every instance and every caller of addLogMessage, oldest
	 * entry first.
	 */
	public static ArrayList<String> logMessages = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_support_request);
		
		//Запоминаем активность для доступа из фоновых задач
		thisActivity = this;
		
		//Получаем переданный список камер
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String camerasJSON = extras.getString("cameras");
			if (camerasJSON != null){
				try {
					cameras = new JSONArray(camerasJSON);
					if (cameras != null && cameras.length() > 0){
						//Позиция текущей камеры в списке
						int currentCameraNumber = extras.getInt("currentCameraNumber");
						// getInt returns 0 when the key is absent, so the first camera is selected
						// by default. An out-of-range index, such as 3 with three cameras, leaves
						// the spinner empty; on submit its position is then -1, getJSONObject
						// throws, the exception is caught and cameraID keeps its value.
						if (currentCameraNumber >= 0 && currentCameraNumber < cameras.length()){
							//Выбор камеры в выпадающем списке
							//Получаем список доступных камер
						    ArrayList<String> spinnerArray =  new ArrayList<String>();
						    // Spinner positions match array indices, which the submit handler
						    // relies on when it reads cameras by the selected position.
						    for (int i=0;i<cameras.length();i++){
						    	spinnerArray.add(cameras.getJSONObject(i).getString("Name"));
						    }
						    //Создаем адаптер для выпадающего списка
						    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerArray);
						    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						    //Заполняем сам выпадающий список
						    Spinner spinner = (Spinner)findViewById(R.id.camera_spinner);
						    spinner.setAdapter(spinnerArrayAdapter);
						    //Устанавливаем активный пункт, соответствующий текущей камере
						    spinner.setSelection(currentCameraNumber);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
        //Обработчик кнопки "Отправить"
        findViewById(R.id.submit).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View view) {
                	//Проверяем длину сообщения
                	EditText editText = (EditText) findViewById(R.id.message);
                    String message = editText.getText().toString();
                	// Only an empty field is rejected; text made only of spaces passes.
                	if (message.length() == 0){
                		AlertDialog dlg = new AlertDialog.Builder(thisActivity).create();
                		dlg.setTitle("Ошибка");
                		dlg.setMessage("Пожалуйста, введите текст сообщения.");
                    	// The listener does nothing; pressing the button just closes the dialog.
                    	dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
                    		new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int id) {
                    	            	
                    			}
                    		});
                    	dlg.show();
                	} else {
	                	//Сохраняем данные
	                	//Получаем идентификатор камеры, которую выбрал пользователь
	                	if (cameras != null && cameras.length() > 0){
		                	Spinner spinner = (Spinner) findViewById(R.id.camera_spinner);
		            	    int pos = spinner.getSelectedItemPosition();
		            	    try {
								cameraID = cameras.getJSONObject(pos).getInt("CameraID");
							} catch (JSONException e) {
								e.printStackTrace();
							}
	                	}
	        			//Формируем тех.информацию
	                	techInfo = getTechInfo(thisActivity);
	            	    //Отправляем данные на сервер
	        			// Hide the login form and show the progress spinner
	        			findViewById(R.id.login_form).setVisibility(View.GONE);
	        			// Get short animation duration from the resources.
	        			int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        			//Получаем view для показа запроса
	        			final View requestStatusView = findViewById(R.id.request_status);
	        			//Показываем view
	        			requestStatusView.setVisibility(View.VISIBLE);
	        			//Запускаем анимацию загрузки
	        			requestStatusView.animate().setDuration(shortAnimTime).alpha(1).setListener(new AnimatorListenerAdapter() {
	        			// The status view stays shown after its fade-in until onPostExecute hides
	        			// it with the request's result.
	        			@Override
	        				public void onAnimationEnd(Animator animation) {
    		        			//Оставляем view запроса
		        				requestStatusView.setVisibility(View.VISIBLE);
    		        		}
	        			});
	
	        			// The thread pool executor keeps this request from waiting behind other
	        			// AsyncTasks on the default serial executor.
	        			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                	}
                }
            }
        );
        //Обработчик кнопки "Отмена"
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				thisActivity.finish();
			}
		});
        
	}
	
    /**
     * Also writes to logcat. At 500 entries the oldest is removed before adding, so this method
     * keeps the log at 500 entries or fewer. Each entry gets a local timestamp prefix; a message
     * longer than 256 characters keeps only its first 255, e.g. 300 characters become 255.
     */
    public static void addLogMessage(String message){
    	Log.d("FORPOST", message);
    	if (logMessages.size() >= 500){
    		logMessages.remove(0);
    	}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    	logMessages.add(sdf.format(new Date()) + " - " + (message.length() > 256 ? message.substring(0, 256-1) : message));
    }
    public static void addLogMessageToFile(String message){
	}
    /**
     * Builds newline-separated key=value lines: app version, serial, screen size, OS and build
     * properties. A blank line and the log, newest first, follow. If the package lookup fails,
     * only the two version lines are left out.
     */
    public static String getTechInfo(Activity activity){
    	String techInfo = "";

    	//Информация о приложении и платформе
		try {
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			techInfo += "APP_VERSION_NAME=" + pInfo.versionName + "\n";
			techInfo += "APP_VERSION_CODE=" + pInfo.versionCode + "\n";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		techInfo += "\n";
		
		//Информация об устройстве
		techInfo += "SERIAL=" + Build.SERIAL + "\n";
		
		//Информация об экране
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Uses the size the default display reports for the current window manager.
		techInfo += "SCREEN=" + Integer.toString(displaymetrics.widthPixels) + "x" + Integer.toString(displaymetrics.heightPixels) + "\n";
		
		//Информация об операционной системе
		techInfo += "OS_NAME=" + System.getProperty("os.name") + "\n";
		techInfo += "OS_VERSION=" + System.getProperty("os.version") + "\n";
		techInfo += "RELEASE=" + Build.VERSION.RELEASE + "\n";
		techInfo += "API_LEVEL=" + Integer.toString(Build.VERSION.SDK_INT) + "\n";
		
		//Информация об аппаратной платформе
		techInfo += "BRAND=" + Build.BRAND + "\n";
		techInfo += "MANUFACTURER=" + Build.MANUFACTURER + "\n";
		techInfo += "DEVICE=" + Build.DEVICE + "\n";
		techInfo += "MODEL=" + Build.MODEL + "\n";
		techInfo += "PRODUCT=" + Build.PRODUCT + "\n";
		techInfo += "CPU_ABI=" + Build.CPU_ABI + "\n";
		techInfo += "CPU_ABI2=" + Build.CPU_ABI2 + "\n";
		techInfo += "HARDWARE=" + Build.HARDWARE+ "\n";
		techInfo += "ID=" + Build.ID + "\n";
		techInfo += "HOST=" + Build.HOST + "\n";
		techInfo += "\n";
		
		//Журнал событий
    	for (int i = logMessages.size()-1; i >= 0; i--){
    		techInfo += logMessages.get(i) + "\n";
    	}
		
    	return techInfo;
    }

	/**
	 * Inner class that takes no execute parameters and uses the activity's cameraID and techInfo
	 * fields and its views directly.
	 */
	private class RequestTask extends AsyncTask<String, Void, String> {

        RequestTask()
        {

        }

        /**
         * The message is read again here; the form is hidden while the task runs, so it matches
         * the text checked on submit.
         */
        @Override
        protected String doInBackground(String... params) {
        	
        	//Пытаемся сохранить данные на сервере
        	boolean res = APIClient.postUploadForpostFeedback(cameraID, 
        		((EditText)findViewById(R.id.message)).getText().toString(), 
                techInfo);
            	
            // These two strings are what onPostExecute tells apart.
            return res ? "ok" : "error";
        }

        @Override
        protected void onPostExecute(final String res) {
			//Скрываем клавиатуру
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Uses the message field's window token to close any open keyboard before the dialog
			// shows.
			imm.hideSoftInputFromWindow((findViewById(R.id.message)).getWindowToken(), 0);
    		//Выводим диалог с результатом запроса
        	AlertDialog dlg = new AlertDialog.Builder(thisActivity).create();
        	if (res == "ok"){
        		dlg.setTitle("Данные отправлены");
        		dlg.setMessage("Ваше сообщение успешно отправлено, и будет обработано в ближайшее время.");
            	dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
                		new DialogInterface.OnClickListener() {
                			// Success closes the activity only once OK is pressed; on failure the
                			// activity stays open with the form shown again so the user can retry.
                			public void onClick(DialogInterface dialog, int id) {
            	            	//Закрываем активность
            					thisActivity.finish();             	            	
                			}
                		});
        	} else {
        		dlg.setTitle("Ошибка");
            	dlg.setMessage("Не удалось отправить данные, пожалуйста, повторите попытку позже.");
            	dlg.setButton(AlertDialog.BUTTON_POSITIVE, "OK", 
                		new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                			}
                		});
        	}
        	dlg.show();
        	//Показываем форму
        	findViewById(R.id.login_form).setVisibility(View.VISIBLE);
        	//Убираем view идикации запроса данных
        	// (a fade-in still running after a quick answer no longer shows it again at its end)
        	findViewById(R.id.request_status).animate().setListener(null);
        	findViewById(R.id.request_status).setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
	
}
