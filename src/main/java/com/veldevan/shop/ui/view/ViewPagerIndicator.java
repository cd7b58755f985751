/*
 * Draws one dot per ViewPager page and highlights the dot of the selected page. Dot size, spacing
 * and colours come from XML attributes, or from defaults of 40 px with white and light grey.
 * attachToPager registers a page listener and builds the dots. When there is more than one page,
 * it runs a one-time pre-draw check that shrinks the spacing, or the spacing and the size, so the
 * dots fit the width.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.veldevan.shop.R;

/**
 * A simple implementation of the ViewPagerIndicator design pattern
 */
public class ViewPagerIndicator extends LinearLayout {
    /**
     * Holds one view per adapter page at the time of the last rebuild. The page listener indexes
     * into it by position.
     */
    private View[] dots;
    private int currentPage;
    private ShapeDrawable selectedDot;
    private ShapeDrawable unselectedDot;
    private Drawable customSelectedDot;
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            currentPage = position;

            for (int i = 0; i < dots.length; i++) {
                View dot = dots[i];
                Drawable backgroundResource = position == i ?
                        (customSelectedDot == null ? selectedDot : customSelectedDot) :
                        unselectedDot;
                // When a custom selected drawable is set, it takes the place of the oval for the
                // selected dot.
                dot.setBackground(backgroundResource);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };
    private int dotSpacing;
    private int dotSize;

    public ViewPagerIndicator(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void rebuildDots(final ViewPager viewPager) {
        removeAllViews();

        final int dotsCount = viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        dots = new View[dotsCount];

        // Every dot shares one LayoutParams object. Each dot gets the margin on both sides, so
        // each dot takes dotSize plus twice dotSpacing of width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(dotSpacing, 0, dotSpacing, 0);

        final int currentItem = viewPager.getCurrentItem();

        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new View(getContext());
            dots[i].setBackground(i == currentItem ?
                    (customSelectedDot == null ? selectedDot : customSelectedDot) : unselectedDot);
            dots[i].setLayoutParams(params);
            addView(dots[i]);
        }
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        int selectedColor = Color.WHITE;
        int unselectedColor = Color.LTGRAY;
        dotSize = 40;
        dotSpacing = 40;

        if (attrs != null) {
            // The TypedArray is recycled in finally even if a read throws. Attributes that are
            // absent keep the same defaults as the no-attrs path.
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.attrsEight, 0, 0);

            try {
                dotSize = array.getDimensionPixelSize(2, 40);
                selectedColor = array.getColor(4, Color.WHITE);
                customSelectedDot = array.getDrawable(5);
                unselectedColor = array.getColor(7, Color.LTGRAY);
                dotSpacing = array.getDimensionPixelSize(3, 40);
            }
            finally {
                array.recycle();
            }
        }

        setOrientation(HORIZONTAL);

        selectedDot = new ShapeDrawable(new OvalShape());
        selectedDot.setIntrinsicHeight(dotSize);
        selectedDot.setIntrinsicWidth(dotSize);
        selectedDot.getPaint().setColor(selectedColor);

        unselectedDot = new ShapeDrawable(new OvalShape());
        unselectedDot.setIntrinsicHeight(dotSize);
        unselectedDot.setIntrinsicWidth(dotSize);
        unselectedDot.getPaint().setColor(unselectedColor);
    }

    public void attachToPager(final ViewPager viewPager) {
        // Removing the listener before adding it keeps repeated attach calls from registering it
        // twice.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);

        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("You must set the adapter before attaching the pager indicator");
        }

        rebuildDots(viewPager);

        if (viewPager.getAdapter().getCount() > 1) {
            // Width is only known after layout, so the fit check waits for the first pre-draw. It
            // removes itself at once, so it runs only once, even when it exits early because the
            // width is negative.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    final int numOfDots = viewPager.getAdapter().getCount();
                    final float paddingHoz = getPaddingStart() + getPaddingEnd();
                    final float totalDotSize = dotSize * numOfDots;
                    final float totalDotSpaces = dotSpacing * (numOfDots * 2);
                    final float wouldExceedWidth = totalDotSize + totalDotSpaces;
                    final float maxWidth = getWidth() - paddingHoz;
                    if (maxWidth < 0) return true;
                    // For example, 5 dots of 40 with spacing 40 need 5·40 + 40·10 = 600. A width
                    // of 400 gives spacing (400 − 200)/10 = 20. A width of 100 gives a negative
                    // spacing, so dotSize and spacing both become 100/15 = 6, which needs 90.
                    if (wouldExceedWidth > maxWidth) {
                        dotSpacing = (int)((maxWidth - (numOfDots * dotSize)) / (numOfDots * 2));
                        if (dotSpacing <= 0) {
                            dotSize = (int)(maxWidth / (numOfDots * 3));
                            dotSpacing = dotSize;
                        }
                        rebuildDots(viewPager);
                        // Returning false cancels this frame so the rebuilt dots are drawn in the
                        // next one.
                        return false;
                    }
                    return true;
                }
            });
        }
    }
}
