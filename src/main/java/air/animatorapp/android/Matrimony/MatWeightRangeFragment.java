package air.animatorapp.android.Matrimony;

import air.animatorapp.android.R;

import java.util.Locale;

/**
 * Dialog for picking a weight range in kg, or "Any". The result is written into the host's
 * textWeightRange view. It is the height picker (same layout and controls) with weights from
 * MIN_WEIGHT to MAX_WEIGHT in place of the heights.
 */
public class MatWeightRangeFragment extends MatHeightRangeFragment {

    // Same range as the weight picker of the profile editor.
    private static final int MIN_WEIGHT = 35;
    private static final int MAX_WEIGHT = 150;

    public MatWeightRangeFragment() {
        // Required empty public constructor
    }

    /**
     * Both ends are inclusive: "35", "36", ... "150".
     */
    @Override
    protected String[] getRangeValues() {
        String[] weights = new String[MAX_WEIGHT - MIN_WEIGHT + 1];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = String.valueOf(MIN_WEIGHT + i);
        }
        return weights;
    }

    @Override
    protected int getRangeViewId() {
        return R.id.textWeightRange;
    }

    @Override
    protected int getRangeLabelId() {
        return R.string.label_weight;
    }

    @Override
    protected String formatRange(String from, String to) {
        return String.format(Locale.getDefault(), "%s Kg - %s Kg", from, to);
    }
}
