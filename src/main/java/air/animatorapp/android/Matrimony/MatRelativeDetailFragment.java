/*
 * Shows one relative's name, phone number and optional details, taken from a JMatRelative passed
 * in as a fragment argument, and offers edit and delete. Delete passes through deleteRelative
 * twice. The first call, with deleteConfirmed false, only opens a confirmation dialog. The
 * dialog's Delete button sets the flag and calls back in, which sends a Volley POST identifying
 * the relative by autonum. On success the host MatManageRelativesActivity is told through
 * onRelativeDeleted.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatRelative;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatRelativeDetailFragment extends Fragment {
    public static final String URL_delete_relative = "https://server.example/heads/delete_relatives.php";
    /**
     * The same tag is used to queue the delete and to cancel it in onStop.
     */
    public static final String request_tag = "delete_relative_request_tag";
    private static final String TAG = "MatRelativeDetailFragmemnt";
    JMatRelative relative;
    /**
     * Gate for deleteRelative: false means ask first, true means send now. It is reset on every
     * button tap, on Cancel and just before sending.
     */
    private boolean deleteConfirmed = false;

    /**
     * Stores the relative under the key that onCreate reads back, so the fragment needs arguments
     * set this way.
     */
    public static MatRelativeDetailFragment createInstance(JMatRelative relativeInfo) {
        MatRelativeDetailFragment fragment = new MatRelativeDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable("key_argument_relative", relativeInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relative = getArguments().getParcelable("key_argument_relative");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_relative_detail, container, false);
        setFieldValue(v, R.id.textRelativeName, relative.relativename);
        setFieldValue(v, R.id.textPhoneNumber, relative.relativephone);
        // An empty relativeinfo leaves textDetails showing whatever the layout sets.
        if(!TextUtils.isEmpty(relative.relativeinfo)) {
            setFieldValue(v, R.id.textDetails, relative.relativeinfo);
        }
        
        Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag first makes every tap go through the confirmation dialog.
                deleteConfirmed = false;
                deleteRelative();
            }
        });

        Button btnEdit = (Button) v.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editRelative();
            }
        });
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops a pending delete so its callbacks don't run after the fragment has stopped; its
        // busy indicator is dismissed here instead.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        if (busy) showBusy(false);
    }

    final void setFieldValue(View parent, int id, String data) {
        TextView tv = (TextView) parent.findViewById(id);
        tv.setText(data);
    }

    /**
     * The cast requires the host to be MatManageRelativesActivity; edit and delete both call into
     * it.
     */
    final MatManageRelativesActivity getParentActivity() {
        return (MatManageRelativesActivity) getActivity();
    }
    
    final void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Records whether the progress dialog is showing, so onStop dismisses it only when needed.
     */
    private boolean busy = false;

    final void showBusy(boolean flag) {
        busy = flag;
        if(flag) {
            Progressor.show(getActivity(), "", "Please wait...");    
        }
        else {
            Progressor.dismiss();
        }
    }
    
    final void editRelative() {
        // Back is pressed first to take this detail view off screen, and then the host opens its
        // editor for the same relative.
        getParentActivity().onBackPressed();
        getParentActivity().onClickEditRelative(relative);
    }

    final void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Relative?");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        String msg = String.format(Locale.getDefault(), 
                "Name: %s\nContact No: %s\n\nDelete this relative?", relative.relativename, relative.relativephone);
        builder.setMessage(msg);
        // Not cancelable, so the dialog closes only through Delete or Cancel.
        builder.setCancelable(false);
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteConfirmed = true;
                deleteRelative();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteConfirmed = false;
            }
        });
        builder.create().show();
    }
    
    final void onRelativeDeleted() {
        // Shows the toast before the host is told, while this fragment still has its activity.
        showToast("Successfully deleted relative: " + relative.relativename + " (" + relative.relativephone + ")");
        getParentActivity().onRelativeDeleted(relative);
    }
    
    final void deleteRelative() {
        if(!deleteConfirmed) {
            confirmDelete();
        }
        else {
            // Cleared before sending, so a later tap starts again with the dialog.
            deleteConfirmed = false;
            if(!Utils.isInternetConnected(getActivity())) {
                showToast("No internet connection!\nPlease connect to internet and try again.");
            }
            else {
                showBusy(true);
                StringRequest req = new StringRequest(Request.Method.POST, URL_delete_relative,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showBusy(false);
                                Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                                onRelativeDeleted();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                showBusy(false);
                                Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                                showToast("Error connecting to server!\nPlease check your internet connection and try again.");
                            }
                        }
                        ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // autonum identifies the record on the server, and "delete"="yes" asks for
                        // its removal.
                        params.put("autonum", String.valueOf(relative.autonum));
                        params.put("delete", "yes");
                        Utils.dumpParams(URL_delete_relative, params);
                        return params;
                    }
                };
                // Queued under request_tag so onStop can cancel it.
                VanshApp.getInstance().addToRequestQueue(req, request_tag);
            }
        }
    }
}
