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

/**
 * Dialog for picking a weight range in kg, or "Any". The result is written into the host's
 * textWeightRange view. Uses the height picker's layout (same controls).
 */
public class MatWeightRangeFragment extends DialogFragment {

    // Same range as the weight picker of the profile editor.
    private static final int MIN_WEIGHT = 35;
    private static final int MAX_WEIGHT = 150;

    CheckBox cbAny;
    ViewGroup rangeControlsLayout;
    Spinner spinnerFrom;
    Spinner spinnerTo;

    public MatWeightRangeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_height_range, container, false);

        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);

        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        cbAny.setChecked(true);
        // Set explicitly because no change event fires when the box was already checked.
        rangeControlsLayout.setVisibility(View.GONE);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);

        spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
        spinnerTo = (Spinner) v.findViewById(R.id.spinnerTo);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getWeightList(MIN_WEIGHT, MAX_WEIGHT));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrom.setAdapter(adapter);
        spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The "to" list starts at the selected "from" weight
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getWeightList(MIN_WEIGHT + position, MAX_WEIGHT));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerTo.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // To hide title
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    final void finishMe() {
        getActivity().onBackPressed();
    }

    /**
     * Both ends are inclusive, e.g. (35, 37) gives 35, 36 and 37.
     */
    List<String> getWeightList(int begin, int end) {
        List<String> l = new ArrayList<>();
        for (int i = begin; i <= end; i++) {
            l.add(String.valueOf(i));
        }
        return l;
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
            TextView tv = (TextView) getActivity().findViewById(R.id.textWeightRange);
            String title = getResources().getString(R.string.label_weight);
            String range = title;
            if (cbAny.isChecked()) {
                range = range + "Any";
            }
            else {
                range = range + String.format(Locale.getDefault(), "%s Kg - %s Kg", spinnerFrom.getSelectedItem().toString(), spinnerTo.getSelectedItem().toString());
            }

            // Show the title part in bold
            SpannableStringBuilder str = new SpannableStringBuilder(range);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };
}
