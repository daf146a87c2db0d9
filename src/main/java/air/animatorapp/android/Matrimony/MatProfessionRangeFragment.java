/*
 * Shows a dialog where the user either leaves "Any" ticked or picks professions from a checked
 * list, then writes the choice into a TextView of the hosting activity. Ticking "Any" clears and
 * hides the list, and unticking shows it again. The list's adapter is set in onActivityCreated,
 * after onCreateView has found the views. OK builds a label of a bold header followed by "Any" or
 * the picked names joined by commas. Both buttons close the dialog through the activity's back
 * press.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import android.app.Dialog;
import android.app.DialogFragment;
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

public class MatProfessionRangeFragment extends DialogFragment {
	
	CheckBox   cbAny;
	ListView   mListView;
	ArrayAdapter<String> mAdapter;
	
	List<String> names;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View v = inflater.inflate( R.layout.fragment_mat_profession_range, container, false );
		
		this.cbAny    = (CheckBox) v.findViewById( R.id.cbAny );
		this.mListView = (ListView)  v.findViewById( R.id.listView1 );
		
		// Setup listener on CheckBox value
		this.cbAny.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if( isChecked ) {
					// Clearing the choices here means that unticking "Any" later shows an empty
					// list, so earlier picks are dropped rather than restored.
					mListView.clearChoices();
					mListView.setVisibility( View.GONE );
				} else {
					mListView.setVisibility( View.VISIBLE );
				}
			}

		});
		
		// Set default value
		this.cbAny.setChecked( true );
		// The list is hidden here directly because the checkbox listener runs only when setChecked
		// actually changes the box's state.
		this.mListView.setVisibility( View.GONE );
		
		// Button listeners
		Button btnCancel = (Button) v.findViewById( R.id.btnCancel );
		Button btnOk     = (Button) v.findViewById( R.id.btnOk );
		
		btnCancel.setOnClickListener( cancelListener );
		btnOk.setOnClickListener(     okListener );
		
		return v;
	}
	
	@Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );
        
        // Setup listview with checkbox list
        mListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        // The profession names come from a string array resource, in resource order, and list
        // positions index into that order.
        String[] profs = getResources().getStringArray(R.array.matprefs_profession_array);
        mAdapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_list_item_checked, android.R.id.text1, profs );
        mListView.setAdapter(mAdapter);
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
	    return dialog;
	}
	
	public MatProfessionRangeFragment() {
		super();
	}
	
	/**
	 * Returns the checked count and rebuilds names from the checked positions only when that count
	 * is above zero and positions are available. Otherwise names keeps whatever an earlier call
	 * left in it. The SparseBooleanArray can hold false entries for rows that were unchecked, so
	 * valueAt filters those out.
	 */
	final int fetchSelections() {
	        
        // Get number of checked items
		int selcount = mListView.getCheckedItemCount();
	        
        if( selcount > 0 ) { 
        	// Get checked items
        	SparseBooleanArray positions = mListView.getCheckedItemPositions();
        	if( positions != null ) {
        		names = new ArrayList<String>();
        		for( int i = 0; i < positions.size(); i++ ) {
                    if( positions.valueAt(i) ) {
                        String item = mAdapter.getItem( positions.keyAt(i) );
                        names.add(item);
                    }
                }
        	}
        }
        return selcount;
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
			
			// Update the selected items
			TextView   tv = (TextView) getActivity().findViewById( R.id.textProfession );
			String header = getResources().getString(R.string.label_profession);
			String full   = header;
			
			if( cbAny.isChecked() ) {
				full += "Any";
			} else {
				
				// Fetch the selected professions
		        int selcount = fetchSelections();
		        
		        // names is read only in this branch, after fetchSelections has just refilled it
		        // for a positive count.
		        if( selcount > 0 ) {
		            
		            boolean addcomma = false;
		            for( int i = 0; i < names.size(); i++ ) {
		            	if( addcomma ) {
		            		full += ",";
		            	}
		            	// For example, picking "Doctor" and "Engineer" gives the header followed
		            	// by "Doctor,Engineer", with no space after the comma.
		            	full += names.get(i);
		    
		            	addcomma = true;
		            }
		    
		        } else {
		        	// "Any" is shown whenever "Any" is unticked but no row is checked.
		        	full += "Any";
		        }
			}
			
			// Display text changes inside TextView
			SpannableStringBuilder spannable = new SpannableStringBuilder( full );
			// Only the header is bold. For example, a header of length 12 makes characters 0 to 11
			// bold.
			spannable.setSpan( new StyleSpan( android.graphics.Typeface.BOLD ), 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
			tv.setText( spannable );
			
			finishMe();
		}
	};
	
	final void finishMe() {
		// The dialog is closed through the host activity's back handling rather than through
		// dismiss().
		getActivity().onBackPressed();
	}	
}
