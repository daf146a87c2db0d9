/*
 * A dialog that narrows the star choice, either to "Any" through a checkbox or to several entries
 * from a multi-choice list built from stars_array. Its result goes nowhere except the host
 * activity's textStar view. On OK, that view is set to the bold star label followed by "Any" or
 * the checked names joined with commas. Both buttons then close the dialog through the activity's
 * back handling.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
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

public class MatStarRangeFragment extends DialogFragment {
	CheckBox cbAny;
	ListView mListView;
	ArrayAdapter<String> mAdapter;
	/**
	 * Filled by fetchSelections and read only by okListener.
	 */
	List<String> names;

	public MatStarRangeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_star_range, container,
				false);

		cbAny = (CheckBox) v.findViewById(R.id.cbAny);
		mListView = (ListView) v.findViewById(R.id.listView1);
		// Checking Any clears every list choice and hides the list, so hidden selections never
		// count. Unchecking it shows the list again.
		cbAny.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					mListView.clearChoices();
					mListView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			}
		});

		// by default all stars are included
		cbAny.setChecked(true);
		// Hidden here as well, because setChecked(true) does not fire the listener when the box is
		// already checked.
		mListView.setVisibility(ListView.GONE);

		Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
		Button btnOk = (Button) v.findViewById(R.id.btnOk);

		btnCancel.setOnClickListener(cancelListener);
		btnOk.setOnClickListener(okListener);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The choice mode and adapter are set once the host activity exists. Rows follow the
		// resource order of stars_array.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		String[] stars = getResources().getStringArray(R.array.stars_array);

		mAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_checked,
				android.R.id.text1, stars);
		mListView.setAdapter(mAdapter);
	}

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

	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// set stars from ListView
			TextView tv = (TextView) getActivity().findViewById(R.id.textStar);
			String title = getResources().getString(R.string.label_star);
			// With rows X and Y checked, range becomes the label followed by "X,Y". If the box is
			// checked or nothing is selected, it becomes the label followed by "Any".
			String range = title;
			if (cbAny.isChecked()) {
				range += "Any";
			} else {
				int count = fetchSelections();
				if (count > 0) {
					boolean addcomma = false;
					for (int i = 0; i < names.size(); i++) {
						if (addcomma)
							range += ",";
						range += names.get(i);
						addcomma = true;
					}
				} else {
					range += "Any";
				}
			}
			SpannableStringBuilder spannable = new SpannableStringBuilder(range);
			// Only the label prefix is bold, and the range part stays plain.
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannable);

			finishMe();
		}
	};

	/**
	 * Returns the ListView's checked count and rebuilds names from the checked positions in
	 * ascending order. Entries whose value is false are skipped, because unchecked rows can stay
	 * in the sparse array.
	 */
	final int fetchSelections() {
		int selcount = mListView.getCheckedItemCount();
		if (selcount > 0) {
			SparseBooleanArray positions = mListView.getCheckedItemPositions();
			if (positions != null) {
				names = new ArrayList<String>();
				for (int i = 0; i < positions.size(); i++) {
					if (positions.valueAt(i) == true) {
						names.add(mAdapter.getItem(positions.keyAt(i)));
					}
				}
			}
		}
		return selcount;
	}

	/**
	 * Closing is left to the host activity's onBackPressed rather than dismiss().
	 */
	final void finishMe() {
		getActivity().onBackPressed();
	}
}
