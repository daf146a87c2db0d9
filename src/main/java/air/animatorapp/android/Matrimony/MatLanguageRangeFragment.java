/*
 * Lets the user choose mother tongues for a partner search, either "Any" or several entries from a
 * checkable list, and writes the choice into the host activity's textLanguageRange label. The
 * language names come from the JLanguageData the host returns through MatSearchDataListener in
 * onActivityCreated, so the host must supply that data before the list is built. The "Any"
 * checkbox starts checked and hides the list; unchecking it reveals the list. On OK,
 * fetchSelections collects the checked names into the names field, and the formatting loop joins
 * them with commas.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JLanguageData;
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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MatLanguageRangeFragment extends DialogFragment {
    private static final String TAG = "MatLanguageRangeFragment";
    MatSearchDataListener mListener;
    JLanguageData ld;

    ListView mListView;
    CheckBox cbAny;

    ArrayAdapter<String> mAdapter;
    /**
     * Rebuilt in adapter order by each fetchSelections call that finds checked items.
     */
    List<String> names;

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) getActivity().findViewById(R.id.textLanguageRange);
            String title = getResources().getString(R.string.label_mother_tongue);
            String range = title;
            // A checked Any box and an empty selection both produce the text "Any".
            if (cbAny.isChecked()) {
                range += "Any";
            } else {
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // Names are joined without spaces, and addcomma skips the separator before the
                    // first name. Checking "Hindi" and "Tamil" gives the title followed by
                    // "Hindi,Tamil".
                    for (int i = 0; i < names.size(); i++){
                        if (addcomma) range += ",";
                        range += names.get(i);
                        addcomma = true;
                    }
                } else {
                    range += "Any";
                }
            }
            SpannableStringBuilder text = new SpannableStringBuilder(range);
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(text);
            finishMe();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String message = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, message);
            throw new ClassCastException(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_lang_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (ListView) v.findViewById(R.id.listView1);
        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Clearing the choices means that unchecking Any later shows an empty list
                    // instead of the earlier picks.
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The listener is already attached, so this runs it if the box started unchecked. The
        // explicit hide that follows covers a box already checked in the layout, where
        // setChecked(true) changes nothing and the listener does not fire.
        cbAny.setChecked(true);
        mListView.setVisibility(View.GONE);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);
        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Multiple-choice mode together with the simple_list_item_checked row lets the ListView
        // track and draw a check mark per row, which fetchSelections reads back.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ld = mListener.getLanguageData();
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, getLanguages());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Copies each language's name in order, so adapter positions match indices in ld.languages.
     */
    final List<String> getLanguages() {
        List<String> langs = new ArrayList<>();
        for (int i = 0; i < ld.languages.size(); i++) {
            langs.add(ld.languages.get(i).name);
        }
        return langs;
    }

    final int fetchSelections() {
        int selcount = mListView.getCheckedItemCount();
        if (selcount > 0) {
            // The checked-positions array can hold false entries for rows that were checked and
            // then unchecked, hence the valueAt test. keyAt gives the adapter position of each
            // row.
            SparseBooleanArray positions = mListView.getCheckedItemPositions();
            if (positions != null) {
                names = new ArrayList<>();
                for (int i = 0; i < positions.size(); i++) {
                    if (positions.valueAt(i)) {
                        names.add(mAdapter.getItem(positions.keyAt(i)));
                    }
                }
            }
        }
        // Returns the count reported by the ListView, whether or not names was rebuilt.
        return selcount;
    }

    final void finishMe() {
        getActivity().onBackPressed();
    }
}
