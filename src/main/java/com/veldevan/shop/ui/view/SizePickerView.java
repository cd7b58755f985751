/*
 * Shows one selectable size label tied to an optional ProductSize; selection, enabled state and
 * elevation all go to the inner label rather than the frame.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.ProductSize;

public class SizePickerView extends FrameLayout {

    @Nullable
    private ProductSize size;
    private TextView labelView;

    public SizePickerView(Context context) {
        super(context);
        initView(context);
    }

    public SizePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SizePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_size_picker, this, true);
        labelView = findViewById(R.id.label);
    }

    @Nullable
    public ProductSize getSize() {
        return size;
    }

    @Override
    public boolean isSelected() {
        // Reads the label's state, not the frame's, to match setSelected.
        return labelView.isSelected();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the label is enabled or disabled; the frame's own enabled state stays unchanged.
        labelView.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        // Guards calls made before initView has assigned labelView.
        if (labelView == null) return;

        labelView.setSelected(selected);
        // A selected label sits flat at elevation 0; unselected ones float.
        labelView.setElevation(selected ? 0 : getResources().getDimensionPixelSize(R.dimen.achat_floating_elevation));
    }

    public void setText(String text, @Nullable ProductSize size) {
        this.labelView.setText(text);
        // The accessibility text wraps the label in the size_regular format.
        this.labelView.setContentDescription(Controller.getInstance().getString(R.string.size_regular, text));
        this.size = size;
    }
}
