/*
 * Builds a size chart panel by inflating its layout into itself as a vertical list and exposing
 * the header, chart, row, column and footer views as public fields for callers to fill. The
 * underlined dismiss text forwards taps to an optional listener. The chart container and the unit
 * detail area each get their own ScrollerTouchListener, so horizontal scrolling inside them is not
 * taken over by a vertical scrolling parent.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldevan.shop.R;
import com.veldevan.shop.util.ViewUtil;

public class SizeChartView extends LinearLayout {

    public View headerView;
    public TextView headerTitle;
    public ViewGroup chartContainer;
    public ViewGroup columnContainer;
    public ViewGroup rowContainer;
    public TextView subtitleView;
    public View footerView;
    public TextView infoLinkView;
    public TextView footerText;
    public View touchScrollView;

    /**
     * Optional; while it is null, dismiss taps are ignored. Also set through setListener.
     */
    public SizeChartViewListener listener;

    public SizeChartView(Context context) {
        super(context);
        initViews(context);
    }

    public SizeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SizeChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with this view as the parent, so the children are attached and the findViewById
        // calls below can reach them.
        inflate(context, R.layout.view_size_chart, this);
        setOrientation(VERTICAL);

        headerView = findViewById(R.id.size_header_view);
        headerTitle = findViewById(R.id.shopping_bag_view_header_textview);
        chartContainer = findViewById(R.id.size_chart_container_view);
        columnContainer = findViewById(R.id.size_chart_column_container_view);
        rowContainer = findViewById(R.id.size_chart_row_container_view);
        subtitleView = findViewById(R.id.subtitle_view);
        footerView = findViewById(R.id.size_footer_container_view);
        infoLinkView = findViewById(R.id.info_text_view);
        TextView dismisser = findViewById(R.id.dismisser);
        // Adds underlining on top of the existing paint flags without clearing them.
        dismisser.setPaintFlags(dismisser.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // dismissClickListener is a field initializer, which Java runs after super() and before
        // initViews, so it is already non-null here.
        dismisser.setOnClickListener(dismissClickListener);
        footerText = findViewById(R.id.footer_text_view);

        // Each container gets a separate listener instance because the listener keeps per-gesture
        // state.
        this.findViewById(R.id.size_chart_container_view).setOnTouchListener(new ScrollerTouchListener(context));
        touchScrollView = this.findViewById(R.id.unit_detail_content);
        touchScrollView.setOnTouchListener(new ScrollerTouchListener(context));

        // Marks the footer text and the info view as headings for accessibility navigation.
        ViewUtil.setAccessibilityHeading(footerText);
        ViewUtil.setAccessibilityHeading(findViewById(R.id.size_chart_info_view));
    }

    private final OnClickListener dismissClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSizeChartClicked();
            }
        }
    };

    public void setListener(SizeChartViewListener listener) {
        this.listener = listener;
    }

    public interface SizeChartViewListener {

        void onSizeChartClicked();
    }

}
