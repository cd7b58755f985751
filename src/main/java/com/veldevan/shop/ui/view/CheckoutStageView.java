/*
 * Shows one step of a checkout flow: a numbered step badge, a status line, an action label, a
 * details line, an optional content area and an error message. The badge view is passed in from
 * outside through setStep. setStage then picks which parts are visible and sets the accessibility
 * description for the stage. setStageStatus colours the badge and action and sets the status text
 * from the Order. setStep has to run before setStage, and setStage before setStageStatus, because
 * the later calls dereference stepView and switch on stage.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.util.PriceFormatter;
import com.veldevan.shop.util.ViewUtil;

import java.util.ArrayList;

public class CheckoutStageView extends RelativeLayout {
    /**
     * Not inflated here; only setStep assigns it.
     */
    private AppCompatTextView stepView;
    private TextView statusText;
    private TextView actionText;
    private TextView detailsText;
    private LinearLayout contentLayout;
    private View errorContainer;
    private TextView errorText;

    private CheckoutStage stage;
    /**
     * The step number shown in the badge, also formatted into the badge's accessibility
     * description.
     */
    private int step;

    public enum CheckoutStage {
        NONE, ADDRESS, SHIPPING, PICKUP, PICKUP_NAME, PAYMENT
    }

    public enum CheckoutStageStatus {
        INCOMPLETE, COMPLETE, NEXT
    }

    public CheckoutStageView(Context context) {
        super(context);
        initView(context);
    }

    public CheckoutStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, 2131558480, this);

        // Makes accessibility services treat this whole view as important.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Keeps the existing left, top and right padding and replaces only the bottom padding with
        // a dimension resource.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getResources().getDimensionPixelOffset(2131165306));

        statusText = findViewById(R.id.checkoutStatus);
        actionText = findViewById(R.id.checkoutAction);
        detailsText = findViewById(R.id.checkoutDetails);
        contentLayout = findViewById(R.id.checkoutContentLayout);

        errorContainer = findViewById(R.id.errorContainer);
        errorText = findViewById(R.id.errorMessage);
    }

    // region ATTRIBUTES
    @NonNull
    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public boolean isStageComplete(@NonNull Order order) {
        switch (stage) {
            case PICKUP_NAME:
                return !order.isShippingAddressValid();
            case ADDRESS:
                return order.getShippingAddress() == null;
            case SHIPPING:
                return order.getShippingSelection().getShippingMethod() == null;
            case PAYMENT:
                OrderPaymentFlow paymentFlow = order.getPaymentFlow();
                return paymentFlow != OrderPaymentFlow.ANDROID_PAY &&
                        paymentFlow != OrderPaymentFlow.PAY_PAL &&
                        paymentFlow != OrderPaymentFlow.AFTERPAY &&
                        ((ArrayList) order.findGiftCards()).size() == 0 &&
                        order.findCreditCard() == null;
            default:
                return false;
        }
    }
    // endregion

    // region SETTERS
    public void setDetails(@Nullable String details) {
        detailsText.setText(details);
        // The content description is built from the text just stored, passed through
        // PriceFormatter.formatPrice. A null details string therefore reaches it as an empty
        // string.
        detailsText.setContentDescription(PriceFormatter.formatPrice(detailsText.getText().toString()));
    }

    public void setError(@Nullable ErrorState errorState) {
        // A null state hides the error container and clears its text; a non-null state shows its
        // message.
        errorContainer.setVisibility(errorState != null ? VISIBLE : GONE);
        errorText.setText(errorState != null ? errorState.getMessage() : null);
    }

    public void setStage(CheckoutStage checkoutStage) {
        // Each call first makes the badge, details and action visible again and empties the
        // content layout, so nothing from an earlier stage carries over.
        stage = checkoutStage;
        setVisibility(VISIBLE);
        detailsText.setVisibility(VISIBLE);
        stepView.setVisibility(VISIBLE);
        actionText.setVisibility(VISIBLE);
        contentLayout.removeAllViews();

        switch (stage) {
            case PICKUP:
                // PICKUP and PICKUP_NAME use the same description string, formatted with the step
                // number.
                stepView.setContentDescription(Controller.getInstance().getString(2131886536, step));
                // INVISIBLE rather than GONE keeps the action's space in the layout.
                actionText.setVisibility(INVISIBLE);
                break;
            case PICKUP_NAME:
                stepView.setContentDescription(Controller.getInstance().getString(2131886536, step));
                break;
            case ADDRESS:
                stepView.setContentDescription(Controller.getInstance().getString(2131886534, step));
                break;
            case SHIPPING:
                stepView.setContentDescription(Controller.getInstance().getString(2131886537, step));
                break;
            case PAYMENT:
                stepView.setContentDescription(Controller.getInstance().getString(2131886535, step));
                detailsText.setVisibility(GONE);
                // Only PAYMENT shows the content layout; the other stages leave its visibility as
                // it was.
                contentLayout.setVisibility(VISIBLE);
                break;
            default:
                // NONE hides the whole view and its badge and drops any click listener.
                setVisibility(GONE);
                setOnClickListener(null);
                stepView.setVisibility(GONE);
        }
    }

    /**
     * The first switch styles the badge and action by status, and the second sets the status line
     * by stage. order is dereferenced only for PICKUP_NAME, so it may be null for other stages.
     */
    public void setStageStatus(@NonNull CheckoutStageStatus status, Order order) {
        switch (status) {
            case INCOMPLETE:
                stepView.setBackground(getResources().getDrawable(2131230897));
                stepView.setTextColor(Controller.getInstance().getColor(2131099947));
                actionText.setText(2131886531);
                actionText.setTextColor(Controller.getInstance().getColor(2131099947));
                actionText.setBackgroundResource(2131230855);
                // An INCOMPLETE stage never responds to clicks.
                setClickable(false);
                break;
            case NEXT:
                stepView.setBackground(getResources().getDrawable(2131230898));
                stepView.setTextColor(Controller.getInstance().getColor(2131099788));
                actionText.setText(2131886531);
                actionText.setTextColor(Controller.getInstance().getColor(2131099805));
                actionText.setBackgroundResource(2131230867);
                // PICKUP stays non-clickable in every status.
                setClickable(stage != CheckoutStage.PICKUP);
                break;
            case COMPLETE:
                stepView.setBackground(getResources().getDrawable(2131230896));
                stepView.setTextColor(Controller.getInstance().getColor(2131099914));
                actionText.setText(2131886533);
                actionText.setTextColor(Controller.getInstance().getColor(2131099914));
                actionText.setBackgroundResource(2131230871);
                setClickable(stage != CheckoutStage.PICKUP);
                break;
        }

        switch (stage) {
            case PICKUP:
                statusText.setText(2131886524);
                break;
            case PICKUP_NAME:
                // Shows the shipping full name once the shipping address is valid, and a fallback
                // string otherwise.
                if(order.isShippingAddressValid()) {
                    statusText.setText(order.getShippingFullName());
                } else {
                    statusText.setText(2131886383);
                }
                break;
            case ADDRESS:
                // ADDRESS, SHIPPING and PAYMENT each use one string for COMPLETE and another for
                // both INCOMPLETE and NEXT.
                statusText.setText(status == CheckoutStageStatus.COMPLETE ? 2131886530 : 2131886501);
                break;
            case SHIPPING:
                statusText.setText(status == CheckoutStageStatus.COMPLETE ? 2131886527 : 2131886503);
                break;
            case PAYMENT:
                statusText.setText(status == CheckoutStageStatus.COMPLETE ? 2131886522 : 2131886502);
                break;
            default:
                break;
        }
    }

    public void setStep(@NonNull AppCompatTextView step, int stepIndex) {
        stepView = step;
        this.step = stepIndex;
        // The badge shows the index as text, so 3 becomes "3", and is marked as an accessibility
        // heading.
        stepView.setText(String.valueOf(stepIndex));
        ViewUtil.setAccessibilityHeading(stepView);
    }
    // endregion
}
