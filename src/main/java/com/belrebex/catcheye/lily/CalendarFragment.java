package com.belrebex.catcheye.lily;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CalendarFragment extends DialogFragment {
	DatePickerDialog.OnDateSetListener _listener;
	int _year;
	int _month;
	int _day;
	
	/**
	 * The month is taken 1-based and stored 0-based for DatePickerDialog (3 becomes 2). The
	 * listener gets the 0-based month back. The fragment is retained, so the date and the
	 * listener outlive a rebuilt activity.
	 */
	public void setListener(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		setRetainInstance(true);
		_listener = listener;
		_year = year;
		_month = month - 1;
		_day = day;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), _listener, _year, _month, _day);
    }
}
