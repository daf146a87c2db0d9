/*
 * Shows a titleless dialog for picking cities in the state currently shown in the host's state
 * label, or for choosing Any. Address data comes from the host through MatSearchDataListener in
 * onActivityCreated. The city list is rebuilt from that data each time Any is unticked, so a state
 * changed after opening is picked up. On OK, the ticked names, or Any, are written into the host's
 * city label with the title in bold. Both buttons close the dialog through the host's back
 * handling.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JState;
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

public class MatCityRangeFragment extends DialogFragment {
    private static final String TAG = MatCityRangeFragment.class.getSimpleName();

    CheckBox cbAny;
    ListView mListView;
    MatSearchDataListener mListener;
    /**
     * Supplied by the host in onActivityCreated; getCityList walks its states.
     */
    JAddresses jad;
    ArrayAdapter<String> mAdapter;
    List<String> names;

    public MatCityRangeFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (MatSearchDataListener) activity;
        } catch (ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the state picker's layout, so that layout must provide cbAny, listView1 and both
        // buttons.
        View v = inflater.inflate(R.layout.fragment_mat_state_range, container, false);
        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (ListView) v.findViewById(R.id.listView1);
        cbAny.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    // This needs mAdapter from onActivityCreated; the initial setChecked(true) can
                    // only take the checked branch, so it never reaches this line before then.
                    updateAdapter();
                }
            }
        });
        cbAny.setChecked(true);
        // Hidden explicitly because setChecked does not fire the listener when the box is already
        // checked.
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

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) getActivity().findViewById(R.id.textCity);

            String title = getResources().getString(R.string.label_city);
            String range = title;
            if (cbAny.isChecked()) {
                range += ("Any");
            } else {
                // fetchSelections rebuilds names whenever the count is positive; otherwise the
                // label falls back to Any below.
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // With the first and third rows ticked, the label becomes the title plus those
                    // two row texts joined by a comma, in list order.
                    for (int i = 0; i < names.size(); i++) {
                        if (addcomma) range += ",";
                        range += names.get(i);
                        addcomma = true;
                    }
                } else {
                    range += ("Any");
                }
            }

            SpannableStringBuilder str = new SpannableStringBuilder(range);
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);

            finishMe();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must already hold its address data here, since the adapter below is built from
        // it straight away.
        jad = mListener.getAddresses();
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_checked,
                android.R.id.text1,
                getCityList(getSelectedState()));
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    final void updateAdapter() {
        // Rebuilding from the current state label lets a state change made after the dialog opened
        // show up when Any is unticked.
        mAdapter.clear();
        mAdapter.addAll(getCityList(getSelectedState()));
        mAdapter.notifyDataSetChanged();
    }

    final String getSelectedState() {
        TextView tv = (TextView) getActivity().findViewById(R.id.textState);
        String state = tv.getText().toString();
        // Text after the first colon is the state name; without a colon, the whole label is used.
        state = state.substring(state.indexOf(":") + 1);
        return state;
    }

    /**
     * A state of "Any", or a name matching no state, gives an empty list. Otherwise the first
     * state matching the name, ignoring case, gives "Any" followed by its city names; for example,
     * a state with cities C1 and C2 yields Any, C1, C2.
     */
    private List<String> getCityList(String selected_state) {
        List<String> cities = new ArrayList<String>();
        if (!selected_state.equalsIgnoreCase("Any")) {
            for (int i = 0; i < jad.states.size(); i++) {
                JState state = jad.states.get(i);
                if (state.state_name.equalsIgnoreCase(selected_state)) {
                    cities.add("Any");
                    for (JCity city : state.cities) {
                        cities.add(city.city_name);
                    }
                    break;
                }
            }
        }
        return cities;
    }

    /**
     * Works the same way as the caste picker: getCheckedItemCount supplies the count, and only
     * true entries among the checked positions become names.
     */
    final int fetchSelections() {
        int selcount = mListView.getCheckedItemCount();
        if (selcount > 0) {
            SparseBooleanArray positions = mListView.getCheckedItemPositions();
            if (positions != null) {
                names = new ArrayList<String>();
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
