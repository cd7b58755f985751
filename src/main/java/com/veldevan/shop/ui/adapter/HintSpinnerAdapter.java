/*
 * Spinner adapter that shifts the given items down by one so that position 0 holds a hint. The
 * closed spinner shows the hint in hint colour until an item is chosen, and the drop-down
 * collapses the hint row so it cannot be picked. getLabel maps a position to its value when a
 * values array is given, otherwise to the item text.
 */
package com.veldevan.shop.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.R;

/**
 * Simple adapter to implement a spinner with a "hint" value.
 */

public class HintSpinnerAdapter extends BaseAdapter {

    private final String[] items;
    private final String hint;
    /**
     * Optional array parallel to items; when present it must be at least as long, since getLabel
     * indexes it with the same position - 1.
     */
    private final String[] values;

    public HintSpinnerAdapter(@NonNull String[] items, @Nullable String[] values, @NonNull String hint) {
      this.items = items;
      this.values = values;
      this.hint = hint;
    }

  @NonNull
  public String getLabel(int position) {
      String label;
      if (position == 0) {
        label = hint;
      } else if (values != null) {
        label = values[position - 1];
      } else {
        label = items[position - 1];
      }
      return label;
  }

    @Override
    public int getCount() {
      // One extra row for the hint at position 0.
      return items.length + 1;
    }

    @Override
    @NonNull
    public View getDropDownView(int position, @NonNull View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.dropdown_item, parent, false);
        // Zero height, margins and padding together with GONE remove the hint row from the open
        // list entirely.
        if (position == 0) {
            ViewGroup.LayoutParams params = textView.getLayoutParams();
            params.height = 0;
            if (params instanceof ViewGroup.MarginLayoutParams) {
              ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
              marginParams.topMargin = 0;
              marginParams.bottomMargin = 0;
            }
            textView.setLayoutParams(params);
            textView.setPadding(0, 0, 0, 0);
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(items[position-1]);
        }
        return textView;
    }

    @Override
    @NonNull
    public Object getItem(int position) {
        return position == 0 ? hint : items[position-1];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    @NonNull
    public View getView(int position, @NonNull View convertView, @NonNull ViewGroup parent) {
        TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_item, parent, false);
        textView.setText(position == 0 ? hint : items[position-1]);

        Context context = parent.getContext();
        // The hint uses the hint colour and real items the primary colour, so an unchosen spinner
        // looks empty.
        if (position == 0) {
          textView.setText(hint);
          textView.setTextColor(context.getResources().getColor(R.color.ll_text_hint, context.getTheme()));
        } else {
          textView.setText(items[position-1]);
          textView.setTextColor(context.getResources().getColor(R.color.ll_text_primary,context.getTheme()));
        }

      return textView;
    }
}
