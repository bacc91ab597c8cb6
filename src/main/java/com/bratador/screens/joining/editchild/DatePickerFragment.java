/*
 * Shows the platform date picker on a chosen day, or today, and reports the picked day to a
 * callback as a Date at local midnight. The start date travels in the fragment's arguments, which
 * onCreateDialog reads back. The callback is held only in a field set by newInstance.
 */
package com.bratador.screens.joining.editchild;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Asks for a date and hands the choice to its callback. Without a given date it starts on today.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerCallback {
        public void onDateSelected(Date date);
    }

    private DatePickerCallback mCallback;

    public static DatePickerFragment newInstance(DatePickerCallback callback) {
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH already counts from 0, so the value passes straight through to the
        // overload below and on to DatePickerDialog, which also counts from 0.
        return newInstance(callback, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The month counts from 0, as Calendar's does.
     */
    public static DatePickerFragment newInstance(DatePickerCallback callback, int year, int month, int day) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.mCallback = callback;
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        // The arguments are what onCreateDialog reads, so the three keys here must match the ones
        // read there.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The fragment is the dialog's listener, so confirming a day calls onDateSet below with
        // the month still counting from 0.
        return new DatePickerDialog(getActivity(), this, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // clear() zeroes every field, hour to millisecond included, so the Date holds midnight of
        // the picked day in the default time zone rather than the current time of day.
        date.clear();
        date.set(year, month, day);
        mCallback.onDateSelected(date.getTime());
    }
}
