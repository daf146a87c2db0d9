package air.animatorapp.android;

import air.animatorapp.android.Models.JCountriesData;
import air.animatorapp.android.util.Progressor;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class OTPFragment extends Fragment {
    private static final String TAG = "OTPFragment";

    private static final String URL_resend_otp = "https://server.example/heads/resendOTP.php";
    private static final String URL_send_otp = "https://server.example/heads/verifyOTP.php";
    private static final String URL_update_phone = "https://server.example/heads/update_phonenumber.php";

    private static final String tag_request = "tag_request_send_otp";
    private static final String tag_request_resend = "tag_request_resend_otp";
    private static final String tag_update_phone = "tag_update_phone";

    JCountriesData countries = null;

    EditText editOTP;
    EditText editNewPhone;
    ViewGroup layoutNewNumber;
    Spinner spinnerCountry;
    Button btnChangeNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_otp, container, false);

        editOTP = (EditText) rootView.findViewById(R.id.edit_otp);
        editNewPhone = (EditText) rootView.findViewById(R.id.edit_new_phonenumber);
        layoutNewNumber = (ViewGroup) rootView.findViewById(R.id.layout_newnumber);
        spinnerCountry = (Spinner) rootView.findViewById(R.id.spinner_country);

        Button btnSubmit = (Button) rootView.findViewById(R.id.btn_submit);
        Button btnResend = (Button) rootView.findViewById(R.id.btn_resend);
        btnChangeNumber = (Button) rootView.findViewById(R.id.btn_change_number);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSubmit();
            }
        });

        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickResend();
            }
        });

        btnChangeNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickChangePhoneNumber();
            }
        });

        return rootView;
    }

    /**
     * Loads JSON list of countries with their corresponding codes
     * into a JCountriesData instance and stores it in the field 'countries'.
     */

    final void loadCountries() {
        //READ the countries JSON from the raw resource and parse it
        InputStream is = null;
        String json = "";
        try {
            is = getResources().openRawResource(R.raw.countries);
            json = loadTextFile(is);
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

    /**
     * Loads a text stream into a UTF-8 string by reading it in chunks;
     * here it loads the input stream from the raw resource directory
     */

    private String loadTextFile(InputStream inputStream) throws IOException {
        //COLLECTS THE STREAM'S CONTENT
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int size;
        //READ BUFFER
        byte[] buffer = new byte[4096];

        while ((size = inputStream.read(buffer)) > 0)
            byteArrayOutputStream.write(buffer, 0, size);

        //CONVERT THE BUFFER INTO A STRING AND RETURN IT
        return new String(byteArrayOutputStream.toByteArray(), "UTF8");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        VanshApp.getInstance().cancelPendingRequests(tag_request);
        VanshApp.getInstance().cancelPendingRequests(tag_request_resend);
        VanshApp.getInstance().cancelPendingRequests(tag_update_phone);
        super.onStop();
    }

    /*
     * A convenience method for getting the user ID from the hosting activity.
     */

    final String getUserId() {
        AddIndividualActivity activity = (AddIndividualActivity) getActivity();
        return activity.getMemberId();
    }

    /*
     * This method is called after user clicks RESEND button
     * it merely calls the resendOTP() method passing it the current user ID
     */

    final void onClickResend() {
        String userid = getUserId();
        resendOTP(userid);
    }

    /*
     * This method is called after user clicks the SUBMIT button here
     * first we check the user has filled the OTP text box - if not then show error message
     * second, we send the OTP to the server for verification.
     */

    final void onClickSubmit() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        String otp = editOTP.getText().toString();
        if (TextUtils.isEmpty(otp)) {
            Toast.makeText(getActivity(), "Please enter the OTP that you have received by SMS.", Toast.LENGTH_LONG).show();
        }
        else {
            String userid = ((AddIndividualActivity)getActivity()).getMemberId();
            submitOTP(userid, otp);
        }
    }

    /*
     * This is a shortcut method for displaying the toast.
     */

    final void showToast(String msg, int duration) {
        Toast.makeText(getActivity(), msg, duration).show();
    }

    /*
     * Posts the entered OTP to the server, which verifies it and returns a result code.
     */

    final void submitOTP(final String user_id, final String otp) {
        StringRequest sRE = new StringRequest(Request.Method.POST, URL_send_otp,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        log("verifyOTP.php SUCCESS.RESPONSE: " + response);
                        Progressor.dismiss();

                        checkResponse(response);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("verifyOTP.php FAIL.RESPONSE: " + error.getMessage());
                        Progressor.dismiss();
                        showToast("Error verifying OTP!\nCheck your internet connection and try again.", Toast.LENGTH_LONG);
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("user_id", user_id);
                map.put("OTP", otp);
                map.put("verify", "yes");
                return map;
            }
        };

        Progressor.show(getActivity(), "", "Please wait...");
        VanshApp.getInstance().addToRequestQueue(sRE, tag_request, false);
    }

    /*
     * The server returns a numeric code upon comparing the OTP.
     * 0 means the OTP matches - the activity is notified of the successful verification.
     * 1 means the entered OTP does not match - show error in that case.
     * Other codes are ignored; a non-numeric response is only logged.
     */
    final void checkResponse(String response) {
        try {
            int code = Integer.valueOf(response);

            if (code == 0) {
                AddIndividualActivity activity = (AddIndividualActivity)getActivity();
                activity.otpVerificationSuccess();
            }

            else if (code == 1) {
                showToast("OTP does not match!\nPlease enter correct OTP.", Toast.LENGTH_LONG);
            }
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /*
     * Request for resending the OTP from the server - it is done by simply posting the user id to the respective PHP page
     *
     */

    final void resendOTP(final String user_id) {
        StringRequest sRE = new StringRequest(Request.Method.POST, URL_resend_otp,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        log("resendOTP.php SUCCESS.RESPONSE: " + response);
                        Progressor.dismiss();

                        showToast(response, Toast.LENGTH_LONG);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("verifyOTP.php FAIL.RESPONSE: " + error.getMessage());
                        Progressor.dismiss();
                        showToast("Error resending OTP!\nCheck your internet connection and try again.", Toast.LENGTH_LONG);
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("user_id", user_id);
                map.put("resend", "OTP");
                return map;
            }
        };

        Progressor.show(getActivity(), "", "Please wait...");
        VanshApp.getInstance().addToRequestQueue(sRE, tag_request_resend, false);
    }

    /*
     * On the first click this shows the hidden country code spinner and the new number text box;
     * on the next click the entered number is validated, prefixed with the country code
     * and sent to the server.
     */

    final void onClickChangePhoneNumber() {
        if (layoutNewNumber.getVisibility() == View.GONE) {
            layoutNewNumber.setVisibility(View.VISIBLE);
            btnChangeNumber.setText(R.string.btn_title_update_number);

            if (countries == null) {
                loadCountries();
            }

            // Creating adapter for spinner
            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, countries.getCountryNames());

            // Drop down layout style
            countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinnerCountry.setAdapter(countryAdapter);
            spinnerCountry.setSelection(countries.getIndexForCountry("India"));
        }

        else {
            String newnumber = editNewPhone.getText().toString().trim();
            if (newnumber == null || newnumber.isEmpty()) {
                showToast("Please enter new phone number!", Toast.LENGTH_LONG);
                return;
            }
            if (!TextUtils.isDigitsOnly(newnumber)) {
                showToast("Please enter only digits in phone number.", Toast.LENGTH_LONG);
                return;
            }

            if (countries == null) {
                loadCountries();
            }

            String code = countries.getCodeForCountry(spinnerCountry.getSelectedItem().toString().trim());
            newnumber = code.trim() + "-" + newnumber.trim();

            log("SENDING NEW NUMBER TO UPDATE: " + newnumber);

            updatePhoneNumber(newnumber);
        }
    }

    /*
     * Posts the new phone number of the current user to the server
     * and shows the server's response as a toast.
     */

    final void updatePhoneNumber(final String phonenumber) {
        StringRequest sRE = new StringRequest(Request.Method.POST, URL_update_phone,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        log("UPDATE PHONE RESPONSE SUCCESS: " + response);
                        Progressor.dismiss();

                        showToast(response, Toast.LENGTH_LONG);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("UPDATE PHONE RESPONSE ERROR: " + error.getMessage());
                        Progressor.dismiss();
                        showToast("Error updating phone number!\nCheck your internet connection andr try again.", Toast.LENGTH_LONG);
                    }
                }

        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                map.put("user_id", getUserId());
                map.put("phonenumber", phonenumber);
                map.put("update", "phone");
                return map;
            }
        };

        Progressor.show(getActivity(), "", "Please wait...");
        VanshApp.getInstance().addToRequestQueue(sRE, tag_update_phone);
    }

    private void log(String message) {
        Log.d(TAG, message);
    }

}
