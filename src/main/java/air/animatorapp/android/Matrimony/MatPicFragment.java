package air.animatorapp.android.Matrimony;

import air.animatorapp.android.Models.JMatAlbumData;
import air.animatorapp.android.R;
import air.animatorapp.android.VanshApp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

/**
 * One page of the photo album: the image of imagepath, full page.
 */
public class MatPicFragment extends Fragment {
    private static final String TAG = "MatPicFragment";

    JMatAlbumData.JMatAlbumImage image;

    /**
     * The image travels in the arguments bundle, so it is restored if the fragment is recreated.
     */
    public static MatPicFragment createInstance(JMatAlbumData.JMatAlbumImage image) {
        MatPicFragment f = new MatPicFragment();
        Bundle args = new Bundle();
        args.putParcelable("image", image);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = getArguments().getParcelable("image");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_mat_pic, container, false);
        NetworkImageView iv = (NetworkImageView) v.findViewById(R.id.imagePic);
        iv.setImageUrl(image.imagepath, VanshApp.getInstance().getImageLoader());
        return v;
    }
}
