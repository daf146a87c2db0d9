/*
 * Builds a dialog for choosing which complexions a search should match. Either the single Any box
 * is kept, or the user ticks any of the named boxes. On OK the host activity's
 * MatSearchDataListener is reset with initComplexion() and then gets one onComplexionSelected()
 * call per chosen value. The host's complexion TextView is also rewritten as a bold label followed
 * by the chosen values. Both buttons close the dialog through the host's Back handling.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class MatComplexionRangeFragment extends DialogFragment {
    private static final String TAG = "MatComplexionRangeFR";

    CheckBox cbAny;
    ViewGroup rangeControlsLayout;

    CheckBox cbVeryFair;
    CheckBox cbFair;
    CheckBox cbWheatish;
    CheckBox cbWheatishBrown;
    CheckBox cbDark;

    MatSearchDataListener mListener;

    /**
     * Binds the host as the listener that OK reports to; a host that does not implement
     * MatSearchDataListener fails here, at attach time, with a clearer message instead of at the
     * first OK.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            final String errmsg = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, errmsg);
            throw new ClassCastException(errmsg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_mat_complexion_range, container, false);

        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);

        // Ticking Any hides the whole group of complexion boxes and unticking shows it again; the
        // hidden boxes keep their ticks, and OK ignores them while Any is ticked.
        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        // setChecked fires the listener only when the state actually changes, so the explicit GONE
        // below also hides the group when the layout already starts with Any ticked.
        cbAny.setChecked(true);
        rangeControlsLayout.setVisibility(View.GONE);
        // The host's complexions change only on OK, so Cancel keeps the earlier choice it shows.

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);

        // These five boxes are read only in okListener, in this order, which is also the order of
        // the values in the label and in the listener calls.
        cbVeryFair = (CheckBox) v.findViewById(R.id.cbComplexionVeryFair);
        cbFair = (CheckBox) v.findViewById(R.id.cbComplexionFair);
        cbWheatish = (CheckBox) v.findViewById(R.id.cbComplexionWheatish);
        cbWheatishBrown = (CheckBox) v.findViewById(R.id.cbComplexionWheatishBrown);
        cbDark = (CheckBox) v.findViewById(R.id.cbComplexionDark);

        return v;
    }

    /**
     * The title feature must be requested before content is set; the fragment's view is attached
     * later, so the dialog shows without a title bar.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    /**
     * initComplexion() runs before any onComplexionSelected() call, so the host's previous list is
     * replaced rather than appended to. If Fair and Dark are ticked, the listener gets "Fair" then
     * "Dark", and the label becomes the title plus "Fair,Dark". If Any is ticked, or nothing is
     * ticked, the result is the single value "Any".
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            final TextView tv = (TextView) activity.findViewById(R.id.textComplexion);
            final String title = getResources().getString(R.string.label_complexion);
            String range = title;

            mListener.initComplexion();

            if (cbAny.isChecked()) {
                range += "Any";
                mListener.onComplexionSelected("Any");
            }
            else {
                CheckBox cbArray[] = {
                        cbVeryFair,cbFair,cbWheatish,cbWheatishBrown,cbDark
                };
                boolean addComma = false;
                boolean tickFound = false;
                for (int i = 0; i < cbArray.length; i++) {
                    CheckBox cb = cbArray[i];
                    if (cb.isChecked()) {
                        // addComma becomes true only after the first ticked box, so commas go
                        // between values and never lead.
                        tickFound = true;
                        if (addComma) {
                            range += ",";
                        }
                        range += cb.getText();
                        mListener.onComplexionSelected(cb.getText().toString());
                        addComma = true;
                    }
                }
                if (! tickFound) {
                    range += "Any";
                    mListener.onComplexionSelected("Any");
                }
            }

            SpannableStringBuilder str = new SpannableStringBuilder(range);
            // The span covers only title.length() characters, so only the label is bold and the
            // chosen values stay in normal weight.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };

    /**
     * Closes the dialog by asking the host activity to handle Back, so the host's Back handling
     * decides what is removed.
     */
    final void finishMe() {
        getActivity().onBackPressed();
    }
}
