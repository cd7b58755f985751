/*
 * Shows a list of reflected Method objects in a RecyclerView, one row each. Each row is a
 * DebugConfigOverrideItemViewHolder bound to its method and to the single update listener given at
 * construction. setMethods swaps the list and redraws every row.
 */
package com.veldevan.shop.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.DebugConfigOverrideItemViewHolder;
import com.veldevan.shop.util.DebugConfigUpdateListener;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DebugConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private List<Method> methods;
  private final DebugConfigUpdateListener updateListener;

  public DebugConfigAdapter(@NonNull DebugConfigUpdateListener updListener, @NonNull ArrayList<Method> methods) {
    updateListener = updListener;
    this.methods = methods;
  }

  public void setMethods(ArrayList<Method> methods) {
    this.methods = methods;
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return methods.size();
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates this holder type.
    DebugConfigOverrideItemViewHolder itemViewHolder = (DebugConfigOverrideItemViewHolder) holder;
    itemViewHolder.bind(updateListener, methods.get(position));
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_debug_config_override, parent, false);
    return new DebugConfigOverrideItemViewHolder(view);
  }

}
