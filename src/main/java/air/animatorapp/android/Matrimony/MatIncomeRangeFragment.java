/*
 * Runs a title-less dialog where the user picks a currency and a starting annual income, then
 * writes the result into a text view owned by the host activity. onAttach requires the host to be
 * a MatSearchDataListener, and onCreateView binds the buttons and spinners. onActivityCreated then
 * wires the currency listener and fills the income spinner, so it depends on the fields
 * onCreateView has already set. Choosing a currency reports its code to the listener at once,
 * while OK only formats the label and closes.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class MatIncomeRangeFragment extends DialogFragment {
    private static final String TAG = "MatIncomeRangeFragment";
    MatSearchDataListener mListener;
    Spinner spinnerCurrency;
    Spinner spinnerFrom;
    TextView labelIncomeDesc;

    /**
     * Both buttons close the dialog through finishMe, so Cancel leaves the host's income label
     * unchanged.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view is looked up in the activity's layout, not the dialog's, so the host must
            // contain textIncomeRange.
            TextView tv = (TextView) getActivity().findViewById(R.id.textIncomeRange);
            String title = getResources().getString(R.string.label_annual_income);
            String range = title;
            String from = spinnerFrom.getSelectedItem().toString();
            range += from;
            SpannableStringBuilder text = new SpannableStringBuilder(range);
            // Only the title is bold because the span ends at title.length(). For example, a title
            // "Income:" plus the entry "5-10" gives "Income:5-10" with the first 7 characters
            // bold.
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(text);
            finishMe();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface is logged and rethrown with its name, so the problem
            // shows at attach time rather than at the first callback.
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String message = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, message);
            throw new ClassCastException(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_income_range, container, false);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        spinnerCurrency = (Spinner) v.findViewById(R.id.spinnerCurrency);
        labelIncomeDesc = (TextView) v.findViewById(R.id.label_income_desc);
        spinnerFrom = (Spinner) v.findViewById(R.id.spinnerFrom);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        spinnerCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is treated as rupees. Any other entry has its last three characters
                // taken as the currency code, so an entry ending in "USD" reports "USD". An entry
                // shorter than three characters makes substring throw.
                if (position == 0) {
                    labelIncomeDesc.setText("(in Lakhs per annum)");
                    mListener.onCurrencySelected("INR");
                } else {
                    labelIncomeDesc.setText("(in Thousands per annum)");
                    String currency = spinnerCurrency.getSelectedItem().toString();
                    currency = currency.substring(currency.length() - 3);
                    mListener.onCurrencySelected(currency);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Income choices come from the annual_income_array resource. The list is the same whatever
        // currency is chosen; only the units label above it changes.
        ArrayAdapter<String> fromAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getFromList());
        fromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFrom.setAdapter(fromAdapter);
        spinnerFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set, which is why it
        // is done here on the freshly created dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Closes by handing off to the host's back handling instead of dismiss(). A host that pops its
     * fragment back stack on back removes this fragment that way.
     */
    final void finishMe() {
        getActivity().onBackPressed();
    }

    String[] getFromList() {
        return getResources().getStringArray(R.array.annual_income_array);
    }
}
