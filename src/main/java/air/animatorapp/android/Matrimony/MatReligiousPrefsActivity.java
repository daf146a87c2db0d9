/*
 * Hosts the religious partner-preference screen and returns the edited preferences to the caller
 * that launched it. The current preferences and member id come from the launching intent or from
 * saved state. They are served to the screen's fragments through MatSearchDataListener, together
 * with religion and language tables that are loaded lazily. Religion, language, community and star
 * pickers are stacked as back-stack fragments in one container. Sub-caste, gothram and manglik are
 * edited inline by expanding a view and then collapsing it, which rewrites a summary line with a
 * bold label. Submit goes through the layout's MatReligiousPrefsFragment, whose save result comes
 * back through onPrefsSaved.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class MatReligiousPrefsActivity extends FragmentActivity
	implements
		MatSearchDataListener
{

	/**
	 * Preferences as passed in; fragments read them through getPartnerPrefs and send a copy back
	 * when saving.
	 */
	JPartnerPrefs prefs;
	/**
	 * Filled on first use by getReligionData, not in onCreate.
	 */
	JReligionData rd;
	JLanguageData ld;
	String matid;	// id of current member

	RadioGroup rgManglik;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mat_religious_prefs);

		// A fresh start reads the launch extras; a recreated activity reads the bundle that
		// onSaveInstanceState wrote.
		if (savedInstanceState == null)
		{
			Intent i = getIntent();
			prefs = i.getParcelableExtra("prefs");
			matid = i.getStringExtra("matid");
		}
		else
		{
			prefs = savedInstanceState.getParcelable("prefs");
			matid = savedInstanceState.getString("matid");
		}

		rgManglik = (RadioGroup)findViewById(R.id.radioGroupManglik);

		// Any change of the checked button collapses the group at once, so one tap both picks a
		// value and writes it into the manglik summary line.
		rgManglik.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				onClickManglik(null);
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Both keys are written only when prefs exists, so a restore after a null prefs finds
		// neither key.
		if (prefs != null)
		{
			outState.putParcelable("prefs", prefs);
			outState.putString("matid", matid);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// onCreate has usually restored prefs already; this fills the fields only if that left
		// prefs null.
		if (prefs == null)
		{
			prefs = savedInstanceState.getParcelable("prefs");
			matid = savedInstanceState.getString("matid");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		FragmentManager mgr = getFragmentManager();
		// With no picker fragment stacked, the activity finishes with RESULT_CANCELED. Otherwise
		// only the top picker is popped and the activity stays open.
		if (mgr.getBackStackEntryCount() == 0)
		{
			super.onBackPressed();
			setResult(RESULT_CANCELED);
			finish();
		}
		else
			mgr.popBackStack();
	}

	
	
	/**
	 * If reading the raw resource throws, the empty json string is still parsed, and rd is set
	 * from whatever parseJson returns for it.
	 */
	final void loadReligionData()
	{
		InputStream is = null;
		String json = "";
		try
		{
			is = getResources().openRawResource(R.raw.religions);
			json = Utils.loadTextFile(is);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Parsing sits outside the try, so it runs whether or not the read succeeded.
		rd = JReligionData.parseJson(json);			
	}

	final void loadLanguageData()
	{
		InputStream is = null;
		String json = "";
		try
		{
			is = getResources().openRawResource(R.raw.languages);
			json = Utils.loadTextFile(is);
			// Parsing is inside the try, so a failed read leaves ld null, and the next
			// getLanguageData call tries again.
			ld = JLanguageData.parseJson(json);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * make religion page visible.
	 * @param v Ignored
	 */
	public void onClickReligion(View v)
	{
		FragmentManager fm = getFragmentManager();
		Fragment fragment = new MatReligionRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// add rather than replace stacks the picker over the form. Together with addToBackStack,
		// this lets onBackPressed pop it and show the form again. The three pickers below follow
		// the same pattern.
		transaction.add(R.id.religious_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * make language range page visible.
	 * @param v Ignored
	 */
	public void onClickLanguageRange(View v)
	{
		FragmentManager fm = getFragmentManager();
		Fragment fragment = new MatLanguageRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.religious_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * make community range page visible.
	 * @param v Ignored
	 */
	public void onClickCommunityRange(View v)
	{
		FragmentManager fm = getFragmentManager();
		Fragment fragment = new MatCasteRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.religious_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * make nakshtra range page visible.
	 * @param v Ignored
	 */
	public void onClickStarRange(View v)
	{
		FragmentManager fm = getFragmentManager();
		Fragment fragment = new MatStarRangeFragment();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.add(R.id.religious_prefs_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	
	/**
	 * Shows or hides softkeyboard
	 * @param v View to display keypad for
	 * @param show Set to true to display keypad
	 */	
	final void showKeypad(View v, boolean show)
	{
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// hideSoftInputFromWindow and showSoftInputFromInputMethod both take the window token of
		// the given view.
		if(!show)
		{
			im.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		else
			im.showSoftInputFromInputMethod(v.getWindowToken(), 0);
	}


	public void onClickSubCaste(View v)
	{
		toggleSubCaste();
	}

	final void toggleSubCaste()
	{
		final EditText edit = (EditText)findViewById(R.id.editSubCaste);
		// GONE means collapsed, so this call expands the editor. Any other visibility collapses it
		// and copies the text into the summary line.
		if (edit.getVisibility() == View.GONE)
		{
			edit.setVisibility(View.VISIBLE);
			// A fresh listener is set on each expand. Its callback calls this method again, so
			// pressing the keyboard action collapses the editor.
			edit.setOnEditorActionListener(new DoneOnEditorActionListener(new callbackToggleSubcaste()));
			edit.requestFocus();
			showKeypad(edit, true);
			animate(this, edit, R.anim.slide_down);
		}
		else
		{
			TextView tv = (TextView)findViewById(R.id.textSubCaste);
			String title = getResources().getString(R.string.label_sub_caste);
			// The label is concatenated with the trimmed input, and only the label's length is
			// made bold, so the entered value stays in normal weight.
			String text = title+edit.getText().toString().trim();
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannable);
					
			animate(this, edit, R.anim.slide_up);
			// The editor is hidden 150 ms later rather than at once, which lets the slide_up
			// animation play on a visible view.
			edit.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					edit.setVisibility(View.GONE);
				}
			}, 150);
		}
	}

	/**
	 * Calls toggleSubCaste when the sub-caste editor fires its action, which collapses it.
	 */
	private class callbackToggleSubcaste implements PostEditorActionListener
	{
		@Override
		public void callback()
		{
			toggleSubCaste();
		}
	}
	
	public void onClickGothram(View v)
	{
		toggleGothram();
	}

	final void toggleGothram()
	{
		// Works the same way as toggleSubCaste, but on the gothram editor and its summary line.
		final EditText edit = (EditText)findViewById(R.id.editGothram);
		if (edit.getVisibility() == View.GONE)
		{
			edit.setVisibility(View.VISIBLE);
			edit.setOnEditorActionListener(new DoneOnEditorActionListener(new callbackToggleGothram()));
			edit.requestFocus();
			showKeypad(edit, true);
			animate(this, edit, R.anim.slide_down);
		}
		else
		{
			TextView tv = (TextView)findViewById(R.id.textGothram);
			String title = getResources().getString(R.string.label_gothram);
			String text = title+edit.getText().toString().trim();
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannable);
					
			animate(this, edit, R.anim.slide_up);
			edit.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					edit.setVisibility(View.GONE);
				}
			}, 150);
		}
	}

	private class callbackToggleGothram implements PostEditorActionListener
	{
		@Override
		public void callback()
		{
			toggleGothram();
		}
	}

	/**
	 * Handles an editor action by running the supplied callback and then closing the soft
	 * keyboard.
	 */
	private class DoneOnEditorActionListener
		implements
			TextView.OnEditorActionListener
	{
		PostEditorActionListener mListener;
		public DoneOnEditorActionListener(PostEditorActionListener listener)
		{
			mListener = listener;
		}
		@Override
		public boolean onEditorAction(final TextView v, int actionId, final KeyEvent event)
		{
			boolean handled = false;
			// IME actions arrive with a null event and are handled. A hardware key is handled only
			// on ACTION_DOWN, so the ACTION_UP of the same press returns false and does not toggle
			// the editor a second time.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
			{
				mListener.callback();
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				handled = true;
			}
			return handled;
		}
	}


	private interface PostEditorActionListener
	{
		void callback();
	}
	
	
	private void animate(Context context, View view, int anim)
	{
		Animation animation = AnimationUtils.loadAnimation(context, anim);
		if (animation != null)
		{
			// Resetting the animation and clearing the view's current one lets repeated toggles
			// restart the slide from the beginning.
			animation.reset();
			view.clearAnimation();
			view.startAnimation(animation);
		}
	}

	
	public void onClickManglik(View v)
	{
		toggleManglik();
	}
	
	/**
	 * Calls come from the manglik row click and from any check change in the group.
	 */
	final void toggleManglik()
	{
		RadioGroup rg = rgManglik;
		if (rg.getVisibility() == View.GONE)
		{
			rg.setVisibility(View.VISIBLE);
			animate(this, rg, R.anim.slide_down);
			scrollBottom();
		}
		else
		{
			TextView tv = (TextView)findViewById(R.id.textManglik);
			String title = getResources().getString(R.string.label_manglik);
			String status = "";
			// If no button is checked, the id matches none of the three, status stays empty, and
			// the line shows only the label.
			int checkedrbid = rg.getCheckedRadioButtonId();
			if (checkedrbid == R.id.rbtnDoesntMatter)
				status = "Any";
			if (checkedrbid == R.id.rbtnYes)
				status = "Yes";
			if (checkedrbid == R.id.rbtnNo)
				status = "No";
			
			String text = title+status;
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannable);
					
			animate(this, rg, R.anim.slide_up);
			// Unlike the text editors, the group is hidden straight after the animation starts,
			// with no delay.
			rg.setVisibility(View.GONE);
		}
	}

	
	/**
	 * Scrolls nested scroll view to the bottom.
	 */
	final void scrollBottom()
	{
		final ScrollView scrollView = (ScrollView)findViewById(R.id.scrollview1);
		// Posting defers the scroll until after the next layout pass, so the newly shown radio
		// group is counted in the content height.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}
	
	
	
	/**
	 * Save partner preferences and return results 
	 * @param v Ignored
	 */
	public void onClickSubmit(View v)
	{
		// The fragment's id comes from the layout and is cast to MatReligiousPrefsFragment. The
		// save runs there, and its result reaches this activity through onPrefsSaved.
		MatReligiousPrefsFragment fragment = (MatReligiousPrefsFragment)getFragmentManager().findFragmentById(R.id.religious_prefs_fragment);
		fragment.savePrefs();
	}
	
	/**
	 * The methods from here to getEducation belong to MatSearchDataListener for other search
	 * screens. On this screen they do nothing or return an empty string.
	 */
	@Override
	public void onCurrencySelected(String currency)
	{
	}

	@Override
	public String getSelectedCurrency()
	{
		return "";
	}

	@Override
	public void initEducation()
	{
	}

	@Override
	public void onEducationSelected(String education)
	{
	}

	@Override
	public void onCountrySelected(String countryCode)
	{
	}

	@Override
	public String getSelectedCountryCode()
	{
		return "";
	}

	@Override
	public void onStateSelected(String state)
	{
	}

	@Override
	public String getSelectedState()
	{
		return "";
	}

	@Override
	public void onCitySelected(String city)
	{
	}

	@Override
	public String getSelectedCity()
	{
		return "";
	}

	@Override
	public String getEducation()
	{
		return "";
	}
	
	@Override
	public void initBodyType()
	{
	}

	@Override
	public void onBodytypeSelected(String bodytype)
	{
	}

	@Override
	public String getBodyType()
	{
		return "";
	}

	@Override
	public void initComplexion()
	{
	}

	@Override
	public void onComplexionSelected(String complexion)
	{
	}

	@Override
	public String getComplexion()
	{
		return "";
	}

	@Override
	public void initMaritalStatus()
	{
	}

	@Override
	public void onMaritalStatusSelected(String status)
	{
	}

	@Override
	public String getMaritalStatus()
	{
		return "";
	}

	@Override
	public String getSearchGender()
	{
		// A fixed value; nothing on this screen changes it.
		return "F";
	}

	@Override
	public String getMatId()
	{
		return matid;
	}

	@Override
	public void onPrefsSaved(JPartnerPrefs preferences)
	{
		// The saved copy goes back under "newprefs", and RESULT_OK tells the caller to use it.
		Intent data = new Intent();
		data.putExtra("newprefs", preferences);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public JPartnerPrefs getPartnerPrefs()
	{
		return prefs;
	}

	@Override
	public JReligionData getReligionData()
	{
		// Loaded on first call only; later calls reuse rd.
		if (rd == null)
			loadReligionData();
		return rd;
	}

	@Override
	public JLanguageData getLanguageData()
	{
		if (ld == null)
			loadLanguageData();
		return ld;
	}

	@Override
	public JAddresses getAddresses()
	{
		// This screen provides no address data.
		return null;
	}

}
