/*
 * Provides a multi-select dialog of country names read from a raw JSON resource, with an Any box
 * that hides and clears the list. createInstance stores two ids in the arguments, which onCreate
 * reads back: the host TextView to rewrite and the string resource for its label. The list is
 * built in onActivityCreated, after onCreateView has inflated the ListView. On OK, fetchSelections
 * collects the ticked names and the handler writes them after a bold label into the host's
 * TextView before closing.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MatCountryRangeFragment extends DialogFragment {
    public static final String KEY_VIEWID = "key_viewid";
    public static final String KEY_LABELID = "key_labelid";
    private static final String TAG = "MatCountryRangeFragment";

    CheckBox cbAny;
    ListView mListView;
    ArrayAdapter<String> mAdapter;
    JCountriesData countries;
    List<String> names;

    private int viewId;
    private int labelId;
    MatSearchDataListener mListener;

    /**
     * Both ids travel in the arguments Bundle instead of a constructor, which lets the framework
     * recreate the fragment with its arguments after a configuration change.
     */
    public static MatCountryRangeFragment createInstance(final int id, final int labelId) {
        MatCountryRangeFragment fragment = new MatCountryRangeFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_VIEWID, id);
        args.putInt(KEY_LABELID, labelId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        viewId = args.getInt(KEY_VIEWID);
        labelId = args.getInt(KEY_LABELID);
    }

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
        final View v = inflater.inflate(R.layout.fragment_mat_country_range, container, false);

        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (ListView) v.findViewById(R.id.listView1);

        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // clearChoices drops every tick when Any is ticked, so unticking Any later shows
                // an empty list, not the earlier picks.
                if (isChecked) {
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                }
                else {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });

        cbAny.setChecked(true);
        mListView.setVisibility(View.GONE);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);

        return v;
    }

    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishMe();
        }
    };

    /**
     * If India and Nepal are ticked, fetchSelections returns 2, names holds both, and the label
     * becomes the title plus "India,Nepal". If Any is ticked, or no row is ticked, the text after
     * the label is "Any". Nothing is sent to the listener here; only the TextView changes.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            TextView tv = (TextView) activity.findViewById(viewId);
            String title = getResources().getString(labelId);
            String range = title;

            if (cbAny.isChecked()) {
                range += "Any";
            }
            else {
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // The loop runs over names, which fetchSelections filled just before, not over
                    // the adapter, so it visits only the ticked rows.
                    for (int i = 0; i < names.size(); i++) {
                        if (addcomma) {
                            range += ",";
                        }
                        range += names.get(i);
                        addcomma = true;
                    }
                }
                else {
                    range += "Any";
                }
            }


            SpannableStringBuilder str = new SpannableStringBuilder(range);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };

    /**
     * Runs after onCreateView, so mListView already exists. CHOICE_MODE_MULTIPLE is what makes the
     * checked-item calls in fetchSelections return ticks at all.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadCountries();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter gets a fresh copy of the names from getCountriesList, so list rows map by
        // position to the items that mAdapter.getItem() returns later.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, getCountriesList());
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The stream is closed in finally whether or not reading succeeds. countries is built only
     * when some text came back, so a failed read leaves countries unset.
     */
    final void loadCountries() {
        String json = "";
        InputStream is = null;
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = Utils.loadTextFile(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!TextUtils.isEmpty(json)) {
            countries = new JCountriesData();
            countries.parseJson(json);
        }
    }

    private List<String> getCountriesList() {
        List<String> list = new ArrayList<String>();
        list.addAll(countries.getCountryNames());
        return list;
    }

    /**
     * getCheckedItemPositions can also keep entries set to false for rows that were ticked and
     * then unticked, so valueAt is checked. For example, {3:true, 7:false, 12:true} adds only rows
     * 3 and 12. names is rebuilt only when the count is above zero, and the count is returned so
     * OK can choose between the names and "Any".
     */
    final int fetchSelections() {
        int selcount = mListView.getCheckedItemCount();
        if (selcount > 0) {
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
        return selcount;
    }

    final void finishMe() {
        getActivity().onBackPressed();
    }
}
