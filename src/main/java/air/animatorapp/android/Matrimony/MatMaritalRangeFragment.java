/*
 * Dialog for choosing one or more marital statuses as a search filter, or Any. The host activity
 * must implement MatSearchDataListener, which onAttach checks. On OK it resets the listener with
 * initMaritalStatus, reports each ticked status, or "Any" when Any is checked or nothing is
 * ticked, and writes a bold label followed by the comma-joined choices into the host's
 * textMaritalStatus view. Both buttons close the dialog through the activity's onBackPressed.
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

public class MatMaritalRangeFragment extends DialogFragment {
	private static final String TAG = "MatMaritalRangeFragment";

	MatSearchDataListener mListener;
	CheckBox cbAny;
	ListView mListView;
	ArrayAdapter<String> mAdapter;
	List<String> names;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails at attach time with a message naming the host.
			mListener = (MatSearchDataListener) activity;
		} catch (ClassCastException e) {
			String str = activity.toString() + " must implement MatSearchDataListener!";
			Log.e(TAG, str);
			throw new ClassCastException(str);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_mat_marital_range, container, false);

		cbAny = (CheckBox) v.findViewById(R.id.cbAny);
		mListView = (ListView) v.findViewById(R.id.listView1);

		CompoundButton.OnCheckedChangeListener cbAnyListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking Any clears every tick and hides the list, so OK never reports Any
				// together with individual statuses.
				if (isChecked) {
					mListView.clearChoices();
					mListView.setVisibility(View.GONE);
				} else {
					mListView.setVisibility(View.VISIBLE);
				}
			}
		};

		cbAny.setOnCheckedChangeListener(cbAnyListener);
		// The dialog starts at Any. The listener is told only on OK, so Cancel keeps the earlier
		// choice the host shows.
		cbAny.setChecked(true);
		// Hidden explicitly because setChecked(true) notifies the listener only when the state
		// changes; if the layout already starts checked, the listener never runs.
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
		// Multiple choice with checked rows; checked positions index into marital_status_array.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		String[] statuses = getResources().getStringArray(R.array.marital_status_array);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_checked,
				android.R.id.text1, statuses);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title bar is removed on the dialog that super creates, before DialogFragment sets
		// the inflated view as its content.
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
			// Looks up the label in the host activity's layout, not in the dialog's own view.
			TextView tv = (TextView) getActivity().findViewById(R.id.textMaritalStatus);
			String title = getResources().getString(R.string.label_marital_status);
			String range = title;
			// initMaritalStatus must come before any onMaritalStatusSelected, so the listener
			// starts from an empty set each time.
			mListener.initMaritalStatus();
			if (cbAny.isChecked()) {
				range += "Any";
				mListener.onMaritalStatusSelected("Any");
			} else {
				int count = fetchSelections();
				if (count > 0) {
					boolean addcomma = false;
					// With statuses A and B ticked, range becomes the label followed by "A,B", and
					// the listener hears A, then B.
					for (int i = 0; i < names.size(); ++i) {
						if (addcomma)
							range += ",";
						range += names.get(i);
						mListener.onMaritalStatusSelected(names.get(i));
						addcomma = true;
					}
				} else {
					range += "Any";
					mListener.onMaritalStatusSelected("Any");
				}
			}

			SpannableStringBuilder str = new SpannableStringBuilder(range);
			// Bold covers only the label characters, from 0 to title.length(); the choices after
			// it stay plain.
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(str);

			finishMe();
		}
	};

	final int fetchSelections() {
		// Returns the checked count and fills names in position order, skipping entries whose
		// value is false; names is rebuilt only when at least one row is checked.
		int selcount = mListView.getCheckedItemCount();
		if (selcount > 0) {
			SparseBooleanArray positions = mListView.getCheckedItemPositions();
			if (positions != null) {
				names = new ArrayList<String>();
				for (int i = 0; i < positions.size(); ++i) {
					if (positions.valueAt(i)) {
						names.add(mAdapter.getItem(positions.keyAt(i)));
					}
				}
			}
		}
		return selcount;
	}

	final void finishMe() {
		// Closes through the host activity's Back handling instead of dismiss().
		getActivity().onBackPressed();
	}
}
