package app.support;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Shrinks and fades pages as they move off centre. Pages fully outside [-1, 1] are only hidden,
 * and their scale and translation keep whatever was last set.
 */
public class ZoomPageTransformer implements ViewPager.PageTransformer
{
    private static float MIN_SCALE = 0.85f;
    private static float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View view, float position)
    {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        if (position < -1)
        { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        }
        else if (position <= 1)
        { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // Example: at position 0.1 the scale is max(0.85, 0.9) = 0.9, so each margin is 5% of
            // the page height or width.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            // Left pages shift right and right pages shift left, pulling the shrunken page back
            // toward the centre.
            if (position < 0)
            {
                view.setTranslationX(horzMargin - vertMargin / 2);
            }
            else
            {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            view.setAlpha(MIN_ALPHA +
                    (scaleFactor - MIN_SCALE) /
                            (1 - MIN_SCALE) * (1 - MIN_ALPHA));

        }
        else
        { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
