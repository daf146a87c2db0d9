/*
 * Lets the user pick a language from a list fetched from the server and returns the language's id
 * and name as the activity result. Each onStart posts a request, and its response is parsed into
 * ld and shown in the spinner with "All" placed first. onStop cancels pending requests by tag.
 * onClickSubmit checks that an item is selected, maps the name back to an id through ld, and
 * finishes with RESULT_OK.
 */
package air.animatorapp.android;

import air.animatorapp.android.Models.JCasteData;
import air.animatorapp.android.Models.JCommonData;
import air.animatorapp.android.Models.JLanguageData;
import air.animatorapp.android.Models.JReligionData;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCasteActivity extends Activity {
	Spinner spinnerLanguage;
	/**
	 * Fetched lazily from the app on the first fetch, so it is null until then; onStop checks for
	 * null.
	 */
	RequestQueue requestQ;

	 private static final String URL_get_communities  =
                     "https://service.example/heads/get_communityjson.php";
    private static final String request_tag_caste = "caste_request_tag";

    private static final String URL_get_language_list =
                    "https://service.example/heads/get_language_list.php";
    private static final String request_tag_langs = "lang_request_tag";


    private static final String TAG = "SelectCasteActivity";
	 /**
	  * Null until the first successful response. Methods that iterate it need the list to have
	  * loaded.
	  */
	 JLanguageData ld;
	 JReligionData rd;
	 JCasteData cd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_caste);
		spinnerLanguage = (Spinner) findViewById(R.id.spinner_language);
		spinnerLanguage.setEnabled(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetches again each time the screen becomes visible, because onStop cancels any request
		// still in flight.
		fetchLanguageList();
	}

	@Override
	protected void onStop() {
		if (requestQ != null) {
			requestQ.cancelAll(request_tag_caste);
			// The language request is tagged with request_tag_caste, so the first call here is the
			// one that cancels it.
			requestQ.cancelAll(request_tag_langs);
		}
		super.onStop();
	}

	/**
	 * Returns -1 when no spinner item matches. For example, if id "3" maps to "Hindi" at adapter
	 * position 1, the result is 1. An unknown id maps to "", which matches no item.
	 */
	final int getIndexForLanguageId(String id) {
		String lang = getLanguageForId(id);
		ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinnerLanguage
				.getAdapter();
		int index = -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if (TextUtils.equals(lang, adapter.getItem(i))) {
				index = i;
				break;
			}

		return index;
	}

	final String getLanguageForId(String id) {
		// Integer.valueOf throws NumberFormatException for a non-numeric id.
		int lid = Integer.valueOf(id);
		for (JCommonData l : ld.languages)
			if (l.id == lid)
				return l.name;

		return "";
	}

	/**
	 * On a JSONException, the entries parsed before the error are kept and returned.
	 */
	private JLanguageData parseLanguageJson(String json) {
		JLanguageData jl = new JLanguageData();

		try {
			JSONObject jobj = new JSONObject(json);
			JSONArray lang_array = jobj.getJSONArray("languages");
			for (int i = 0; i < lang_array.length(); i++) {
				JSONObject aobj = lang_array.getJSONObject(i);
				int id = aobj.getInt("id");
				String name = aobj.getString("name");
				jl.languages.add(new JCommonData(id, name));
			}

		} catch (JSONException je) {
			je.printStackTrace();
		}

		return jl;
	}

	private List<String> getLanguageList() {
		List<String> ll = new ArrayList<String>();
		// "All" occupies position 0, so spinner positions are one ahead of the ld.languages
		// indices.
		ll.add("All");
		for (JCommonData l : ld.languages)
			ll.add(l.name);

		return ll;
	}

	final String getSelectedLanguageId() {
		String id = "0";
		String lang = spinnerLanguage.getSelectedItem().toString();

		// "All" returns "0" without touching ld. A name not found in ld also falls through to "0";
		// for example, "Hindi" with id 3 gives "3".
		if (lang.equalsIgnoreCase("All"))
			return id;

		for (JCommonData item : ld.languages)
			if (TextUtils.equals(lang, item.name)) {
				id = String.valueOf(item.id);
				break;
			}

		return id;
	}

	final void setupRequestQueue() {
		requestQ = VanshApp.getInstance().getRequestQueue();
	}

	final void showBusy(boolean flag) {
		if (flag)
			Progressor.show(this, "", "Please wait...");
		else
			Progressor.dismiss();
	}

	public void fetchLanguageList() {
		showBusy(true);

		if (requestQ == null)
			setupRequestQueue();

		StringRequest sr = new StringRequest(Request.Method.POST,
				URL_get_language_list, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						ld = parseLanguageJson(response);

						ArrayAdapter<String> langAdapter = new ArrayAdapter<String>(
								SelectCasteActivity.this,
								android.R.layout.simple_spinner_item,
								getLanguageList());
						langAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinnerLanguage.setAdapter(langAdapter);
						showBusy(false);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "ERROR-RESPONSE: " + error.getMessage());
						showToast("Error getting language data!");
						showBusy(false);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("user_id", getMemberId());
				params.put("get", "languages");

				return params;
			}
		};

		// This only warns; the request is still queued and, without a connection, ends in the
		// error listener.
		checkInternet();
		sr.setTag(request_tag_caste);
		// Timeout starts at 10000 ms with up to 3 retries. Each retry adds timeout times 2.0,
		// giving 10000, 30000, 90000 and 270000 ms over at most four attempts.
		sr.setRetryPolicy(new DefaultRetryPolicy(
				10000,
				3,
				2.0F));
		requestQ.add(sr);
	}

	final String getGlobalId()
	{
		return Utils.getGlobalId(this);
	}

	final String getMemberId() {
		return Utils.getMemberId(this);
	}

	final void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	final boolean validateInputs() {
		boolean valid = true;
		// No item when the language list failed to load.
		String lang = spinnerLanguage.getSelectedItem() == null ? null : spinnerLanguage.getSelectedItem().toString();

		// An empty name is rejected the same way as no selection.
		if (lang == null || lang.isEmpty() ) {
			valid = false;
			showToast("Please select a Language!");
		}

		return valid;
	}

	final void checkInternet() {
		if (!Utils.isInternetConnected(this)) {
			// 1. Instantiate an AlertDialog.Builder with its constructor
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle("Warning");
			builder.setMessage("No Internet Connection!\nTry again.");
			// The dialog can be closed only with its Ok button.
			builder.setCancelable(false);

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
				}
			});

			// 3. Get the AlertDialog from create()
			AlertDialog dialog = builder.create();

			dialog.show();
		}
	}

    public void onClickSubmit(View v) {
            if(validateInputs()) {
                Intent data = new Intent();
                // The id comes from getSelectedLanguageId, so "All" is returned as "0".
                data.putExtra("key_search_lang_id", getSelectedLanguageId());
                data.putExtra("key_search_language_name", spinnerLanguage.getSelectedItem().toString());
                setResult(RESULT_OK, data);

                finish();
            }
       }

}
