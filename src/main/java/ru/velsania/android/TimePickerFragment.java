/*
 * Shows a 24-hour time picker that starts at the server's current time. A chosen time is combined
 * with the stored date, and MainActivity is asked to play its camera archive from that moment. The
 * starting time and the parsed result both use a zone found from MainActivity's
 * serverTimeZoneOffset, so the picker works in server time, not device time. The date fields
 * survive recreation through onSaveInstanceState and onCreateDialog.
 */
package ru.velsania.android;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * year, month and day must be set before a time is chosen. They are inserted as given, so month
 * must be 1-based. They are kept in the saved state; a fragment that the system made again from
 * it takes its MainActivity as callbackActivity.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	int year = 0;
	int month = 0;
	int day = 0;
    public MainActivity callbackActivity = null;
	
    protected boolean mIgnoreTimeSet = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        // Restored values replace any date set before the fragment was recreated.
        if (savedInstanceState != null) {
        	year = savedInstanceState.getInt("year");
        	month = savedInstanceState.getInt("month");
        	day = savedInstanceState.getInt("day");
        }
        if (callbackActivity == null)
        	callbackActivity = (MainActivity) getActivity();
        //Показываем время сервера
        String tzIDs[] = TimeZone.getAvailableIDs(callbackActivity.serverTimeZoneOffset * 1000);
        //Часы и минуты по времени сервера
        {
        	// getAvailableIDs takes milliseconds, so serverTimeZoneOffset is treated as seconds.
        	// The first zone with that raw offset is used; if none is found, the formatter stays
        	// in the device zone. Pattern H gives an unpadded 0-23 hour, e.g. 14, which parses
        	// straight to int.
        	SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("H");
        	if (tzIDs != null && tzIDs.length > 0)
        		serverDateTimeFormat.setTimeZone(TimeZone.getTimeZone(tzIDs[0]));
        	hour = Integer.parseInt(serverDateTimeFormat.format(callbackActivity.serverDateTime));
        }
        {
        	SimpleDateFormat serverDateTimeFormat = new SimpleDateFormat("m");
        	if (tzIDs != null && tzIDs.length > 0)
        		serverDateTimeFormat.setTimeZone(TimeZone.getTimeZone(tzIDs[0]));
        	minute = Integer.parseInt(serverDateTimeFormat.format(callbackActivity.serverDateTime));
        }

        // Create a new instance of TimePickerDialog and return it
        TimePickerDialog dlg = new TimePickerDialog(getActivity(), this, hour, minute,
                true);
        dlg.setTitle("Выбрать время");
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", 
        	new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// Set before cancelling so that an onTimeSet call after the cancel does
        			// nothing.
        			mIgnoreTimeSet = true;
        			dialog.cancel();
        		}
        	});
        return dlg;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
    }

    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		if(mIgnoreTimeSet) return;

		if (callbackActivity != null){
			//Формируем время
			String date_text = String.format("%d-%d-%d %d:%d:00" , year, month, day, hourOfDay, minute);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Uses the same zone lookup so the text is read as server time.
			String tzIDs[] = TimeZone.getAvailableIDs(callbackActivity.serverTimeZoneOffset * 1000);
			if (tzIDs != null && tzIDs.length > 0)
				sdf.setTimeZone(TimeZone.getTimeZone(tzIDs[0]));
			Log.d("TimePicker", date_text);
			try {
				//Запускаем архив
				callbackActivity.playCameraArchive(sdf.parse(date_text));
			} catch (ParseException e) {
				// A parse failure is only printed, and no playback starts.
				e.printStackTrace();
			}
		}
		
        // After one handled choice, any later onTimeSet call on this fragment is ignored.
        mIgnoreTimeSet = true;
    }
    
}
