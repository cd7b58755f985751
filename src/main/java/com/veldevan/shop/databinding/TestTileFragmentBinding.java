/*
 * Inflates a fixed layout and resolves ten required child views by id, exposing them as final
 * fields with the LinearLayoutCompat root returned from getRoot. The constructor is private, so
 * inflate is the only way this class builds an instance. It inflates, optionally attaches the
 * root, then looks each view up in a fixed order inside a labeled block. The first lookup that
 * returns null breaks out of the block, and id, which still holds that view's resource id, names
 * the missing view in a NullPointerException. Only when all ten are found is the root cast and the
 * binding constructed.
 */
package com.veldevan.shop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;

public final class TestTileFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final EmptyStateViewFlipper stateFlipper;

  /**
   * Field names differ from the ids they are found by: firstLayout is headerLayout, secondLayout
   * is footerLayout, titleText is selectedCampaignTextView, and the first, second and third
   * switches are switch_debug, switch_rtl and switch_smarttext.
   */
  @NonNull
  public final LinearLayout firstLayout;

  @NonNull
  public final LinearLayout secondLayout;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final SwitchCompat firstSwitch;

  @NonNull
  public final SwitchCompat secondSwitch;

  @NonNull
  public final SwitchCompat thirdSwitch;

  private TestTileFragmentBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull EmptyStateViewFlipper stateFlipper, @NonNull LinearLayout firstLayout,
      @NonNull LinearLayout secondLayout, @NonNull CircularProgressIndicator loadingIndicator,
      @NonNull RecyclerView recyclerView, @NonNull AppCompatTextView titleText,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull SwitchCompat firstSwitch,
      @NonNull SwitchCompat secondSwitch, @NonNull SwitchCompat thirdSwitch) {
    this.rootView = rootView;
    this.stateFlipper = stateFlipper;
    this.firstLayout = firstLayout;
    this.secondLayout = secondLayout;
    this.loadingIndicator = loadingIndicator;
    this.recyclerView = recyclerView;
    this.titleText = titleText;
    this.swipeRefresh = swipeRefresh;
    this.firstSwitch = firstSwitch;
    this.secondSwitch = secondSwitch;
    this.thirdSwitch = thirdSwitch;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TestTileFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, so it returns the inflated view itself
    // rather than parent, while parent still supplies the layout params; attachment, when asked
    // for, is done by hand next.
    View root = inflater.inflate(2131558741, parent, false);
    // Attachment comes before the lookups, so if a required view is missing the root is already in
    // parent when the exception is thrown; a true attachToParent also needs a non-null parent,
    // since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    int id;
    missingId: {
      id = R.id.emptyStateViewFlipper;
      EmptyStateViewFlipper stateFlipper = root.findViewById(id);
      if (stateFlipper == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout firstLayout = root.findViewById(id);
      if (firstLayout == null) {
        break missingId;
      }

      id = R.id.footerLayout;
      LinearLayout secondLayout = root.findViewById(id);
      if (secondLayout == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      CircularProgressIndicator loadingIndicator = root.findViewById(id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = root.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.selectedCampaignTextView;
      AppCompatTextView titleText = root.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.swipeRefreshLayout;
      SwipeRefreshLayout swipeRefresh = root.findViewById(id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.switch_debug;
      SwitchCompat firstSwitch = root.findViewById(id);
      if (firstSwitch == null) {
        break missingId;
      }

      id = R.id.switch_rtl;
      SwitchCompat secondSwitch = root.findViewById(id);
      if (secondSwitch == null) {
        break missingId;
      }

      id = R.id.switch_smarttext;
      SwitchCompat thirdSwitch = root.findViewById(id);
      if (thirdSwitch == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayoutCompat throws
      // ClassCastException only after all ten lookups succeed.
      return new TestTileFragmentBinding((LinearLayoutCompat) root, stateFlipper,
          firstLayout, secondLayout, loadingIndicator, recyclerView, titleText,
          swipeRefresh, firstSwitch, secondSwitch, thirdSwitch);
    }
    // Converts the failing id to its resource name for the message, in the form
    // package:id/secondLayout.
    String missingId = root.getResources().getResourceName(id);
    // Example: if headerLayout is found but footerLayout is not, id still holds R.id.footerLayout
    // at the break, so the message ends with the footerLayout resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
