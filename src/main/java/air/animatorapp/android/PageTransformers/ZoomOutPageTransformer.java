package air.animatorapp.android.PageTransformers;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades a page as it moves away from the centre of the ViewPager.
 * position is 0 for the centred page, -1 / 1 for a page one full width to the left / right.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            // Off screen on either side.
            page.setAlpha(0f);
            return;
        }

        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        // Shrinking leaves a gap between the pages; move each page towards the centre to close it.
        float horzMargin = page.getWidth() * (1 - scale) / 2;
        float vertMargin = page.getHeight() * (1 - scale) / 2;
        if (position < 0) {
            page.setTranslationX(horzMargin - vertMargin / 2);
        } else {
            page.setTranslationX(-horzMargin + vertMargin / 2);
        }

        page.setScaleX(scale);
        page.setScaleY(scale);
        // Full alpha at the centre, MIN_ALPHA at MIN_SCALE.
        page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
