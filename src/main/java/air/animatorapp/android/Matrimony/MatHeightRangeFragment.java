/*
 * Offers an Any checkbox and a pair of from/to spinners over one ordered list of values, in a
 * title-less dialog. Choosing a from value rebuilds the to spinner so that it starts at that
 * value, so to cannot fall before from. On OK the host activity's range view is set to a bold
 * label followed by Any or the formatted range, and the dialog then closes through a back press.
 * The values, target view, label and range text all come from protected hooks that a subclass can
 * override.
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

public class MatHeightRangeFragment extends DialogFragment {

    CheckBox cbAny;
    ViewGroup rangeControlsLayout;
    Spinner spinnerFrom;
    Spinner spinnerTo;
    /**
     * Filled from getRangeValues before any spinner adapter is built, because getHeightList reads
     * it.
     */
    String[] heights;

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
        // Hidden directly as well, because setChecked does not call the listener when the box is
        // already checked.
        rangeControlsLayout.setVisibility(View.GONE);
        
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        
        heights = getRangeValues();
        
        spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
        spinnerTo = (Spinner) v.findViewById(R.id.spinnerTo);
        // The from list is the whole array, so a from position is also an index into heights.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getHeightList(0, heights.length - 1));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrom.setAdapter(adapter);
        spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The "to" list starts at the selected "from" height
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getHeightList(position, heights.length - position - 1));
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
     * Returns heights[begin] through heights[begin + count] inclusive, which is count + 1 entries;
     * an empty array gives count -1 and an empty list.
     */
    List<String> getHeightList(int begin, int count) {
        List<String> l = new ArrayList<>();
        int end = begin + count;
        for (int i = begin; i <= end; i++) {
            l.add(heights[i]);
        }
        return l;
    }
    
    /**
     * The values both spinners offer, in order. MatWeightRangeFragment offers weights instead.
     */
    protected String[] getRangeValues() {
        return getResources().getStringArray(R.array.height_array);
    }

    /**
     * The host's view that shows the chosen range.
     */
    protected int getRangeViewId() {
        return R.id.textHeightRange;
    }

    /**
     * The title shown in bold before the range.
     */
    protected int getRangeLabelId() {
        return R.string.label_height;
    }

    /**
     * The text that follows the title for a chosen range.
     */
    protected String formatRange(String from, String to) {
        // The leading space separates the range from the label: from "A" and to "B" give " A - B".
        return String.format(Locale.getDefault(), " %s - %s", from, to);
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
            TextView tv = (TextView) getActivity().findViewById(getRangeViewId());
            String title = getResources().getString(getRangeLabelId());
            String range = title;
            if (cbAny.isChecked()) {
                // Unlike the result of formatRange, "Any" has no space before it.
                range = range + "Any";
            }
            else {
                range = range + formatRange(spinnerFrom.getSelectedItem().toString(), spinnerTo.getSelectedItem().toString());
            }

            // Show the title part in bold
            SpannableStringBuilder str = new SpannableStringBuilder(range);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };
}
