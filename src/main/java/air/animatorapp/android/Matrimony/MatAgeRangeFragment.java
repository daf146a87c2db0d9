/*
 * Lets the user choose a partner age range, or Any, and writes the choice as a label into the host
 * activity's age row. A checkbox hides or shows the range spinners. The from spinner lists ages 18
 * to 70, and each pick there rebuilds the to spinner from that age upward, so the upper bound
 * cannot start below the lower one. OK builds the label and Cancel discards it, and both close the
 * fragment through the activity's back handling.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MatAgeRangeFragment extends DialogFragment {

    ViewGroup ageRangeControlsLayout;
    CheckBox cbAny;

    Spinner spinnerFrom;
    Spinner spinnerTo;

    public MatAgeRangeFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mat_age_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        ageRangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_age_range_controls);
        cbAny.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ageRangeControlsLayout.setVisibility( isChecked ? View.GONE : View.VISIBLE );
            }
        });
        cbAny.setChecked(true);

        // setChecked(true) fires the listener only if the state actually changes, so hiding the
        // controls here also covers a layout where the box already starts checked.
        ageRangeControlsLayout.setVisibility( View.GONE );

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);


        ArrayAdapter<String> adapters;

        spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
        spinnerTo = (Spinner) v.findViewById(R.id.spinnerTo);

        // Both ends are inclusive, so the from list holds 53 entries, "18" to "70".
        adapters = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getAgeList(18, 70));
        adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrom.setAdapter(adapters);
        spinnerFrom.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps to age 18 + position. Position 7 is age 25, which gives a to list
                // of "25" to "70" with 46 entries. spinnerTo gets its items only through this
                // callback.
                ArrayAdapter<String> adapters = new ArrayAdapter<String>(
                        MatAgeRangeFragment.this.getActivity(),
                        android.R.layout.simple_spinner_item,
                        MatAgeRangeFragment.this.getAgeList(18 + position, 70));
                adapters.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerTo.setAdapter(adapters);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return v;
    }


    /**
     * The title bar is removed only on the dialog built here, so this matters only when the
     * fragment is shown as a dialog rather than added to a container.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog( savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Closing goes through the activity's onBackPressed, and in MatBasicPrefsActivity that pops
     * this fragment off the back stack.
     */
    final void finishMe() {
        getActivity().onBackPressed();
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The age row lives in the host activity's view tree, not in this fragment's layout.
            // The text is the label plus Any, or, for from 25 and to 40, the label plus "25 yrs -
            // 40 yrs". MatBasicPrefsFragment.getAge later keeps everything after the first colon.
            TextView tv = (TextView) getActivity().findViewById(R.id.textAgeRange);
            String title = getResources().getString(R.string.label_age);
            String range = title;
            if ( cbAny.isChecked() ) {
                range += "Any";
            } else {
                range += String.format( Locale.getDefault(), "%s yrs - %s yrs",
                        spinnerFrom.getSelectedItem().toString(),
                        spinnerTo.getSelectedItem().toString() );
            }
            SpannableStringBuilder text = new SpannableStringBuilder(range);
            // Only the label, from 0 to its length, is bold, and the chosen range stays plain.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(text);
            finishMe();
        }
    };

    /**
     * Builds decimal strings for every age from begin to end inclusive; begin greater than end
     * yields an empty list.
     */
    List<String> getAgeList(int begin, int end) {
        List<String> list = new ArrayList<>();
        for ( int i = begin; i <= end; ++i ) list.add( String.valueOf(i) );
        return list;
    }
}
