/*
 * Shows the partner's religious preferences as summary lines, each a bold label followed by a
 * value, and posts all preferences to the server when asked. On start it writes each stored value
 * into its line once. savePrefs copies the host's preferences and reads each religious field back
 * out of the on-screen text. It updates the copy to match, then sends a form POST through the
 * app's Volley queue. When the POST succeeds, the updated copy goes to the host activity through
 * MatSearchDataListener.onPrefsSaved. If the fragment stops, the pending request is cancelled.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JPartnerPrefs;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class MatReligiousPrefsFragment extends Fragment
{

	/**
	 * This is the host activity, cast in onAttach. Every getter here depends on it.
	 */
	MatSearchDataListener mListener;
	/**
	 * prefs holds the host's object. newprefs is a copy made in savePrefs, and it is filled in
	 * while the request parameters are built.
	 */
	JPartnerPrefs prefs = null, newprefs = null;
	/** The stored prefs are shown once; a later start (a return to the screen) keeps the user's picks. */
	boolean prefsShown = false;
	
	private static final String TAG = "MatReligiousPrefsFragment";
	private static final String URL_save_prefs = "https://server.example/heads/add_partner_preferences.php";
	private static final String request_tag = "tag_request";

	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// A host that does not implement the listener fails fast here, so later calls never
			// hit a null mListener.
			mListener = (MatSearchDataListener)activity;
		}
		catch (ClassCastException e)
		{
			String message = activity.toString()+" must implement MatSearchDataListener!";
			Log.e(TAG, message);
			throw new ClassCastException(message);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_mat_religious_prefs, container, false);
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Taken from the host; onStart expects this to be non-null.
		prefs = mListener.getPartnerPrefs();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (prefsShown) return;
		prefsShown = true;
		
		formatTitle(R.id.textReligion, R.string.label_religion, prefs.religion);
		formatTitle(R.id.textLanguageRange, R.string.label_mother_tongue, prefs.language);
		formatTitle(R.id.textCommunityRange, R.string.label_caste, prefs.community);
		formatTitle(R.id.textSubCaste, R.string.label_sub_caste, prefs.sub_caste);
		formatTitle(R.id.textManglik, R.string.label_manglik, prefs.kuja_dosham);
		formatTitle(R.id.textGothram, R.string.label_gothram, prefs.gotram);
		formatTitle(R.id.textStar, R.string.label_star, prefs.star);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		// Cancels every request queued under request_tag, which is what savePrefs uses.
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		if (busy) showBusy(false); // a cancelled save runs no callback to dismiss it
		super.onStop();
	}


	final void formatTitle(int controlId, int titleId, String curValue)
	{
		TextView tv = (TextView)getActivity().findViewById(controlId);
		String title = getResources().getString(titleId);			
		// Java string concatenation turns a null curValue into the text "null".
		SpannableStringBuilder spannable = new SpannableStringBuilder(title+curValue);
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(spannable);
	}

	
	
	final void showToast(String msg)
	{
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	
 	/**
 	 * Tracks whether the progress dialog is up, so onStop dismisses it only when a save is
 	 * pending.
 	 */
 	private boolean busy = false;

 	final void showBusy(boolean flag)
 	{
 		busy = flag;
 		if (flag)
 		{
 			Progressor.show(getActivity(), "", "Please wait...");
 		}
 		else
 			Progressor.dismiss();
 	}
 	
 	
 	final void onPrefsSaved(String response)
 	{
 		mListener.onPrefsSaved(newprefs);
 	}

 	
 	public void savePrefs()
 	{
 		// With no connection, no copy is made and nothing is sent; the only feedback is a toast.
 		if (!Utils.isInternetConnected(getActivity()))
 		{
 			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
 			return;
 		}

 		// create a copy of current prefs
 		Parcel parcel = Parcel.obtain();
 		// The copy is made through the object's Parcelable form. Setting the data position back to
 		// 0 is needed, because otherwise createFromParcel would read from the end of the written
 		// data.
 		prefs.writeToParcel(parcel, 0);
 		parcel.setDataPosition(0); // set the position back to the beginning
 		newprefs = JPartnerPrefs.CREATOR.createFromParcel(parcel);
 		parcel.recycle();
 		
 		showBusy(true);

 		StringRequest req = new StringRequest(Request.Method.POST,
 			URL_save_prefs,
 			new Response.Listener<String>()
 			{
 				@Override
				public void onResponse(String response)
 				{
 					showBusy(false);
 					Log.d(TAG, "SUCCESS RESPONSE: "+response);
 					onPrefsSaved(response);
 				}
 			},
 			new Response.ErrorListener()
 			{
 				@Override
 				public void onErrorResponse(VolleyError error)
 				{
 					showBusy(false);
 					Log.e(TAG, "ERROR RESPONSE: "+error.getMessage());
 					showToast("Error connecting to server!\nCheck your internet and try again.");
 				}
 			}
 			)
 		{
 			@Override
 			protected Map<String,String> getParams() throws AuthFailureError
 			{
 				Map<String,String> params = new HashMap<String,String>();

 				params.put("matid", getMatId());

 				// These non-religious fields are sent unchanged from prefs; newprefs already holds
 				// the same values from the copy.
 				params.put("age", prefs.age);
 				params.put("height", prefs.height);
 				params.put("body_type", prefs.body_type);
 				params.put("complexion", prefs.complexion);
 				params.put("annual_income", prefs.annual_income);
 				params.put("income_currency", prefs.income_currency);
 				params.put("education", prefs.education);
 				params.put("profession", prefs.profession);
 				params.put("marital_status", prefs.marital_status);
 				params.put("kuja_dosham", getManglik());
 				params.put("country", prefs.country);
 				params.put("state", prefs.state);
 				params.put("city", prefs.city);

 				params.put("religion", getReligion());
 				params.put("language", getLanguageRange());
 				params.put("community", getCasteRange());
 				params.put("sub_caste", getSubCaste());
 				params.put("star", getStar());
 				params.put("gotram", getGothram());
 				// This getter reads the religion line again, so religion is extracted twice for
 				// each request.
 				params.put("religion_id", getReligionId());

 				Utils.dumpParams(URL_save_prefs, params);
 				return params;
 			}
 		};
 		// Adding request to request queue
 		VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
 	}
 	
 	
	final String getReligionId()
	{
		JReligionData rd = mListener.getReligionData();
		String religion = getReligion();
		// Looks up the id for the religion name that is on screen and saves it into
		// newprefs.religion_id.
		String relid = rd.getReligionId(religion);
		newprefs.religion_id = relid;
		return relid; 
	}
	
	final String getReligion()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textReligion);
		String result = tv.getText().toString();
		// Keeps the text after the first colon without trimming it. If there is no colon, indexOf
		// gives -1, so substring(0) returns the whole text. For example, "Religion:Hindu" gives
		// "Hindu". The getters below all use the same rule.
		result = result.substring(result.indexOf(":")+1);
		newprefs.religion = result;
		return result;
	}

	final String getLanguageRange()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textLanguageRange);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.language = result;
		return result;
	}
	
	final String getCasteRange()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textCommunityRange);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.community = result;
		return result;
	}

	final String getSubCaste()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textSubCaste);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.sub_caste = result;
		return result;
	}

	final String getManglik()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textManglik);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.kuja_dosham = result;
		return result;
	}

	final String getStar()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textStar);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.star = result;
		return result;
	}
	

	final String getGothram()
	{
		TextView tv = (TextView)getActivity().findViewById(R.id.textGothram);
		String result = tv.getText().toString();
		result = result.substring(result.indexOf(":")+1);
		newprefs.gotram = result;
		return result;
	}
	
	final String getMatId()
	{
		return mListener.getMatId();
	}

}
