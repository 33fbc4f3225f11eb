// Stand-in for SlideDateTimePicker (not served here), not the real library: the platform DatePickerDialog, then its
// TimePickerDialog; onDateTimeSet(Date) when both are accepted, onDateTimeCancel() when either is cancelled.
package com.github.jjobes.slidedatetimepicker;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

	private final Builder b;

	private SlideDateTimePicker(Builder b) {
		this.b = b;
	}

	/**
	 * A null listener is passed over quietly in this stub, at cancel and at set alike, whereas the
	 * library's show() throws a NullPointerException when no listener has been set.
	 */
	public void show() {
		final Context context = contexto(b.fragmentManager);
		final Calendar cal = Calendar.getInstance();
		if (b.initialDate != null) cal.setTime(b.initialDate);
		final DialogInterface.OnCancelListener cancelar = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (b.listener != null) b.listener.onDateTimeCancel();
			}
		};
		DatePickerDialog fecha = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				cal.set(year, month, day);
				TimePickerDialog hora = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);
						if (b.listener != null) b.listener.onDateTimeSet(cal.getTime());
					}
				}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), b.is24HourTime);
				hora.setOnCancelListener(cancelar);
				hora.show();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		if (b.minDate != null) fecha.getDatePicker().setMinDate(b.minDate.getTime());
		fecha.setOnCancelListener(cancelar);
		fecha.show();
	}

	/** The activity hosting the manager: from a fragment already in it, else from a headless fragment added for a moment. */
	private static Context contexto(FragmentManager fm) {
		for (Fragment f : fm.getFragments()) {
			if (f != null && f.getActivity() != null) return f.getActivity();
		}
		Fragment sonda = new Fragment();
		fm.beginTransaction().add(sonda, "slidedatetimepicker").commitNowAllowingStateLoss();
		Context context = sonda.getActivity();
		fm.beginTransaction().remove(sonda).commitNowAllowingStateLoss();
		return context;
	}

	public static class Builder {

		private final FragmentManager fragmentManager;
		private SlideDateTimeListener listener;
		private Date initialDate;
		private Date minDate;
		private boolean is24HourTime;

		public Builder(FragmentManager fm) {
			fragmentManager = fm;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		public Builder setMinDate(Date minDate) {
			this.minDate = minDate;
			return this;
		}

		public Builder setIs24HourTime(boolean is24HourTime) {
			this.is24HourTime = is24HourTime;
			return this;
		}

		public SlideDateTimePicker build() {
			return new SlideDateTimePicker(this);
		}
	}
}
