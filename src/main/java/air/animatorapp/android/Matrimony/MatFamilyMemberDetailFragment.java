/*
 * Shows one family member's fields, received as a Parcelable argument, and offers Edit and Delete.
 * Delete runs in two passes through deleteMember. The first pass opens a confirmation dialog,
 * whose Delete button sets deleteConfirmed and calls deleteMember again. The second pass clears
 * the flag and, if the device is online, POSTs the member's autonum to the delete endpoint. The
 * request is tagged so onStop can cancel it, and on success the host
 * MatManageFamilyMembersActivity is told which member was deleted.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JFamilyMember;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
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

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MatFamilyMemberDetailFragment extends Fragment {
    private static final String TAG = "MatFamilyMemberDetailFragment";

    JFamilyMember member;
    /**
     * True only between the dialog's Delete press and the second deleteMember pass, which resets
     * it before sending.
     */
    private boolean deleteConfirmed = false;

    public static final String URL_delete_member = "https://api.example/heads/delete_familyinfo.php";
    /**
     * Used both when queuing the delete request and when cancelling it in onStop.
     */
    public static final String request_tag = "delete_member_request_tag";

    public static MatFamilyMemberDetailFragment createInstance(JFamilyMember fm) {
        MatFamilyMemberDetailFragment f = new MatFamilyMemberDetailFragment();
        Bundle args = new Bundle();
        // The key "member" must match the one read back in onCreate.
        args.putParcelable("member", fm);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        member = args.getParcelable("member");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_mat_family_member_detail, container, false);
        setFieldValue(v, R.id.textRelativeName, member.relation_name);
        setFieldValue(v, R.id.textEducation, member.education);
        setFieldValue(v, R.id.textRelationType, member.relationtype);
        StringBuilder sb = new StringBuilder();
        // Each non-empty value is followed by a newline: profession "P", an empty company and
        // designation "D" give "P\nD\n".
        if (!TextUtils.isEmpty(member.profession)) {
            sb.append(member.profession);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(member.companyname)) {
            sb.append(member.companyname);
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(member.designation)) {
            sb.append(member.designation);
            sb.append("\n");
        }
        setFieldValue(v, R.id.textDetails, sb.toString());
        
        final Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset so that every tap goes through the confirmation dialog first.
                deleteConfirmed = false;
                deleteMember();
            }
        });
        
        final Button btnEdit = (Button) v.findViewById(R.id.btnEdit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMember();
            }
        });
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels an in-flight delete so its callbacks do not run against a stopped fragment; its
        // busy indicator is dismissed here instead.
        VanshApp.getInstance().cancelPendingRequests(request_tag);
        if (busy) showBusy(false);
    }

    final void setFieldValue(View parent, int ctlID, String value) {
        TextView tv = (TextView) parent.findViewById(ctlID);
        tv.setText(value);
    }

    final MatManageFamilyMembersActivity getParentActivity() {
        // The host must be a MatManageFamilyMembersActivity, or this cast throws.
        return (MatManageFamilyMembersActivity) getActivity();
    }

    final void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private boolean busy = false;

    final void showBusy(boolean show) {
        // Recorded so that onStop dismisses the indicator only while this fragment has it showing.
        busy = show;
        if (show)
            Progressor.show(getActivity(), "", "Please wait...");
        else
            Progressor.dismiss();
    }

    final void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Family Member?");
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        String msg = String.format(Locale.getDefault(), "Member: %s\nRelation: %s\n\nDelete this family member?", member.relation_name, member.relationtype);
        builder.setMessage(msg);
        // Not cancelable, so only Delete or Cancel closes the dialog.
        builder.setCancelable(false);

        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteConfirmed = true;
                deleteMember();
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

    final void onMemberDeleted() {
        showToast("Successfully deleted family member: " + member.relation_name + " (" + member.relationtype + ")" );
        // The parent receives the same member object that was shown and deleted.
        getParentActivity().onMemberDeleted(member);
    }

    final void editMember() {
        // Backs out of this screen first, then asks the host to open editing for the same member.
        getParentActivity().onBackPressed();
        getParentActivity().onClickEditFamilyMember(member);
    }

    final void deleteMember() {
        if (!deleteConfirmed) {
            confirmDelete();
        }
        else {
            deleteConfirmed = false;
            // Offline, only a toast is shown; the flag is already cleared, so the next tap asks
            // for confirmation again.
            if (!Utils.isInternetConnected(getActivity())) {
                showToast("No internet connection!\nPlease connect to internet and try again.");
            }
            else {
                showBusy(true);

                StringRequest req = new StringRequest(Request.Method.POST, URL_delete_member, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        showBusy(false);
                        Log.d(TAG, "SUCCESS.RESPONSE: " + response);
                        // Any successful response counts as a deletion; the body is only logged,
                        // not checked.
                        onMemberDeleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showBusy(false);
                        Log.e(TAG, "ERROR.RESPONSE: " + error.getMessage());
                        // Every network or server error gives the same toast, and the member stays
                        // on screen.
                        showToast("Error connecting to server!\nPlease check your internet connection and try again.");
                    }
                })
                {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // The server identifies the row by autonum, and delete=yes is sent with
                        // it.
                        params.put("autonum", String.valueOf(member.autonum));
                        params.put("delete", "yes");
                        Utils.dumpParams(URL_delete_member, params);
                        return params;
                    }
                };
                // Tagged with request_tag so that onStop can cancel it.
                VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
            }
        }
    }
}
