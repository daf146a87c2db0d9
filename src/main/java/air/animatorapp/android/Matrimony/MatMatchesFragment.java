/*
 * A ListFragment whose adapter parses the JSON given to createInstance once, in onCreate, into a
 * JMatProfileData and shows its profiles list as rows. The adapter is created in onCreate but
 * attached in onActivityCreated, after the list view exists; the empty text is set there too. Rows
 * reuse a ViewHolder stored as the view's tag. A click passes that row's JMatProfile as an extra
 * to the detail screen.
 */
package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatProfileData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Lists the matches of a search. The search response travels unparsed in the arguments; a row
 * opens MatMatchDetailActivity for that profile.
 */
public class MatMatchesFragment extends ListFragment {
    private static final String TAG = "MatMatchesFragment";

    MatchesAdapter mAdapter;

    /**
     * Keeping the raw JSON in the arguments means a recreated fragment simply parses it again,
     * without needing saved state.
     */
    public static MatMatchesFragment createInstance(String json) {
        MatMatchesFragment f = new MatMatchesFragment();
        Bundle args = new Bundle();
        args.putString("matches", json);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MatchesAdapter();
        mAdapter.parseJson(getArguments().getString("matches"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setEmptyText needs the list's content view, which exists only after onCreateView, so it
        // is called here rather than in onCreate.
        setEmptyText("No matches found!");
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // No header rows are added, so position indexes data.profiles directly.
        JMatProfileData.JMatProfile profile = (JMatProfileData.JMatProfile) mAdapter.getItem(position);
        Intent i = new Intent(getActivity(), MatMatchDetailActivity.class);
        i.putExtra("profile", profile);
        startActivity(i);
    }

    private class ViewHolder {
        public NetworkImageView ivProfileImage;
        public TextView tvName;
        public TextView tvDetails;
    }

    private class MatchesAdapter extends BaseAdapter {
        /**
         * Starts as a freshly built JMatProfileData; parseJson replaces it in onCreate before the
         * adapter is attached.
         */
        JMatProfileData data = new JMatProfileData();

        public void parseJson(String json) {
            // parseJson never returns null: bad or missing JSON gives an empty list.
            data = JMatProfileData.parseJson(json != null ? json : "");
        }

        @Override
        public int getCount() {
            return data.profiles.size();
        }

        @Override
        public Object getItem(int position) {
            return data.profiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;

            // A row is inflated only when the list has none to recycle; the holder caches the
            // three view lookups on the row's tag.
            if (v == null) {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_mat_match, parent, false);

                holder = new ViewHolder();
                holder.ivProfileImage = (NetworkImageView) v.findViewById(R.id.profile_imageview);
                holder.tvName = (TextView) v.findViewById(R.id.textName);
                holder.tvDetails = (TextView) v.findViewById(R.id.textDetails);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            JMatProfileData.JMatProfile profile = data.profiles.get(position);
            holder.tvName.setText(profile.firstname + " " + profile.lastname);
            // For example, age 27, height "5ft 6in" and city Pune give "27 Years, 5ft 6in, Pune".
            holder.tvDetails.setText(profile.age + " Years, " + profile.height + ", " + profile.city);

            // A recycled row receives a null URL when the profile has no image, so it drops the
            // previous profile's picture instead of showing it again.
            if (!TextUtils.isEmpty(profile.profileimage)) {
                holder.ivProfileImage.setImageUrl(profile.profileimage, VanshApp.getInstance().getImageLoader());
            } else {
                holder.ivProfileImage.setImageUrl(null, VanshApp.getInstance().getImageLoader());
            }

            return v;
        }
    }
}
