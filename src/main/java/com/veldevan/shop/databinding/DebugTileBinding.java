package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * Binding over a ScrollView root with three LinearLayout columns and nine rows. Each row is
 * wrapped in its own DebugTileRowBinding.
 */
public final class DebugTileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final DebugTileRowBinding tileRowOne;

  @NonNull
  public final LinearLayout tileColumnOne;

  @NonNull
  public final LinearLayout tileColumnTwo;

  @NonNull
  public final DebugTileRowBinding tileRowTwo;

  @NonNull
  public final DebugTileRowBinding tileRowThree;

  @NonNull
  public final DebugTileRowBinding tileRowFour;

  @NonNull
  public final LinearLayout tileColumnThree;

  @NonNull
  public final DebugTileRowBinding tileRowFive;

  @NonNull
  public final DebugTileRowBinding tileRowSix;

  @NonNull
  public final DebugTileRowBinding tileRowSeven;

  @NonNull
  public final DebugTileRowBinding tileRowEight;

  @NonNull
  public final DebugTileRowBinding tileRowNine;

  private DebugTileBinding(@NonNull ScrollView rootView, @NonNull DebugTileRowBinding tileRowOne,
      @NonNull LinearLayout tileColumnOne, @NonNull LinearLayout tileColumnTwo,
      @NonNull DebugTileRowBinding tileRowTwo, @NonNull DebugTileRowBinding tileRowThree,
      @NonNull DebugTileRowBinding tileRowFour, @NonNull LinearLayout tileColumnThree,
      @NonNull DebugTileRowBinding tileRowFive, @NonNull DebugTileRowBinding tileRowSix,
      @NonNull DebugTileRowBinding tileRowSeven, @NonNull DebugTileRowBinding tileRowEight,
      @NonNull DebugTileRowBinding tileRowNine) {
    this.rootView = rootView;
    this.tileRowOne = tileRowOne;
    this.tileColumnOne = tileColumnOne;
    this.tileColumnTwo = tileColumnTwo;
    this.tileRowTwo = tileRowTwo;
    this.tileRowThree = tileRowThree;
    this.tileRowFour = tileRowFour;
    this.tileColumnThree = tileColumnThree;
    this.tileRowFive = tileRowFive;
    this.tileRowSix = tileRowSix;
    this.tileRowSeven = tileRowSeven;
    this.tileRowEight = tileRowEight;
    this.tileRowNine = tileRowNine;
  }

  @NonNull
  public ScrollView getRootScrollView() {
    return rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false lets parent supply layout params. The method attaches the view itself,
    // so root stays the inflated ScrollView rather than parent.
    View root = inflater.inflate(2131558500, parent, false);
    // attachToParent true requires a non-null parent. If a later lookup fails, the attached view
    // remains in parent when the exception is thrown.
    if (attachToParent) {
      parent.addView(root);
    }
    int id;
    // Twelve lookups run in field order: nine rows and three columns. id always holds the one
    // being checked, so a break names the first missing view.
    missingId: {
      id = 2131362233;
      View tileRowOne = root.findViewById(id);
      if (tileRowOne == null) {
        break missingId;
      }
      // Each row binding is built right after its view is found and before later lookups run. An
      // exception from DebugTileRowBinding.bind propagates past the missing-id message.
      DebugTileRowBinding binding_tileRowOne = DebugTileRowBinding.bind(tileRowOne);

      id = 2131362234;
      LinearLayout tileColumnOne = root.findViewById(id);
      if (tileColumnOne == null) {
        break missingId;
      }

      id = 2131362242;
      LinearLayout tileColumnTwo = root.findViewById(id);
      if (tileColumnTwo == null) {
        break missingId;
      }

      id = 2131362243;
      View tileRowTwo = root.findViewById(id);
      if (tileRowTwo == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowTwo = DebugTileRowBinding.bind(tileRowTwo);

      id = 2131362244;
      View tileRowThree = root.findViewById(id);
      if (tileRowThree == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowThree = DebugTileRowBinding.bind(tileRowThree);

      id = 2131362247;
      View tileRowFour = root.findViewById(id);
      if (tileRowFour == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowFour = DebugTileRowBinding.bind(tileRowFour);

      id = 2131362248;
      LinearLayout tileColumnThree = root.findViewById(id);
      if (tileColumnThree == null) {
        break missingId;
      }

      id = 2131362249;
      View tileRowFive = root.findViewById(id);
      if (tileRowFive == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowFive = DebugTileRowBinding.bind(tileRowFive);

      id = 2131362250;
      View tileRowSix = root.findViewById(id);
      if (tileRowSix == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowSix = DebugTileRowBinding.bind(tileRowSix);

      id = 2131362251;
      View tileRowSeven = root.findViewById(id);
      if (tileRowSeven == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowSeven = DebugTileRowBinding.bind(tileRowSeven);

      id = 2131362252;
      View tileRowEight = root.findViewById(id);
      if (tileRowEight == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowEight = DebugTileRowBinding.bind(tileRowEight);

      id = 2131362253;
      View tileRowNine = root.findViewById(id);
      if (tileRowNine == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowNine = DebugTileRowBinding.bind(tileRowNine);

      // root must be a ScrollView. The constructor takes rows and columns interleaved in exactly
      // this order, matching the field declarations.
      return new DebugTileBinding((ScrollView) root, binding_tileRowOne, tileColumnOne,
          tileColumnTwo, binding_tileRowTwo, binding_tileRowThree, binding_tileRowFour,
          tileColumnThree, binding_tileRowFive, binding_tileRowSix, binding_tileRowSeven,
          binding_tileRowEight, binding_tileRowNine);
    }
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
