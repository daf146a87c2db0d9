/*
 * Shows the partner's location preferences (country, state, city, citizenship) as bold-labelled
 * text and posts the whole preference set to the server. The host activity must implement
 * MatSearchDataListener: it supplies the stored prefs in onActivityCreated and the id sent as
 * matid, and it receives the saved result. onStart fills the four text views from prefs once.
 * savePrefs later reads those views back, so the location fields sent are whatever the views show
 * at that moment, while every other field comes unchanged from prefs. The copy holding the new
 * location values reaches the listener only from Volley's success callback.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JPartnerPrefs;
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

public class MatLocationPrefsFragment extends Fragment
{
  private static final String		TAG = "MatLocationPrefsFragment";
  private static final String   URL_save_prefs = "https://api.example/heads/add_partner_preferences.php";
  private static final String   request_tag = "tag_request";

  /**
   * Set in onAttach from the host activity; every later use assumes attach has already run.
   */
  MatSearchDataListener mListener;
  /**
   * Stored prefs from the listener; onStart reads them, so onActivityCreated must run first, as
   * the fragment lifecycle orders it.
   */
  JPartnerPrefs prefs = null;
  /**
   * Rebuilt on each savePrefs call and given the location values read from the views; this is the
   * object handed to the listener on success.
   */
  JPartnerPrefs newprefs = null;
  /** The stored prefs are shown once; a later start (a return to the screen) keeps the user's picks. */
  boolean prefsShown = false;

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // A host that lacks the listener interface fails here with a message naming the activity,
    // rather than at the first callback.
    try {
      mListener = (MatSearchDataListener) activity;
    } catch (ClassCastException e) {
      String str = activity.toString()+" must implement MatSearchDataListener!";
      Log.e(TAG, str);
      throw new ClassCastException(str);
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
    return inflater.inflate(R.layout.fragment_mat_location_prefs, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    prefs = mListener.getPartnerPrefs();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    if (prefsShown) return;
    prefsShown = true;

    formatTitle(R.id.textCountry, R.string.label_country, prefs.country);
    formatTitle(R.id.textState, R.string.label_state, prefs.state);
    formatTitle(R.id.textCity, R.string.label_city, prefs.city);
    formatTitle(R.id.textCitizenship, R.string.label_citizenship, prefs.citizenship);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Sets one view to the label string followed by the value, bolding only the label: a 6-character
   * label gets a bold span over 0..6. A null value is appended as the text null by string
   * concatenation.
   */
  final void formatTitle(int controlId, int titleId, String curValue)
  {
    TextView tv = (TextView) getActivity().findViewById(controlId);
    String title = getResources().getString(titleId);
    SpannableStringBuilder str = new SpannableStringBuilder(title+curValue);
    str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    tv.setText(str);
  }

  final void showToast(String msg)
  {
    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
  }

  final void showBusy(boolean flag)
  {
    if (flag) {
      Progressor.show(getActivity(), "", "Please wait...");
    } else {
      Progressor.dismiss();
    }
  }

  ////////////////////////////////////////////////////////////
  //
  //    HTTP REQUEST HANDLERS
  //
  ////////////////////////////////////////////////////////////
  final void onPrefsSaved(String response)
  {
    // The response text is not inspected; any answer Volley delivers as a success counts as saved.
    mListener.onPrefsSaved(newprefs);
  }

  public void savePrefs()
  {
    if (!Utils.isInternetConnected(getActivity())) {
      showToast("NO INTERNET!\nPlease check you internet connection and try again.");
    } else {
      // Copies prefs by writing it to a Parcel and reading it back through CREATOR; the position
      // must go back to 0 before reading, and the Parcel is returned to its pool afterwards.
      Parcel p = Parcel.obtain();
      prefs.writeToParcel(p, 0);
      p.setDataPosition(0);
      // newprefs must exist before the four getters run, since each one writes its value into it.
      newprefs = JPartnerPrefs.CREATOR.createFromParcel(p);
      p.recycle();
      // The views are read here, on the UI thread: Volley builds the params later on its own.
      final String country = getCountry(), state = getState(), city = getCity(), citizenship = getCitizenship();

      showBusy(true);

      StringRequest req = new StringRequest(Request.Method.POST, URL_save_prefs,
          new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          showBusy(false);
          Log.d(TAG, "SUCCESS RESPONSE: "+response);
          onPrefsSaved(response);
        }
      },
          new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          showBusy(false);
          Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
          if (getActivity() == null) return; // the screen was left meanwhile
          showToast("Error connecting to server!\nCheck your internet and try again.");
        }
      }) {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
          // Every field except the four location ones is sent from prefs as stored; the location
          // ones use the values captured before the request was queued.
          Map<String, String> params = new HashMap<String, String>();
          params.put("matid", getMatId());
          params.put("age", prefs.age);
          params.put("height", prefs.height);
          params.put("body_type", prefs.body_type);
          params.put("complexion", prefs.complexion);
          params.put("annual_income", prefs.annual_income);
          params.put("income_currency", prefs.income_currency);
          params.put("education", prefs.education);
          params.put("profession", prefs.profession);
          params.put("marital_status", prefs.marital_status);
          params.put("kuja_dosham", prefs.kuja_dosham);
          params.put("country", country);
          params.put("state", state);
          params.put("city", city);
          params.put("citizenship", citizenship);
          params.put("religion", prefs.religion);
          params.put("language", prefs.language);
          params.put("community", prefs.community);
          params.put("sub_caste", prefs.sub_caste);
          params.put("star", prefs.star);
          params.put("gotram", prefs.gotram);
          params.put("religion_id", prefs.religion_id);

          Utils.dumpParams(URL_save_prefs, params);
          return params;
        }
      };

      // Queued on the shared queue obtained from VanshApp, under request_tag.
      VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
    }
  }
  /**
   * Drops everything up to and including the first colon of the view text, so 'Country: X' gives '
   * X' with its space kept; with no colon indexOf is -1 and the whole text is kept. The result is
   * also stored in newprefs, so savePrefs must have created it.
   */
  final String getCountry()
  {
    TextView tv = (TextView) getActivity().findViewById(R.id.textCountry);
    String result = tv.getText().toString();
    result = result.substring(result.indexOf(":")+1);
    newprefs.country = result;
    return result;
  }

  /**
   * Same steps as getCountry for the state view, storing into newprefs.state.
   */
  final String getState()
  {
    TextView tv = (TextView) getActivity().findViewById(R.id.textState);
    String result = tv.getText().toString();
    result = result.substring(result.indexOf(":")+1);
    newprefs.state = result;
    return result;
  }

  /**
   * Same steps for the city view, storing into newprefs.city.
   */
  final String getCity()
  {
    TextView tv = (TextView) getActivity().findViewById(R.id.textCity);
    String result = tv.getText().toString();
    result = result.substring(result.indexOf(":")+1);
    newprefs.city = result;
    return result;
  }

  /**
   * Same steps for the citizenship view, storing into newprefs.citizenship.
   */
  final String getCitizenship()
  {
    TextView tv = (TextView) getActivity().findViewById(R.id.textCitizenship);
    String result = tv.getText().toString();
    result = result.substring(result.indexOf(":")+1);
    newprefs.citizenship = result;
    return result;
  }

  final String getMatId()
  {
    return mListener.getMatId();
  }
}
