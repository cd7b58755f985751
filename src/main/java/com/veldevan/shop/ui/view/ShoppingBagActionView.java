/*
 * Shows a bag icon whose badge holds the current bag's total quantity, hidden at zero, and keeps
 * the view's accessibility description in step with it. It refreshes after inflation, on status
 * changes of Order or OrderItem objects, and when the login state changes to logged out. It
 * listens only while attached to a window.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.network.LoginStatus;

public class ShoppingBagActionView extends FrameLayout implements DataObjectStatus.DataObjectStatusListener, LoginStatus.Listener {

    /**
     * Null until onFinishInflate finds it; updateBadge does nothing before then.
     */
    private TextView badgeView;

    public ShoppingBagActionView(Context context) {
        super(context);
    }

    public ShoppingBagActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShoppingBagActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateBadge() {
        if (badgeView != null) {
            int count = new Order(null).getCurrentBag().getTotalQuantity();

            this.badgeView.setText(String.valueOf(count));
            // A count of 0 hides the badge instead of showing 0.
            badgeView.setVisibility((count > 0) ? VISIBLE : GONE);

            final Resources resources = Controller.getInstance().getResources();
            // The count both selects the plural form and fills in its placeholder.
            this.setContentDescription(resources.getQuantityString(R.plurals.cart_theme_a11_message, count, count));
        }
    }

    // DataObjectStatusListener
    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // Changes to other object types leave the badge as it is.
        if (status.getDataObject() instanceof Order || status.getDataObject() instanceof OrderItem) {
            updateBadge();
        }
    }

    // LoginStatus.Listener
    @Override
    public void onLoginStatusChanged(@NonNull LoginStatus status) {
        // Refreshes only when the new state is logged out; login events are ignored here.
        if (!LoginStatus.isLoggedIn()) {
            updateBadge();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removal in onDetachedFromWindow, so a detached view gets no updates.
        DataObjectStatus.addListener(this);
        LoginStatus.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DataObjectStatus.removeListener(this);
        LoginStatus.removeListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        badgeView = findViewById(R.id.shopping_bag_badge_view);
        updateBadge();
    }
}
