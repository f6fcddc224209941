package ru.velsania.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * First step of choosing a server date and time. The chosen date is passed on to
 * TimePickerFragment. onCreateDialog reads callbackActivity; a fragment that the system made
 * again from saved state takes its MainActivity.
 */
public class DatePickerFragment extends DialogFragment
  implements DatePickerDialog.OnDateSetListener {
  public MainActivity callbackActivity = null;
  protected boolean mIgnoreTimeSet = false;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Calendar c = Calendar.getInstance();
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);

    if (callbackActivity == null)
      callbackActivity = (MainActivity) getActivity();
    // Default to the server's current date in the server's time zone
    String[] timeZones = TimeZone.getAvailableIDs(callbackActivity.serverTimeZoneOffset * 1000);

    // serverTimeZoneOffset is in seconds, while getAvailableIDs takes milliseconds. The first zone
    // with that raw offset is used. If no zone matches, the formatter keeps the device zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy");

    if (timeZones != null && timeZones.length > 0) {
      TimeZone tz = TimeZone.getTimeZone(timeZones[0]);
      formatter.setTimeZone(tz);
    }

    String s = formatter.format(callbackActivity.serverDateTime);

    year = Integer.parseInt(s);

    formatter = new SimpleDateFormat("MM");

    if (timeZones != null && timeZones.length > 0) {
      TimeZone tz = TimeZone.getTimeZone(timeZones[0]);
      formatter.setTimeZone(tz);
    }

    s = formatter.format(callbackActivity.serverDateTime);

    // "MM" yields 1 to 12, but DatePickerDialog months are 0-based, hence month - 1 below.
    month = Integer.parseInt(s);

    formatter = new SimpleDateFormat("dd");

    if (timeZones != null && timeZones.length > 0) {
      TimeZone tz = TimeZone.getTimeZone(timeZones[0]);
      formatter.setTimeZone(tz);
    }

    s = formatter.format(callbackActivity.serverDateTime);

    day = Integer.parseInt(s);

    // Create a new instance of DatePickerDialog and return it
    DatePickerDialog dlg = new DatePickerDialog(getActivity(), this, year, month - 1, day);

    dlg.setTitle("Выбрать дату");

    dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Отмена", new DatePickerDialog.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The flag is set before cancel so that onDateSet skips opening the time picker.
        mIgnoreTimeSet = true;
        dialog.cancel();
      }
    });

    return dlg;
  }

  public void onDateSet(DatePicker view, int year, int month, int day) {
    // Continue with picking the time for the chosen date
    if (!mIgnoreTimeSet) {
      TimePickerFragment newFragment = new TimePickerFragment();

      newFragment.year = year;
      // Converts back to a 1-based month for TimePickerFragment.
      newFragment.month = month + 1;
      newFragment.day = day;
      newFragment.callbackActivity = callbackActivity;

      newFragment.show(getFragmentManager(), "timePicker");
      // Any further onDateSet call for this dialog opens no second time picker.
      mIgnoreTimeSet = true;
    }
  }
}
