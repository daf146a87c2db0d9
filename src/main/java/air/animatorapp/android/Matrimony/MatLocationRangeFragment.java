/*
 * Dialog that narrows a partner search by location: a country spinner filled from a bundled JSON
 * resource, plus state and city spinners that appear only when India is chosen. Each choice is
 * reported at once through the host's MatSearchDataListener callbacks, and an empty string stands
 * for a hidden level. India's states and cities come from a POST to the address endpoint and are
 * cached in jad; the state that is picked builds the city list. Ok writes a summary into the host
 * activity's location view and Cancel just closes. Stopping the fragment cancels a pending address
 * request.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JAddresses;
import air.animatorapp.android.Models.JCity;
import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.Models.JState;
import air.animatorapp.android.R;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;
import air.animatorapp.android.VanshApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MatLocationRangeFragment extends DialogFragment
{
  private static final String TAG = "MatLocationRangeFragment";
  private static final String URL_get_addresses = "https://api.example/heads/get_addressjson.php";
  private static final String request_tag_addresses = "addresses_request_tag";

  MatSearchDataListener mListener;
  /**
   * Parsed address data for India; it stays null until a request succeeds, and once it holds
   * states fetchAddresses reuses it instead of asking again.
   */
  JAddresses jad = null;
  /**
   * Country names and codes from the raw resource; parsed only while still null.
   */
  JCountriesData countries = null;
  Spinner spinnerCountry, spinnerState, spinnerCity;
  TextView tvLabelState, tvLabelCity;
  /**
   * Shared Volley queue, fetched on the first address request; onStop uses it to cancel by tag.
   */
  RequestQueue requestQ;

  View.OnClickListener cancelListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      finishMe();
    }
  };

  /**
   * Builds the summary as the label plus either the chosen state and city or, when no state is
   * chosen, the country. State 'S' with city 'C' gives label+'S,C'; a hidden state spinner or
   * 'Any' gives label plus the country name, which can itself be 'Any'. A city of 'Any' is
   * appended as ',Any'.
   */
  View.OnClickListener okListener = new View.OnClickListener() {
    @Override
    public void onClick(View v)
    {
      // The target view belongs to the host activity's layout, not the dialog's, so it is looked
      // up through getActivity.
      TextView tv = (TextView)getActivity().findViewById(R.id.textLocation);
      String title = getResources().getString(R.string.label_location);
      String range = title;

      // The state and city spinners have items only after India's addresses are loaded.
      Object selState = spinnerState.getVisibility() == View.VISIBLE ? spinnerState.getSelectedItem() : null;
      String state = selState == null ? "Any" : selState.toString();
      // Without a state the summary names the country the search uses (or Any).
      range += TextUtils.equals(state, "Any") ? spinnerCountry.getSelectedItem().toString() : state;
      // A city is added only after a real state; getSelectedItem returns null while the city
      // spinner has no adapter or no items.
      if (!TextUtils.equals(state, "Any") && spinnerCity.getSelectedItem() != null) {
        range += ",";
        range += spinnerCity.getSelectedItem().toString();
      }

      SpannableStringBuilder str = new SpannableStringBuilder(range);
      str.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      tv.setText(str);

      finishMe();
    }
  };

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // mListener must be set here, before onCreateView, because showState and showCity call it.
    try {
      mListener = (MatSearchDataListener) activity;
    } catch (ClassCastException e) {
      String str = activity.toString()+" must implement MatSearchDataListener!";
      Log.e(TAG, str);
      throw new ClassCastException(str);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View v = inflater.inflate(R.layout.fragment_mat_location, container, false);

    Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
    Button btnOk = (Button) v.findViewById(R.id.btnOk);
    btnCancel.setOnClickListener(cancelListener);
    btnOk.setOnClickListener(okListener);

    spinnerCountry = (Spinner) v.findViewById(R.id.spinnerCountry);
    spinnerState = (Spinner) v.findViewById(R.id.spinnerState);
    spinnerCity = (Spinner) v.findViewById(R.id.spinnerCity);
    tvLabelState = (TextView) v.findViewById(R.id.label_state);
    tvLabelCity = (TextView) v.findViewById(R.id.label_city);

    // Both extra levels start hidden, which also reports an empty state and city to the listener.
    showState(false);
    showCity(false);

    return v;
  }

  final void showState(boolean show)
  {
    // GONE rather than INVISIBLE, so the hidden label and spinner take no space.
    int visibility = show ? View.VISIBLE : View.GONE;
    tvLabelState.setVisibility(visibility);
    spinnerState.setVisibility(visibility);

    // Hiding the state level clears both the state and the city values.
    if (!show) {
      mListener.onStateSelected("");
      mListener.onCitySelected("");
    }
  }

  final void showCity(boolean show)
  {
    int visibility = show ? View.VISIBLE : View.GONE;
    tvLabelCity.setVisibility(visibility);
    spinnerCity.setVisibility(visibility);
    if (!show) mListener.onCitySelected("");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    // getCountriesList below needs countries to be non-null.
    if (countries == null) loadCountries();

    ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getCountriesList());


    countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerCountry.setAdapter(countryAdapter);

    spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Three cases: 'Any' clears every level, India loads or reuses addresses and shows states,
        // and any other country hides both levels and reports its code from countries.
        String selCountry = spinnerCountry.getSelectedItem().toString();

        if (TextUtils.equals(selCountry, "Any")) {
          showState(false);
          showCity(false);
          mListener.onCountrySelected("Any");
          mListener.onStateSelected("");
          mListener.onCitySelected("");
        } else if (TextUtils.equals(selCountry, "India")) {
          // For India the country is reported only in initStateCityAdapters, once addresses are
          // ready; if the request fails, the listener keeps its previous country.
          fetchAddresses();
        } else {
          showState(false);
          showCity(false);
          mListener.onCountrySelected(countries.getCodeForCountry(selCountry));
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    // The search starts from Any at every level, matching the hidden state and city spinners.
    mListener.onCountrySelected("Any");
    mListener.onStateSelected("");
    mListener.onCitySelected("");
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    Dialog dialog = super.onCreateDialog(savedInstanceState);

    // Hide the header
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    return dialog;
  }

  /**
   * Reads the raw countries resource as text and closes the stream in finally even when reading
   * fails. An IOException leaves json empty, so countries stays null.
   */
  final void loadCountries()
  {
    InputStream is = null;
    String json = "";

    try {
      is = getResources().openRawResource(R.raw.countries);
      json = Utils.loadTextFile(is);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    if (!TextUtils.isEmpty(json)) {
      countries = new JCountriesData();
      countries.parseJson(json);
    }
  }

  @Override
  public void onStop()
  {
    // Only requests carrying the address tag are cancelled, so other requests on the shared queue
    // keep running.
    if (requestQ != null) {
      requestQ.cancelAll(request_tag_addresses);
    }
    if (busy) showBusy(false); // a cancelled request runs no callback to dismiss it
    super.onStop();
  }

  final void finishMe()
  {
    getActivity().onBackPressed();
  }

  /**
   * 'Any' is always first, so position 0 means no country filter.
   */
  private List<String> getCountriesList()
  {
    List<String> list = new ArrayList<>();
    list.add("Any");
    list.addAll(countries.getCountryNames());
    return list;
  }

  private List<String> getStatesList()
  {
    List<String> states = new ArrayList<>();
    states.add("Any");

    for (JState state : jad.states) {
      states.add(state.state_name);
    }

    return states;
  }

  /**
   * Returns an empty list for 'Any' or for a name that matches no state, and otherwise 'Any'
   * followed by that state's cities. Names match case-insensitively and the first matching state
   * wins.
   */
  private List<String> getCityList(String selected_state)
  {
    List<String> cities = new ArrayList<>();

    if (selected_state.equalsIgnoreCase("Any")) return cities;

    for (int i = 0; i < jad.states.size(); i++) {
      JState state = jad.states.get(i);
      if (state.state_name.equalsIgnoreCase(selected_state)) {
        cities.add("Any");
        for (JCity city : state.cities) {
          cities.add(city.city_name);
        }
        return cities;
      }
    }

    return cities;
  }

  private void populateCitySpinner(String state)
  {
    showCity(true);

    // Reuses the adapter made in initStateCityAdapters, so this must run after it; the selection
    // is reset to 0, the 'Any' entry.
    ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerCity.getAdapter();
    adapter.clear();
    adapter.addAll(getCityList(state));
    adapter.notifyDataSetChanged();
    spinnerCity.setSelection(0);
  }

  ////////////////////////////////////////////////////////////
  //
  //    UI RELATED METHODS
  //
  ////////////////////////////////////////////////////////////
  final void showToast(String msg)
  {
    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
  }

  ////////////////////////////////////////////////////////////
  //    INTERNET CONNECTION HANDLER
  ////////////////////////////////////////////////////////////
  final void setupRequestQueue()
  {
    requestQ = VanshApp.getInstance().getRequestQueue();
  }

  private boolean busy = false;

  final void showBusy(boolean flag)
  {
    // busy records whether the progress dialog is showing, so onStop can dismiss it.
    busy = flag;
    if (flag) {
      Progressor.show(getActivity(), "", "Please wait...");
    } else {
      Progressor.dismiss();
    }
  }

  final void checkInternet()
  {
    // Only warns; fetchAddresses sends nothing while offline, so India has to be selected again to
    // make another attempt.
    if (!Utils.isInternetConnected(getActivity())) {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle("Warning");
      builder.setMessage("No Internet Connection!\nTry again.");
      builder.setCancelable(false);
      builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.dismiss();
        }
      });
      AlertDialog alert = builder.create();
      alert.show();
    }
  }

  ////////////////////////////////////////////////////////////
  //
  //    HTTP REQUEST HANDLERS
  //
  ////////////////////////////////////////////////////////////
  final void onAddressLoaded(String json)
  {
    jad = JAddresses.parseJson(json);
    // A null parse result leaves the state and city spinners hidden and reports nothing.
    if (jad != null) {
      initStateCityAdapters();
    }
  }

  /**
   * Builds the state adapter from jad and an empty city adapter, then shows the state level. It
   * runs on a fresh load and on a cached one, so the adapters and listeners are replaced each
   * time.
   */
  final void initStateCityAdapters()
  {
    ////////////////////////////////////////////////////////////////
    //    STATE ADAPTER
    ////////////////////////////////////////////////////////////////
    ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getStatesList());
    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerState.setAdapter(stateAdapter);

    spinnerState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        String selState = spinnerState.getSelectedItem().toString();
        // 'Any' hides the city level and reports an empty city; a real state fills the city
        // spinner first, and then the state itself is reported.
        if (TextUtils.equals("Any", selState)) {
          showCity(false);
        } else {
          populateCitySpinner(selState);
        }
        mListener.onStateSelected(selState);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    ////////////////////////////////////////////////////////////////
    //    CITY ADAPTER
    ////////////////////////////////////////////////////////////////
    ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
    cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerCity.setAdapter(cityAdapter);
    spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        String selCity = spinnerCity.getSelectedItem().toString();
        mListener.onCitySelected(selCity);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
      }
    });

    showState(true);
    // India's code is reported only here, once the state list is usable, with the state starting
    // at Any.
    mListener.onCountrySelected(countries.getCodeForCountry("India"));
    mListener.onStateSelected("Any");
  }

  final void fetchAddresses()
  {
    // Cached data with at least one state skips the network; an empty state list is fetched again.
    if (jad != null && jad.states.size() > 0) {
      initStateCityAdapters();
      return;
    }

    if (!Utils.isInternetConnected(getActivity())) {
      checkInternet();
    } else {
      showBusy(true);
      if (requestQ == null)
        setupRequestQueue();

      StringRequest req = new StringRequest(Request.Method.POST, URL_get_addresses,
                                            new Response.Listener<String>() {
                                              @Override
                                              public void onResponse(String response)
                                              {
                                                showBusy(false);
                                                Log.d(TAG, "SUCCESS RESPONSE: " + response);
                                                onAddressLoaded(response);
                                              }
                                            },
                                            new Response.ErrorListener() {
                                              @Override
                                              public void onErrorResponse(VolleyError error)
                                              {
                                                showBusy(false);
                                                Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
                                                showToast("Error connecting to server!\nPlease check your internet connection and try again.");
                                              }
                                            })
      {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError
        {
          Map<String, String> params = new HashMap<String, String>();
          params.put("get", "address");
          Utils.dumpParams(URL_get_addresses, params);
          return params;
        }
      };

      // The tag lets onStop cancel this request.
      req.setTag(request_tag_addresses);

      // First timeout 10 s, up to 3 retries, backoff multiplier 2: Volley adds the timeout times 2
      // to itself on each retry, giving 10 s, 30 s, 90 s and then 270 s.
      req.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 2.0F));

      requestQ.add(req);
    }
  }
}
