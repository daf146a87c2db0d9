/*
 * Shows a date picker that opens on a date passed in through createInstance and allows no date
 * later than today. createInstance stores the year, month and day in the fragment's arguments,
 * onCreate reads them back, and onCreateDialog opens the picker on them. The chosen date goes to
 * the host activity through DatePickerFragmentListener, which the host must implement or attach
 * throws.
 */
package air.animatorapp.android.Dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static final String KEY_DAY = "key_day";
    public static final String KEY_MONTH = "key_month";
    public static final String KEY_YEAR = "key_year";

    int day, month, year;
    DatePickerFragmentListener mListener;

    /**
     * Values are passed straight to DatePickerDialog, which counts months from 0 (0 is January).
     */
    public static DatePickerFragment createInstance(int year, int monthOfYear, int dayOfMonth) {
        DatePickerFragment fragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle set by createInstance; reading it back here lets the date survive
        // fragment recreation.
        Bundle args = getArguments();
        year = args.getInt(KEY_YEAR);
        month = args.getInt(KEY_MONTH);
        day = args.getInt(KEY_DAY);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog d = new DatePickerDialog(getActivity(), this, year, month, day);
        // Setting the maximum to the current time blocks picking any future day.
        d.getDatePicker().setMaxDate(new Date().getTime());
        return d;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The fragment passes itself so that a host showing several pickers can tell which one
        // fired.
        if(mListener != null) mListener.onDatePicked(this, view, year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {mListener = (DatePickerFragmentListener) activity;}
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DatePickerFragmentListener!");
        }
    }

    public interface DatePickerFragmentListener {
        void onDatePicked(DialogFragment thisFragment, DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }
}
