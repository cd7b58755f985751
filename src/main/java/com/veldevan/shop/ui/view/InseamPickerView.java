/*
 * Shows a pickable inseam option as a single label, which carries the selected and enabled look
 * and the elevation, while the view keeps the ProductInseam that the label text was set for.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.veldevan.shop.R;
import com.veldevan.shop.model.ProductInseam;

public class InseamPickerView extends FrameLayout {
  /**
   * Set only through setText, together with the label text; null until then.
   */
  private ProductInseam inseam;

  private TextView label;

  public InseamPickerView(Context context) {
    super(context);
    init(context);
  }

  public InseamPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public InseamPickerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater.from(context).inflate(R.layout.inseam_picker_view_layout, this, true);
    label = findViewById(R.id.inseam_picker_view_label);
  }

  public ProductInseam getInseam() {
    return inseam;
  }

  /**
   * Selection lives on the label rather than on this frame, so isSelected reports only what
   * setSelected passed to the label.
   */
  @Override
  public boolean isSelected() {
    return label.isSelected();
  }

  @Override
  public void setEnabled(boolean enabled) {
    // Only the label is enabled or disabled; the frame's own enabled state is unchanged because
    // super is not called.
    label.setEnabled(enabled);
  }

  @Override
  public void setSelected(boolean selected) {
    // The label is null before init has run, so calls made then are ignored.
    if (label == null) {
      return;
    }
    label.setSelected(selected);
    // Selected options lie flat, and unselected ones use the default card elevation.
    if (selected) {
      label.setElevation(0);
    } else {
      int cardElevation = getResources().getDimensionPixelSize(R.dimen.default_card_elevation);
      label.setElevation(cardElevation);
    }
  }

  public void setText(String text, ProductInseam inseam) {
    label.setText(text);
    this.inseam = inseam;
  }
}
