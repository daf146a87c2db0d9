/*
 * Wraps a TimePickerDialog in a DialogFragment. createInstance stores the hour and minute in the
 * arguments, onCreate copies them into fields, and onCreateDialog seeds the dialog with them in
 * the device's 12- or 24-hour style. The chosen time goes to the host activity, which onAttach
 * casts to TimePickerFragmentListener. The host must therefore implement that interface before the
 * fragment is attached.
 */
package air.animatorapp.android.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * Time picker seeded from its arguments. The host activity must implement
 * TimePickerFragmentListener to receive the chosen time.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static final String KEY_HOUR = "key_hour";
    public static final String KEY_MINUTE = "key_minute";

    /**
     * These are read back from the arguments in onCreate, so a fragment recreated by the system
     * opens on the same starting time.
     */
    int hour, minute;
    TimePickerFragmentListener mListener;

    /**
     * hourOfDay runs from 0 to 23.
     */
    public static TimePickerFragment createInstance(int hourOfDay, int minute) {
        TimePickerFragment fragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_HOUR, hourOfDay);
        args.putInt(KEY_MINUTE, minute);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        hour = args.getInt(KEY_HOUR);
        minute = args.getInt(KEY_MINUTE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // is24HourFormat follows the user's clock setting only for display; hour is still passed
        // as 0 to 23 either way.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Passes this fragment along so a host with several pickers can tell which one answered.
        if(mListener != null) mListener.onTimePicked(this, view, hourOfDay, minute);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is rethrown with a message naming the activity, so a host without the interface
        // fails as soon as the fragment attaches.
        try {mListener = (TimePickerFragmentListener) activity;}
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TimePickerFragmentListener!");
        }
    }

    public interface TimePickerFragmentListener {
        void onTimePicked(DialogFragment thisFragment, TimePicker view, int hourOfDay, int minute);
    }
}
