/*
 * Dialog-style picker that lists "Any" followed by the religion names from the host's
 * JReligionData. Choosing an entry writes the label plus that choice into the activity's
 * textReligion view and closes the picker. Cancel closes it without changing anything. Closing
 * goes through the activity's onBackPressed. The host must implement MatSearchDataListener and
 * return religion data, because onActivityCreated builds the list from rd.religions.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JCommonData;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MatReligionRangeFragment extends DialogFragment {
    MatSearchDataListener mListener;
    JReligionData rd;

    ArrayAdapter<String> mAdapter;
    ListView mListView;
    private static final String TAG = "MatReligionRangeFragment";
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        }
        catch(ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_religion_range, container, false);
        mListView = (ListView) v.findViewById(R.id.listView1);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(cancelListener);
        
        return v;
    }

    /**
     * Cancel closes the picker without touching textReligion.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read after the host is attached; the adapter is built from this data right away.
        rd = mListener.getReligionData();
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, getReligionList());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the text shown at that row, so position 0 passes "Any".
                religionSelected(mAdapter.getItem(position));
            }
        });
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the dialog's title bar when shown as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private List<String> getReligionList() {
        List<String> rels = new ArrayList<String>();
        // "Any" always sits at index 0, ahead of the religions in the order rd.religions gives
        // them.
        rels.add("Any");
        for(JCommonData rel: rd.religions) {
            rels.add(rel.name);
        }
        return rels;
    }

    final void religionSelected(String religion) {
        TextView tv = (TextView) getActivity().findViewById(R.id.textReligion);
        String title = getResources().getString(R.string.label_religion);
        String range = title;
        range += religion;
        SpannableStringBuilder str = new SpannableStringBuilder(range);
        // If the label were "Religion: " and the choice "Any", the view would show "Religion: Any"
        // with only the first 10 characters bold.
        str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);
        
        finishMe();
    }

    final void finishMe() {
        // Relies on the host's back handling to pop this picker off the back stack.
        getActivity().onBackPressed();
    }
}
