/*
 * Shows a multiple-choice education filter in a title-less dialog, with rows grouped under three
 * pinned section headers read from string-array resources. An Any checkbox starts checked and
 * hides the list; unchecking it shows the list. On OK the host activity, which must implement
 * MatSearchDataListener, first gets initEducation and then one onEducationSelected call per chosen
 * name, or "Any". The host's education text view is then rewritten as the bold label followed by
 * the choice. fetchSelections maps the list's checked positions back to names through the
 * adapter's Item rows.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class MatEducationRangeFragment extends DialogFragment {
    private static final String TAG = "MatEducationRangeFragment";

    CheckBox cbAny;
    PinnedSectionListView mListView;
    SimpleAdapter mAdapter;
    /**
     * Names of the ticked rows, rebuilt by fetchSelections on OK and read right after by the OK
     * handler.
     */
    List<String> names;

    MatSearchDataListener mListener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement MatSearchDataListener, the cast fails here, the failure
        // is logged, and a ClassCastException naming the host is thrown, so the fragment cannot
        // attach.
        try {
            mListener = (MatSearchDataListener) activity;
        }
        catch (ClassCastException e) {
            String str = activity.toString() + " must implement MatSearchDataListener!";
            Log.e(TAG, str);
            throw new ClassCastException(str);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_education, container, false);

        cbAny = (CheckBox) v.findViewById(R.id.cbAny);
        mListView = (PinnedSectionListView) v.findViewById(R.id.listView1);

        cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Ticking Any wipes the list's checks, so unchecking it later shows every row
                    // unticked.
                    mListView.clearChoices();
                    mListView.setVisibility(View.GONE);
                }
                else {
                    mListView.setVisibility(View.VISIBLE);
                }
            }
        });

        cbAny.setChecked(true);
        // Hidden directly as well, because setChecked does not call the listener when the box is
        // already checked.
        mListView.setVisibility(View.GONE);
        // The host's education filter changes only on OK, so Cancel keeps the earlier choice it shows.
        
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnOk = (Button) v.findViewById(R.id.btnOk);

        btnCancel.setOnClickListener(cancelListener);
        btnOk.setOnClickListener(okListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mListView.setChoiceMode(PinnedSectionListView.CHOICE_MODE_MULTIPLE);
        // The adapter's constructor fills every row at once, reading string arrays through the
        // fragment's resources.
        mAdapter = new SimpleAdapter(getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // To hide title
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

    View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TextView tv = (TextView) getActivity().findViewById(R.id.textEducation);
            String title = getResources().getString(R.string.label_education);
            String range = title;
            // On every OK, including the Any case, initEducation comes before any
            // onEducationSelected call.
            mListener.initEducation();
            if (cbAny.isChecked()) {
                // No separator is added, so the label's text is followed directly by "Any".
                range = range + "Any";
                mListener.onEducationSelected("Any");
            }
            else {
                int count = fetchSelections();
                if (count > 0) {
                    boolean addcomma = false;
                    // Joins names with bare commas and reports each one: with "X" and "Y" ticked
                    // the text becomes the label then "X,Y", after two onEducationSelected calls.
                    for (int i = 0; i < names.size(); i++) {
                        if (addcomma) {
                            range = range + ",";
                        }
                        range = range + names.get(i);
                        mListener.onEducationSelected(names.get(i));
                        addcomma = true;
                    }
                } else {
                    // With Any unchecked but no row ticked, the result falls back to Any, as if
                    // the box were checked.
                    mListener.onEducationSelected("Any");
                    range = range + "Any";
                }
            }
            
            // Show the title part in bold
            SpannableStringBuilder str = new SpannableStringBuilder(range);
            // Only the label, from 0 to the title's length, is bold; the choice after it stays in
            // normal style.
            str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(str);
            
            finishMe();
        }
    };

    final int fetchSelections() {
        // The count comes from the list itself, and the OK handler tests this value rather than
        // the size of names.
        int selcount = mListView.getCheckedItemCount();
        Log.d(TAG, "SELECTED ITEMS COUNT: " + selcount);
        if (selcount > 0) {
            // The array can keep positions whose value is false after a row is unticked, so only
            // true entries are collected. Each key is a flat adapter position mapped back to its
            // Item text. Header rows are disabled, so a tap cannot tick them.
            SparseBooleanArray positions = mListView.getCheckedItemPositions();
            if (positions != null) {
                names = new ArrayList<String>();
                for(int i = 0; i < positions.size(); i++) {
                    if (positions.valueAt(i)) {
                        names.add(mAdapter.getItem(positions.keyAt(i)).text);
                    }
                }
                for (int i = 0; i < names.size(); i++) {
                    Log.d(TAG, "SELECTED ITEM: " + names.get(i));
                }
            }
        }
        return selcount;
    }

    final void finishMe() {
        // Closes through the host activity's back-press handling rather than by dismissing the
        // dialog directly; Cancel and OK both end here.
        getActivity().onBackPressed();
    }

    final String[] getEduArray(int id) {
        return getResources().getStringArray(id);
    }
    
    /**
     * One list row: either a selectable education name or a section header, with its positions set
     * by generateDataset.
     */
    static class Item {
        /**
         * These values double as adapter view types, so they must stay within 0 to
         * getViewTypeCount() - 1.
         */
        public final static int ITEM = 0;
        public final static int SECTION = 1;

        public final int type;
        public final String text;
        
        /**
         * Index of the owning section, 0 to 2; listPosition is the row's flat index in the
         * adapter.
         */
        public int sectionPosition;
        public int listPosition;

        public Item(int type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
    
    private class SimpleAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {
        /**
         * Color resource ids, resolved in getView; header i takes COLORS[i % 4], so the three
         * headers use the first three.
         */
        private final int[] COLORS = new int[]{ R.color.green_light, R.color.orange_light, R.color.blue_light, R.color.red_light };

        public SimpleAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
            generateDataset();
        }

        /**
         * Adds each header followed by its names in one flat sequence. If the first array held two
         * names and the second held one, the rows would be header 0, two names, header 1 at list
         * position 3, one name, then header 2 at position 5. The sections and array_ids arrays are
         * parallel, and max_section must not exceed their length.
         */
        public void generateDataset() {
            int max_section = 3;
            int sectionPosition = 0, listPosition = 0;
            int[] array_ids = {
                    R.array.edu_under_graduate_array,
                    R.array.edu_graduate_array,
                    R.array.edu_higher_array
            };
            String[] sections = {
                    "Graduation:",
                    "Post-Graduation:",
                    "Doctorate:"
            };
            for (int i = 0; i < max_section; i++) {
                Item section = new Item(Item.SECTION, sections[i]);
                section.sectionPosition = sectionPosition;
                section.listPosition = listPosition++;
                add(section);

                String[] names = getEduArray(array_ids[i]);
                for (int x = 0; x < names.length; x++) {
                    Item name = new Item(Item.ITEM, names[x]);
                    name.sectionPosition = sectionPosition;
                    name.listPosition = listPosition++;
                    add(name);
                }
                sectionPosition++;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The checked-item layout's root is the text view itself, so the cast holds; the row
            // text comes from Item.toString.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextColor(Color.DKGRAY);
            view.setTag("" + position);

            Item item = getItem(position);
            
            if (item.type == Item.SECTION) {
                // Only headers get a background. Headers and names are separate view types, so a
                // recycled header view is never handed to a name row.
                view.setBackgroundColor(parent.getResources().getColor(COLORS[item.sectionPosition % COLORS.length]));
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are labels: a tap does not check them.
            return getItem(position).type == Item.ITEM;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).type;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // PinnedSectionListView keeps the current section's header fixed at the top while its
            // names scroll.
            return viewType == Item.SECTION;
        }
    }
}
