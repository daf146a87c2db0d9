/*
 * Shows an organisation's messages in a swipe-to-refresh list, loading them with a tagged Volley
 * POST while subclasses supply the request parameters, the JSON array name and the handling of
 * clicks and posts. The host activity must implement OrgDataListener: onAttach stores it, onCreate
 * and onActivityCreated read the organisation from it, onCreateView wires the refresh gesture and
 * the post button, and onStart triggers a load when the subclass allows it. Each successful load
 * replaces the adapter's data as a whole, while a posted message is parsed and inserted at the top
 * without a reload. onStop cancels pending loads and closes a busy dialog that is still open.
 */
package air.animatorapp.android.Organizations;

import air.animatorapp.android.Models.JOrgItem;
import air.animatorapp.android.Models.JOrgMessage;
import air.animatorapp.android.Models.JOrgMsgsData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;
import air.animatorapp.android.util.Progressor;
import air.animatorapp.android.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MyOrgMsgsFragment  extends ListFragment implements
		AdapterView.OnItemClickListener {
	
	private static final String TAG = "MyOrgMsgsFragment";

	/**
	 * Every load request carries this tag, so onStop can cancel all of them with one call.
	 */
	private static final String request_tag = "get_msgs_request";
	private static final String URL_get_msgs = "https://api.example/heads/get_officialmsgs.php";

   	
	/**
	 * Row that holds the post button; enableMessagePosting shows or hides it as a whole.
	 */
	ViewGroup actionLayout;
	Button btnPostMsg;
	/**
	 * Organisation whose messages are listed, taken from the host listener; subclasses read its
	 * id, membership and privilege fields from it.
	 */
	JOrgItem mOrgItem;
	/**
	 * Set in onAttach and required before onCreate, which reads the organisation through it.
	 */
	OrgDataListener mListener;

	protected MyOrgMsgsAdapter mAdapter;
	protected SwipeRefreshLayout mSwipeRefresh;

	public enum MSGSTYPE {
		Official, Member
	};

	/*****************************************************************************
	 * ABSTRACT CALLBACKS FOR SUBCLASSES TO IMPLEMENT
	 * ***************************************************************************
	 */

	abstract protected void onClickPostMsg();

	/**
	 * Called from onItemClick with the adapter's message at the tapped row.
	 */
	abstract protected void onClickedMessage(JOrgMessage msg);

	/**
	 * Key of the messages array inside the load response, passed on to JOrgMsgsData.parseJson.
	 */
	abstract protected String getJsonArrayName();

	/**
	 * Runs after each successful load, once the adapter holds the new data and before the refresh
	 * spinner stops.
	 */
	abstract protected void onFinishLoadingMessages();

	/**
	 * Supplies the POST body of a load; Volley calls it when it builds the request body, not when
	 * fetchMessages queues the request.
	 */
	abstract protected Map<String, String> getLoadMessagesParams();

	/**
	 * Checked only in onStart; pull-to-refresh and the refresh menu item load regardless of it.
	 */
	abstract protected boolean canFetchMessages();

	/**
	 * Older platforms call the Activity overload and newer ones the Context overload, so both do
	 * the same cast; a host without OrgDataListener fails at once with a logged
	 * ClassCastException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	    try {
	        mListener = (OrgDataListener) activity;
	    } catch (ClassCastException e) {
	        String msg = activity.toString() + " must implement OrgDataListener!";
	        Log.e(TAG, msg);
	    	throw new ClassCastException(msg);       	
	    }
	}
   
   
   
   /**
    * Same cast as the Activity overload; if both run, they assign the same host twice.
    */
   @Override
   public void onAttach(Context context) {
   	super.onAttach(context);
   	
       try {
           mListener = (OrgDataListener) context;
       } catch (ClassCastException e) {
           String msg = context.toString() + " must implement OrgDataListener!";
           Log.e(TAG, msg);
       	throw new ClassCastException(msg);       	
       }
   }   

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading the organisation here lets subclasses use mOrgItem before onActivityCreated
		// runs.
		mOrgItem = mListener.getMyOrgItem();
		
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_myorg_msgs,
				container, false);

		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh1);        
		mSwipeRefresh.setColorSchemeResources(R.color.color_scheme_1_1, 
				R.color.color_scheme_1_2,
				R.color.color_scheme_1_3,
				R.color.color_scheme_1_4);

		// A swipe starts a load; the spinner is stopped by dataLoaded, by the error listener or by
		// the offline branch of fetchMessages.
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	fetchMessages();
	        }
	    });
		
		
		actionLayout = (ViewGroup) v.findViewById(R.id.layout_action);
		btnPostMsg = (Button) v.findViewById(R.id.btnPostMsg);
		btnPostMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPostMsg();
			}
		});     
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mOrgItem = mListener.getMyOrgItem();
		// The adapter's constructor needs getActivity() for its inflater; it starts with no data,
		// so the list has zero rows until the first load returns.
		mAdapter = new MyOrgMsgsAdapter();
		
		getListView().setAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the screen reloads the list.
		if (canFetchMessages()) {
			fetchMessages();
		}
	}

	@Override
	public void onStop() {
		VanshApp.getInstance().cancelPendingRequests(request_tag);
		// A message post cancelled by the subclass runs no listener, so its busy dialog is
		// dismissed here.
		if (busy) {
			showBusy(false);
		}
		super.onStop();
	}

		
   @Override
   public void onPrepareOptionsMenu(Menu menu) {
         // Assumes the host's options menu contains menu_refresh and menu_search; the search item
         // is collapsed and hidden while this list is shown.
         menu.findItem(R.id.menu_refresh).setEnabled(true);
         MenuItem searchItem = menu.findItem(R.id.menu_search);
         searchItem.collapseActionView();
         searchItem.setVisible(false);
         super.onPrepareOptionsMenu(menu);
   }   
   	
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
   	boolean result = true; // indicate that we have handled menu selections;
   	if (item.getItemId() == R.id.menu_refresh) {
			// Only a swipe turns the spinner on by itself, so a menu refresh turns it on here;
			// fetchMessages or its listeners turn it off.
			mSwipeRefresh.setRefreshing(true);   		
   		fetchMessages();
   	} else {
   		result = super.onOptionsItemSelected(item);
   	}
   	return result;
   }   

	
	
	/**
	 * Requires onCreateView to have run, because actionLayout is bound there.
	 */
	public void enableMessagePosting(boolean flag) {
		if (flag) {
			actionLayout.setVisibility(View.VISIBLE);
		} else {
			actionLayout.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Parses the response as a single message and prepends it, so the new message appears first
	 * without a reload; JSON errors and any other exception are only logged.
	 */
	protected final void onMessagePosted(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			JOrgMessage mItem = JOrgMessage.parseObject(jsonObject);
			mAdapter.addItemTop(mItem);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException je) {
			je.printStackTrace();
			Log.e(TAG, "JSONException WHILE PARSING RESPONSE FROM POST MESSAGE API CALL: " + je.getMessage());
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Exception WHILE PARSING REPONSE FROM POST MESSAGE API CALL: " + ex.getMessage());
		}
	}

	final void showToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Set by showBusy so that onStop knows whether a Progressor dialog is still open.
	 */
	private boolean busy = false;

	final void showBusy(boolean flag) {
		// The flag is recorded before the dialog call, so it changes even when Progressor throws;
		// such exceptions are printed and swallowed.
		busy = flag;
		try {
			if (flag) {

				Progressor.show(getActivity(), "", "Please wait...");
			} else {
				Progressor.dismiss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Unlike the adapter method of the same name, this reloads from the server instead of
	 * redrawing the rows already held.
	 */
	public void notifyDataSetChanged() {
		fetchMessages();
	}

	/**
	 * Volley calls this on the main thread. The adapter takes the new data first, so the subclass
	 * hook sees the new count, and the spinner stops last.
	 */
	final void dataLoaded(String response) {
		mAdapter.parseOrgsJson(response);
		mAdapter.notifyDataSetChanged();
		onFinishLoadingMessages();
		mSwipeRefresh.setRefreshing(false);		
	}

	final void fetchMessages() {
		// When offline, nothing is queued, so the spinner has to be stopped here rather than by a
		// listener.
		if (!Utils.isInternetConnected(getActivity())) {
			showToast("NO INTERNET!\nPlease check you internet connection and try again.");
			mSwipeRefresh.setRefreshing(false);
		} else {
			StringRequest req = new StringRequest(Request.Method.POST, URL_get_msgs,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.e(TAG, "SUCCESS RESPONSE: " + response);
							dataLoaded(response);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "ERROR RESPONSE: " + error.getMessage());
							// On failure the adapter keeps its previous rows; only a toast is
							// shown and the spinner stops.
							showToast("Error getting messages!\nCheck your internet connection and try again.");
							mSwipeRefresh.setRefreshing(false);
						}
					}) {
				@Override
				protected Map<String, String> getParams()
						throws AuthFailureError {
					// Parameters come from the subclass each time Volley builds the body, so they
					// reflect mOrgItem as it is when the request is sent.
					Map<String, String> params = getLoadMessagesParams();
					Utils.dumpParams(URL_get_msgs, params);
					return params;
				}
			};

			// A load still in flight is not cancelled, so two loads can overlap and each response
			// replaces the data in the order it arrives.
			VanshApp.getInstance().addToRequestQueue(req, request_tag, false);
		}
	}
	

   // ********************************************
   // ListView Events
   // ********************************************

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
   	 // The position is the index in the message list, as getItemId also assumes.
   	 JOrgMessage msg = (JOrgMessage) mAdapter.getItem(position);
   	 onClickedMessage(msg);
   }   
	

	
	/**
	 * Backed by the parsed JOrgMsgsData; data stays null until the first successful load, and
	 * getCount treats that as zero rows.
	 */
	protected class MyOrgMsgsAdapter extends BaseAdapter {

	   JOrgMsgsData data = null;
	   LayoutInflater inflater;

	   public MyOrgMsgsAdapter() {
	      inflater = LayoutInflater.from(getActivity());
	   }
	   
	   /**
	    * Replaces every row with the array that the subclass names, taken from the response.
	    */
	   public void parseOrgsJson(String jsonData) {
	   	data = JOrgMsgsData.parseJson(jsonData, getJsonArrayName());
	   	notifyDataSetChanged();   	
	   }

		@Override
		public int getCount() {
	      return (data != null) ? data.messages.size() : 0;
		}

		/**
		 * Inserting at index 0 moves every existing row down by one; the caller must then call
		 * notifyDataSetChanged, as onMessagePosted does.
		 */
		public void addItemTop(JOrgMessage newItem) {
			data.messages.add(0, newItem);
		}
		
		@Override
		public Object getItem(int position) {
	      return (data != null) ?  data.messages.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they shift when addItemTop inserts a row.
			return position;
		}

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
	      // A ViewHolder keeps references to children views to avoid unnecessary calls
	      // to findViewById() on each row.
	      ViewHolder holder;
	      
	      View myview = convertView;

	      
	      // When convertView is not null, we can reuse it directly, there is no need
	      // to re-inflate it. We only inflate a new View when the convertView supplied
	      // by ListView is null.
	      if (myview == null) {
	         myview = inflater.inflate(R.layout.item_list_org_message, parent, false);

	         // Creates a ViewHolder and store references to the children views
	         // we want to bind data to.
	         holder = new ViewHolder();

	         holder.tvPostedBy = (TextView)myview.findViewById(R.id.textPostedBy);
	         holder.tvMessage = (TextView)myview.findViewById(R.id.textMessage);	         
	         holder.tvDatestamp = (TextView)myview.findViewById(R.id.textTimestamp);

	         myview.setTag(holder);
	      } else {
	         // Get the ViewHolder back to get fast access to the TextViews.
	         holder = (ViewHolder) myview.getTag();
	      }

	      // Bind the data efficiently with the holder.
	      JOrgMessage rowItem = (JOrgMessage)getItem(position);

	      // Author, text and date are shown exactly as the server sent them, without formatting.
	      holder.tvPostedBy.setText(rowItem.posted_by);
	      holder.tvMessage.setText(rowItem.message);	      
	     
	      holder.tvDatestamp.setText(rowItem.date);

	      return myview;
	   }

	   private class ViewHolder {
	      public TextView tvPostedBy;
	      public TextView tvMessage;
	      public TextView tvDatestamp;
	   }
	}
	
}
