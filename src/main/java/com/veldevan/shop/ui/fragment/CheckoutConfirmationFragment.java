/*
 * Shows the order confirmation screen. onViewCreated looks up the order whose id the current Route
 * carries, then fills in the description, shipping text, order id, VAT section and contact phone
 * link from that order and the Config singleton. The order is kept in a field, and every read of
 * it tolerates null by falling back to OrderType.Default or a fixed string resource, or by
 * skipping the step. The first error attached to the order is shown as an alert. The details
 * button first restarts MainNavActivity and then routes to that order's details. requiresLogin
 * always redirects to MainNavActivity and returns true.
 */
package com.veldevan.shop.ui.fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.ui.activity.MainNavActivity;
import com.veldevan.shop.util.CallingContext;

public class CheckoutConfirmationFragment extends BaseFragment
{
    private static final String TAG = CheckoutConfirmationFragment.class.getSimpleName();
    /**
     * Order found from the route's id in onViewCreated. It stays null when the route has no order
     * id or the lookup yields null, and the details click listener reads it later.
     */
    private Order order;

    @Override
    public boolean requiresLogin()
    {
        // Return the user to the top level home page
        Intent intent = new Intent(getActivity(), MainNavActivity.class);
        // NEW_TASK together with CLEAR_TOP reuses an existing MainNavActivity in the task and
        // drops the activities above it, so this screen is not returned to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);

        // Returns true after the redirect has started, with no condition checked.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(2131558470, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.showMessageResource(2131886620);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        String orderId = null;
        Route currentRoute = this.getRoute();

        if (currentRoute != null)
        {
            orderId = currentRoute.getOrder();
        }

        if (orderId != null)
        {
            // A blank Order(null) is passed as the receiver for findByUid. The result is kept as
            // nullable, and each later read checks it.
            this.order = DataObjectKt.findByUid(new Order(null), orderId);
        }

        TextView contactGroupClientText = view.findViewById(R.id.checkout_confirmation_contact_gec);
        // The same Config number is shown here and dialled on click. The underline flag is OR-ed
        // into the existing paint flags so the flags already set are kept.
        contactGroupClientText.setText(Config.getInstance().getGecPhoneNumber());
        contactGroupClientText.setPaintFlags(contactGroupClientText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        contactGroupClientText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dialling goes through the Controller's route handling rather than a direct
                // Intent, and the number is read from Config again at click time.
                Route route = new Route("/call_phone",
                        new CallingContext(CheckoutConfirmationFragment.this));

                route.setPhoneNumber(Config.getInstance().getGecPhoneNumber());
                Controller.getInstance().handleRoute(route);
            }
        });

        Order order = this.order;
        // With no order loaded, the switch below uses the ordinal of OrderType.Default.
        OrderType orderType = order != null ? order.getOrderType() : OrderType.Default;

        String description;

        // The message depends on the position of the order type within OrderType
        switch (orderType.ordinal())
        {
            case 0:
                description = this.getString(2131886613);
                break;

            case 1:
                description = this.getString(2131886614);
                break;

            default:
                description = this.getString(2131886615);
                break;
        }

        Order order1 = this.order;
        // Shipping info is appended only when an order exists and its shipping info is non-null.
        // For example, description D and info S are passed to TextUtils2.concatThreeStrings as D,
        // two newlines and S.
        String shippingDescription = order1 != null ? order1.getShippingSelection().getShippingInfo() : null;

        if (shippingDescription != null)
        {
            description = TextUtils2.concatThreeStrings(description, "\n\n", shippingDescription);
        }

        ((TextView)view.findViewById(R.id.checkout_confirmation_details)).setText(description);

        TextView orderIdField = view.findViewById(R.id.checkout_confirmation_details_order_id_text);
        Order order2 = this.order;
        // Without an order a fixed string resource is shown in place of a server uid. This text is
        // read back for the button's content description below, so it must be set first.
        orderIdField.setText(order2 != null ? order2.getServerUid() : this.getString(2131886622));

        View vatSection = view.findViewById(R.id.checkout_confirmation_vat_section);
        String vatNumber = Config.getInstance().getValueAddedTaxIdentificationNumber();

        // The VAT section is hidden when Config gives null or an empty string. Otherwise the
        // number is formatted into a string resource and shown.
        if (!TextUtils.isEmpty(vatNumber))
        {
            vatSection.setVisibility(View.VISIBLE);
            TextView vatText = view.findViewById(R.id.checkout_confirmation_vat_text);
            vatText.setText(this.getString(2131886623, vatNumber));
        }
        else
        {
            vatSection.setVisibility(View.GONE);
        }

        Order order3 = this.order;

        // Only the first error in the order's error list is alerted; any others are not shown.
        ErrorState fulfillmentError = order3 != null ? CollectionUtil.first(order3.getErrors()) : null;

        if (fulfillmentError != null)
        {
            AlertController.getInstance().showAlert(this.getActivity(), fulfillmentError.getMessage(), null);
        }

        View orderDetailsButton = view.findViewById(R.id.order_details_lol2_button);
        // The content description combines two string resources with the order id text set above,
        // so screen readers hear the same id that is displayed.
        String accessibilityDescription = this.getString(2131886617, this.getString(2131886616), orderIdField.getText().toString());

        orderDetailsButton.setContentDescription(accessibilityDescription);

        orderDetailsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Return to the home page, then open the order details
                Intent intent = new Intent(getActivity(), MainNavActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                Route route = new Route("/order_details",
                        new CallingContext(CheckoutConfirmationFragment.this));

                Order order = CheckoutConfirmationFragment.this.order;

                if (order != null)
                {
                    // Without an order the route is sent with no order set.
                    route.setOrder(order.getUid());
                }

                TextUtils2.handleAsModal(route, route);
            }
        });
    }

    @Override
    public @NonNull String getPageName() { return CheckoutConfirmationFragment.TAG; }
}
