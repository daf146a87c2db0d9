/*
 * Shows a titleless dialog where the user either ticks Any or ticks some of four body types. On OK
 * it rebuilds the host's body type label and reports each choice to the host through
 * MatSearchDataListener. onAttach must have stored the listener before OK runs, and onCreateView
 * wires the Any box to hide or show the individual boxes. Both buttons close the dialog by handing
 * a back press to the host activity.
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

public class MatBodyTypeRangeFragment extends DialogFragment {
    private static final String TAG = MatBodyTypeRangeFragment.class.getSimpleName();


    /**
     * Assigned in onCreateView; the OK handler only reads their checked states.
     */
    CheckBox cbAny,cbSlim,cbAverage,cbAthletic,cbHeavy;
    ViewGroup rangeControlsLayout;
    MatSearchDataListener mListener;

    public MatBodyTypeRangeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a MatSearchDataListener fails here, at attach time, rather than
            // later when OK calls the listener.
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_bodytype_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        rangeControlsLayout = (ViewGroup) v.findViewById(R.id.layout_range_controls);
        cbAny.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Hiding does not untick the four boxes; OK simply ignores them while Any is
                // checked.
                rangeControlsLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });
        // setChecked fires the listener only if the state actually changes, so the next line hides
        // the controls explicitly whatever the layout's default is.
        cbAny.setChecked(true);
        rangeControlsLayout.setVisibility(View.GONE);
        // The host's body types change only on OK, so Cancel keeps the earlier choice it shows.

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);

        cbSlim = (CheckBox) v.findViewById(R.id.cbBodytypeSlim);
        cbAverage = (CheckBox  )v.findViewById(R.id.cbBodytypeAverage);
        cbAthletic = (CheckBox) v.findViewById(R.id.cbBodytypeAthletic);
        cbHeavy = (CheckBox) v.findViewById(R.id.cbBodytypeHeavy);

        return v;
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
            // The label lives in the host's layout, so the host must contain a view with this id.
            TextView tv = (TextView) getActivity().findViewById(R.id.textBodyType);

            String title = getResources().getString(R.string.label_body_type);
            String range = title;
            // Called once per OK press, before any onBodytypeSelected call made during that press.
            mListener.initBodyType();
            if (cbAny.isChecked()) {
                range += ("Any");
                mListener.onBodytypeSelected("Any");
            } else {
                // This array order fixes the order of names in the label and of the listener
                // calls.
                CheckBox bodytypes [] = {cbSlim,cbAverage,cbAthletic,cbHeavy};
                boolean addComma = false;
                boolean tickFound = false;
                // With Slim and Heavy ticked, range becomes the title plus "Slim,Heavy" (each
                // box's own text) and onBodytypeSelected runs twice, once per box.
                for(int i=0;i<bodytypes.length;i++) {
                    CheckBox cb = bodytypes[i];
                    if(cb.isChecked()) {
                        tickFound = true;
                        if(addComma) range += ",";
                        range += cb.getText();
                        mListener.onBodytypeSelected(cb.getText().toString());
                        addComma = true;
                    }
                }
                // Unticking Any without ticking any box is treated the same as choosing Any.
                if(!tickFound){
                    range += ("Any");
                    mListener.onBodytypeSelected("Any");
                }
            }

            SpannableStringBuilder str = new SpannableStringBuilder(range);
            // Only the title prefix is bold, because the span ends at title.length() and range
            // always starts with title.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Closes through the host's back-press handling instead of dismiss(), so any back behaviour in
     * the host also runs.
     */
    final void finishMe() {
        getActivity().onBackPressed();
    }
}
