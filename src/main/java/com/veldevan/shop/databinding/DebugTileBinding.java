/*
 * Inflates a fixed layout whose root is a ScrollView and exposes its children as typed fields:
 * three LinearLayouts and nine row views, each wrapped in its own DebugTileRowBinding. inflate
 * builds the tree, optionally adds it to parent, then walks twelve IDs in a fixed order, binding
 * each row as soon as it is found. The first missing ID stops the walk and is reported in a
 * NullPointerException, and no binding is returned in that case. getRootScrollView and getRoot
 * return the same root.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class DebugTileBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Row fields hold DebugTileRowBinding objects built from the found views, not the views
   * themselves.
   */
  @NonNull
  public final DebugTileRowBinding debugCanRender;

  /**
   * tileColumnOne, tileColumnTwo and debugTags are the only children stored as raw views rather
   * than row bindings.
   */
  @NonNull
  public final LinearLayout tileColumnOne;

  @NonNull
  public final LinearLayout tileColumnTwo;

  @NonNull
  public final DebugTileRowBinding debugRawTileType;

  @NonNull
  public final DebugTileRowBinding debugRoute;

  @NonNull
  public final DebugTileRowBinding debugSubtitle;

  @NonNull
  public final LinearLayout debugTags;

  @NonNull
  public final DebugTileRowBinding debugTagsCanRender;

  @NonNull
  public final DebugTileRowBinding debugTileType;

  @NonNull
  public final DebugTileRowBinding debugTitle;

  @NonNull
  public final DebugTileRowBinding tileRowEight;

  @NonNull
  public final DebugTileRowBinding debugVariant;

  /**
   * Nine parameters share the DebugTileRowBinding type, so swapping two would still compile; keep
   * this order aligned with the constructor call in inflate.
   */
  private DebugTileBinding(@NonNull ScrollView rootView, @NonNull DebugTileRowBinding debugCanRender,
      @NonNull LinearLayout tileColumnOne, @NonNull LinearLayout tileColumnTwo,
      @NonNull DebugTileRowBinding debugRawTileType, @NonNull DebugTileRowBinding debugRoute,
      @NonNull DebugTileRowBinding debugSubtitle, @NonNull LinearLayout debugTags,
      @NonNull DebugTileRowBinding debugTagsCanRender, @NonNull DebugTileRowBinding debugTileType,
      @NonNull DebugTileRowBinding debugTitle, @NonNull DebugTileRowBinding tileRowEight,
      @NonNull DebugTileRowBinding debugVariant) {
    this.rootView = rootView;
    this.debugCanRender = debugCanRender;
    this.tileColumnOne = tileColumnOne;
    this.tileColumnTwo = tileColumnTwo;
    this.debugRawTileType = debugRawTileType;
    this.debugRoute = debugRoute;
    this.debugSubtitle = debugSubtitle;
    this.debugTags = debugTags;
    this.debugTagsCanRender = debugTagsCanRender;
    this.debugTileType = debugTileType;
    this.debugTitle = debugTitle;
    this.tileRowEight = tileRowEight;
    this.debugVariant = debugVariant;
  }

  /**
   * Typed alternative to getRoot for callers that need ScrollView methods; both return the same
   * object.
   */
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
    // attachToRoot is false so the returned view is the layout root itself, which the ScrollView
    // cast needs; parent, if given, only supplies layout params.
    View root = inflater.inflate(2131558500, parent, false);
    // A true flag with a null parent fails at addView. Attaching happens before any lookup, so a
    // later missing-view error leaves the tree attached.
    if (attachToParent) {
      parent.addView(root);
    }
    int id;
    missingId: {
      // Each step sets id before searching, so on a null result the break carries that ID to the
      // error path.
      id = 2131362233;
      View debugCanRender = root.findViewById(id);
      if (debugCanRender == null) {
        break missingId;
      }
      // Row views are wrapped immediately after being found, so earlier rows are already bound if
      // a later lookup fails.
      DebugTileRowBinding binding_debugCanRender = DebugTileRowBinding.bind(debugCanRender);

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
      View debugRawTileType = root.findViewById(id);
      if (debugRawTileType == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugRawTileType = DebugTileRowBinding.bind(debugRawTileType);

      id = 2131362244;
      View debugRoute = root.findViewById(id);
      if (debugRoute == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugRoute = DebugTileRowBinding.bind(debugRoute);

      id = 2131362247;
      View debugSubtitle = root.findViewById(id);
      if (debugSubtitle == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugSubtitle = DebugTileRowBinding.bind(debugSubtitle);

      id = 2131362248;
      LinearLayout debugTags = root.findViewById(id);
      if (debugTags == null) {
        break missingId;
      }

      id = 2131362249;
      View debugTagsCanRender = root.findViewById(id);
      if (debugTagsCanRender == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugTagsCanRender = DebugTileRowBinding.bind(debugTagsCanRender);

      id = 2131362250;
      View debugTileType = root.findViewById(id);
      if (debugTileType == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugTileType = DebugTileRowBinding.bind(debugTileType);

      id = 2131362251;
      View debugTitle = root.findViewById(id);
      if (debugTitle == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugTitle = DebugTileRowBinding.bind(debugTitle);

      id = 2131362252;
      View tileRowEight = root.findViewById(id);
      if (tileRowEight == null) {
        break missingId;
      }
      DebugTileRowBinding binding_tileRowEight = DebugTileRowBinding.bind(tileRowEight);

      id = 2131362253;
      View debugVariant = root.findViewById(id);
      if (debugVariant == null) {
        break missingId;
      }
      DebugTileRowBinding binding_debugVariant = DebugTileRowBinding.bind(debugVariant);

      // Reaching this line means all twelve lookups returned non-null; the cast also requires the
      // inflated root to be a ScrollView.
      return new DebugTileBinding((ScrollView) root, binding_debugCanRender, tileColumnOne,
          tileColumnTwo, binding_debugRawTileType, binding_debugRoute, binding_debugSubtitle,
          debugTags, binding_debugTagsCanRender, binding_debugTileType, binding_debugTitle,
          binding_tileRowEight, binding_debugVariant);
    }
    // Builds the message from the resource name of the ID held at the break; for example, a
    // missing debugVariant reports the last ID in the sequence.
    String missingId = root.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
