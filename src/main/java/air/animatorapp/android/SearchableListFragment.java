package air.animatorapp.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A list of items with a filter box above it. Typing keeps the items that contain the typed
 * text; tapping an item hands it to the host activity, which must implement
 * OnSearchableListInteractionListener and takes this fragment away itself.
 * It works both added into a container (over a form) and shown as a dialog.
 */
public class SearchableListFragment extends DialogFragment {

    public static final String KEY_CODE = "key_code";
    public static final String KEY_CURRENT = "key_current";
    public static final String KEY_ITEMS = "key_items";

    int interactionCode;
    String current;
    String[] items;
    ArrayAdapter<String> adapter;
    ListView listView;
    OnSearchableListInteractionListener mListener;

    /**
     * interactionCode is handed back with the picked item; current is the value shown now (it is
     * marked in the list when it is one of the items).
     */
    public static SearchableListFragment createInstance(int interactionCode, String current, String[] items) {
        SearchableListFragment fragment = new SearchableListFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_CODE, interactionCode);
        args.putString(KEY_CURRENT, current);
        args.putStringArray(KEY_ITEMS, items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        interactionCode = args.getInt(KEY_CODE);
        current = args.getString(KEY_CURRENT);
        items = args.getStringArray(KEY_ITEMS);
        if (items == null)
            items = new String[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_searchable_list, container, false);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView = (ListView) rootView.findViewById(R.id.list_items);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null)
                    mListener.onItemSelected(interactionCode, adapter.getItem(position));
            }
        });

        EditText editFilter = (EditText) rootView.findViewById(R.id.edit_filter);
        editFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showItems(s.toString());
            }
        });
        showItems("");

        return rootView;
    }

    /**
     * Lists the items that contain the filter text, ignoring case, and marks the current value.
     */
    final void showItems(String filter) {
        String f = filter.trim().toLowerCase(Locale.getDefault());
        List<String> shown = new ArrayList<>();
        for (String item : items) {
            if (f.isEmpty() || item.toLowerCase(Locale.getDefault()).contains(f))
                shown.add(item);
        }
        adapter.clear();
        adapter.addAll(shown);
        adapter.notifyDataSetChanged();

        listView.clearChoices();
        int pos = TextUtils.isEmpty(current) ? -1 : shown.indexOf(current);
        if (pos >= 0) {
            listView.setItemChecked(pos, true);
            listView.setSelection(pos);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {mListener = (OnSearchableListInteractionListener) activity;}
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSearchableListInteractionListener!");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSearchableListInteractionListener {
        void onItemSelected(int interactionCode, String item);
    }
}
