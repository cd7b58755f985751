/*
 * Fills a bag summary with a formatted subtotal and total, an info row shown only for orders with
 * default items, and tax rows that depend on the selected region, on a shipping address or pickup,
 * and on whether a tax price exists. bindOrder clears and rebuilds the tax rows on every call, so
 * it can be called again as the order changes, and it relies on onFinishInflate having bound the
 * child views. Each tax row is a label and price pair built by createPriceRow.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Currency;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderTax;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.ViewUtil;

import java.util.List;
import java.util.Locale;

public class ShoppingBagPriceInfoView extends LinearLayout {
    private TextView subtotalView;
    private TextView totalView;
    private View infoRow;
    private LinearLayout taxContainer;

    public ShoppingBagPriceInfoView(Context context) {
        super(context);
    }

    public ShoppingBagPriceInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShoppingBagPriceInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Formats the currency, or returns the default value if the currency is null or zero.
     *
     * @param currency     amount to format
     * @param defaultValue text used when there is no amount
     * @return String
     */
    @NonNull
    private String formatPrice(@Nullable Currency currency, @NonNull String defaultValue) {
        // Zero counts as no amount: 0 minor units shows the default text instead of a formatted
        // zero.
        return (currency == null || currency.getMinorUnits() == 0L)
                ? defaultValue
                : FormattingUtils.formatCurrencyWithOptions(currency, null, null, false);

    }

    @NonNull
    private View createPriceRow(@Nullable String infoText, @Nullable String pricingDisplay) {
        // Inflated against taxContainer for its layout parameters but not attached; the caller
        // adds it.
        final View infoContainer = LayoutInflater.from(getContext()).inflate(R.layout.cart_info_row, taxContainer, false);

        final TextView infoTextView = infoContainer.findViewById(R.id.cart_info_price_text);
        infoTextView.setText(infoText);

        final TextView priceTextView = infoContainer.findViewById(R.id.cart_info_price_info);
        ViewUtil.setPriceText(priceTextView, pricingDisplay, false);

        return infoContainer;
    }

    /**
     * True when the shipping address has a nonempty first line, or when the order type is Bopis
     * even without an address.
     */
    private boolean hasShippingOrPickup(@NonNull final Order order) {
        final OrderShippingAddress shippingAddress = order.getShippingAddress();
        return !TextUtils.isEmpty(shippingAddress != null ? shippingAddress.getAddressLine1() : null)
                || order.getOrderType() == OrderType.Bopis;
    }

    public void bindOrder(@NonNull final Order order) {
        final String defaultValue = getContext().getString(R.string.price_is_unknown);
        // Both fall back to the unknown-price text when the computed amount is null or zero.
        ViewUtil.setPriceText(subtotalView, formatPrice(order.computeSubtotal(), defaultValue), false);
        ViewUtil.setPriceText(totalView, formatPrice(order.computeTotalPrice(), defaultValue), false);
        infoRow.setVisibility(order.hasDefaultItems() ? VISIBLE : GONE);
        // Cleared before any early return, so regions without tax never keep old tax rows.
        taxContainer.removeAllViews();

        final Region region = new Region(null).getSelectedRegion();
        final boolean isRegionWithTax = (region != null && region.hasTaxRates());

        // Regions without tax rates show no tax rows at all.
        if (!isRegionWithTax) return;

        final boolean hasAddress = hasShippingOrPickup(order);

        // Adds exactly one placeholder row while tax is unavailable: pending when there is an
        // address or pickup, otherwise a prompt about the missing address.
        if (order.getTaxPrice() == null || !hasAddress) {
            if (hasAddress) {
                final Resources resources = getContext().getResources();
                taxContainer.addView(createPriceRow(resources.getString(R.string.price_tax), resources.getString(R.string.estimated_tax_pending)));

            } else {
                final Resources resources = getContext().getResources();
                taxContainer.addView(createPriceRow(resources.getString(R.string.price_tax), resources.getString(R.string.estimated_tax_missing_address)));
            }

            return;
        }

        // A second region lookup; if it yields no tax rates, the section stays empty.
        Region selectedRegion = TextUtils2.getSelectedRegion(null);

        if (selectedRegion == null || !selectedRegion.hasTaxRates()) {
            return;
        }

        final Resources resources = getContext().getResources();
        final String estimatedTaxTitleOnly = getContext().getString(R.string.price_tax);
        final List<OrderTax> taxes = order.findTaxes();
        final OrderShippingAddress address = order.getShippingAddress();

        if (order.getTaxPrice() != null && this.hasShippingOrPickup(order)) {

            // Each tax gets its own row named by its label; an empty list falls back to a single
            // row with the order's total tax price.
            if (!taxes.isEmpty()) {
                for (final OrderTax orderTax : taxes) {
                    // an aggregate entry among several taxes ends the listing
                    if ("amount".equals(orderTax.getRegionTaxUid()) && taxes.size() > 1) {
                        return;
                    }

                    String name = orderTax.getName();

                    if (name == null) {
                        // Taxes without a name use the generic title.
                        name = resources.getString(R.string.estimated_tax_title_only);
                    }

                    final String amount = FormattingUtils.formatCurrencyWithOptions(orderTax.getAmount(), orderTax.getCurrencyCode(), null, false);
                    // The name is inserted into the localized row format.
                    final String format = String.format(Locale.getDefault(), resources.getString(R.string.estimated_tax_g_x_pc), name);
                    taxContainer.addView(this.createPriceRow(format, amount));
                }

            } else {
                // Formatted in the order's own currency code.
                final String amount = FormattingUtils.formatCurrencyWithOptions(order.getTaxPrice(), order.getCurrencyCode(), null, false);
                taxContainer.addView(this.createPriceRow(estimatedTaxTitleOnly, amount));
            }

        } else if (NetworkStatus.isNetworkAvailable() && LoginStatus.isLoggedIn() && address != null && address.getProfileAddress() != null) {
            taxContainer.addView(this.createPriceRow(estimatedTaxTitleOnly, resources.getString(R.string.estimated_tax_missing_postai)));

        } else {
            String tax = resources.getString(R.string.estimated_tax_pending);
            taxContainer.addView(this.createPriceRow(estimatedTaxTitleOnly, tax));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // bindOrder uses these four views, so it must not run before inflation finishes.
        subtotalView = findViewById(R.id.cart_summary_subtotal_text);
        totalView = findViewById(R.id.cart_summary_estimated_item_value);
        infoRow = findViewById(R.id.cart_summary_info);
        taxContainer = findViewById(R.id.cart_summary_tax);
    }
}
