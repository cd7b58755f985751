/*
 * Builds the checkout payment-type chooser: one inflated row per payment type available in the
 * selected region, where tapping a row sets the current bag's payment flow and hands a route to
 * the Controller. When the checkout accelerator is enabled, the Afterpay row is dropped if
 * Afterpay is off or the bag's amount is outside its limits, with a banner saying why. Otherwise
 * that row gets a toggle icon and a details panel showing four installment amounts. The panel is
 * measured on its first pre-draw and hidden, then slid open and shut by expand and collapse, which
 * share the fields below. With the accelerator off, every type gets a disabled-style row with its
 * short name and logo images.
 */
package com.veldevan.shop.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Currency;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.PaymentMethodType;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.util.AfterpayErrorState;
import com.veldevan.shop.util.AfterpayUtil;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.List;

public class PaymentTypeFragment extends BaseFragment {
    private final String tag = PaymentTypeFragment.class.getSimpleName();
    /**
     * Measured pixel height of the Afterpay details panel, written by the pre-draw listener in
     * onViewCreated; expand and collapse use its negative as both the hidden translationY and the
     * bottom margin, and it stays 0 until a draw has measured the panel.
     */
    int detailsHeight;
    /**
     * Afterpay details panel, added to the list directly after the Afterpay row; it is assigned
     * only when that row is built, so expand and collapse are reachable only through the toggle
     * icon on that row.
     */
    View detailsView;
    /**
     * Starts false and is flipped on each toggle tap before the matching animation runs;
     * collapse's end listener reads it so that a collapse overtaken by a new expand does not hide
     * the panel.
     */
    private boolean expanded;
    /**
     * The Afterpay row's secondary image, used as the expand/collapse button; its rotation and
     * content description track the expanded state.
     */
    private ImageView toggleIcon;

    /**
     * Shared by the Afterpay toggle icon only; because the icon has its own click listener, a tap
     * on it toggles the panel instead of firing the row's click that selects Afterpay.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View view) {
            expanded = !expanded;
            if (expanded) {
                expand(PaymentTypeFragment.this);
            } else {
                collapse(PaymentTypeFragment.this);
            }
        }
    };

    /**
     * Slides the details panel down from -detailsHeight to 0 while a second animator grows its
     * bottom margin from -detailsHeight to 0, so the rows below move down in step instead of
     * jumping; both use the medium animation time and the same decelerate curve.
     */
    static void expand(final PaymentTypeFragment fragment) {

        fragment.toggleIcon.setContentDescription(fragment.getString(R.string.tooltip_collapse));
        AnimatorSet animator = new AnimatorSet();
        animator.play(ObjectAnimator.ofFloat(fragment.detailsView, "translationY", -fragment.detailsHeight, 0));
        // Rotating the plus icon by 45 degrees turns it into a cross while the panel is open;
        // collapse rotates it back to 0.
        fragment.toggleIcon.animate().rotation(45);
        int duration = fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        animator.setDuration(duration);
        DecelerateInterpolator interpolator = new DecelerateInterpolator();
        animator.setInterpolator(interpolator);
        // The panel is GONE after the first pre-draw or after a collapse, so it must be made
        // visible before the slide and fade-in can be seen.
        fragment.detailsView.setVisibility(View.VISIBLE);
        fragment.detailsView.animate().alpha(1);
        animator.start();


        // A negative bottom margin equal to the panel height cancels the space the panel takes in
        // the LinearLayout; animating it to 0 opens up that space. For example, with a 300 px
        // panel the margin runs from -300 to 0.
        ValueAnimator va = ValueAnimator.ofInt(-fragment.detailsHeight, 0);
        va.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        va.setInterpolator(interpolator);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                // The cast holds because the panel sits in a LinearLayout, whose LayoutParams
                // extend MarginLayoutParams; setLayoutParams is called again so the margin change
                // triggers a new layout pass.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragment.detailsView.getLayoutParams();
                layoutParams.bottomMargin = animatedValue;
                fragment.detailsView.setLayoutParams(layoutParams);
            }
        });
        va.start();
    }

    /**
     * Mirror of expand: slides the panel up to -detailsHeight, fades it out and shrinks its bottom
     * margin to -detailsHeight with an accelerate curve, then hides it when the slide finishes.
     */
    static void collapse(final PaymentTypeFragment fragment) {

        fragment.toggleIcon.setContentDescription(fragment.getString(R.string.tooltip_expand));
        final AnimatorSet animator = new AnimatorSet();
        animator.play(ObjectAnimator.ofFloat(fragment.detailsView, "translationY", 0, -fragment.detailsHeight));
        fragment.toggleIcon.animate().rotation(0);
        // Fading out runs on the view's own animator, separate from the AnimatorSet, so the GONE
        // listener below is tied only to the translation.
        fragment.detailsView.animate().alpha(0);
        int duration = fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime);
        animator.setDuration(duration);
        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        animator.setInterpolator(interpolator);

        // GONE is applied on cancel, and on end unless the details were expanded again meanwhile,
        // so an interrupted collapse never leaves a visible view with no layout space.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                super.onAnimationEnd(animation);
                if (!fragment.expanded) {
                    fragment.detailsView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                super.onAnimationCancel(animation);
                fragment.detailsView.setVisibility(View.GONE);
            }
        });
        animator.start();

        // Shrinking the margin in step with the slide pulls the rows below back up; the margin
        // ends at -detailsHeight, which is also where expand starts it.
        ValueAnimator va = ValueAnimator.ofInt(0, -fragment.detailsHeight);
        va.setDuration(fragment.getResources().getInteger(android.R.integer.config_mediumAnimTime));
        va.setInterpolator(interpolator);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragment.detailsView.getLayoutParams();
                layoutParams.bottomMargin = animatedValue;
                fragment.detailsView.setLayoutParams(layoutParams);
            }
        });
        va.start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_payment_type, container,
                false);
    }

    /**
     * When this screen is resumed on a route whose path contains "/close" and which carries a
     * credit card, a fresh "/close" route with the same calling context is dispatched through
     * RouterService; routes without a credit card, and null routes, do nothing.
     */
    @Override
    public void onResume() {
        super.onResume();

        Route route = getRoute();

        if (route != null && route.getPath().contains("/close")) {
            if (route.getCreditCard() != null) {
                Route closeRoute = new Route("/close", route.getCallingContext());
                RouterService.getInstance().dispatchRoute(closeRoute);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the payment-options prompt each time the fragment starts, not just on first
        // creation.
        showMessageResource(R.string.payment_options_text);
    }

    /**
     * Fills the list container in the layout with one row per available payment type; which branch
     * runs depends on the checkout-accelerator flag, read once per view creation.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The banner must be looked up before hideBanner or showBanner below can act on it.
        banner = view.findViewById(R.id.payment_type_banner);
        // In this branch, Afterpay is assumed available until the config flag or the bag's error
        // state rules it out; afterPayIsAvailable then decides whether the Afterpay row is skipped
        // in the loop.
        if (Config.getInstance().isCheckoutAcceleratorEnabled()) {
            boolean afterPayIsAvailable = true;
            PaymentMethodType afterPayType = PaymentMethodType.AFTER_PAY;

            // When Afterpay is disabled in config, the banner is hidden and no reason is shown.
            if (!Config.getInstance().getAfterPayEnabled()) {
                afterPayIsAvailable = false;
                hideBanner();
            } else {
                Order order = TextUtils2.getCurrentBag(null);
                // Any non-null error state computed from the bag's amount due and its items makes
                // Afterpay unavailable; the switch only chooses the banner text.
                AfterpayErrorState state = AfterpayUtil.Companion.getErrorState(order.getAmountDue(), order.findAllItems());
                if (state != null) {
                    afterPayIsAvailable = false;
                    // The minimum and maximum cases put the configured limit, formatted as
                    // currency, into the banner text; a state not listed here still removes the
                    // row but shows no banner.
                    switch (state) {
                        case UNDER_MINIMUM:
                            showBanner(Banner.Style.NEUTRAL, getString(R.string.afterpay_banner_total_too_low, Config.getInstance().getAfterPayMinimumAmount().toFormattedString()));
                            break;
                        case OVER_MAXIMUM:
                            showBanner(Banner.Style.NEUTRAL, getString(R.string.afterpay_banner_total_too_high, Config.getInstance().getAfterPayMaximumAmount().toFormattedString()));
                            break;
                        case SHIPPING_OUT_OF_RANGE:
                            showBannerResource(Banner.Style.NEUTRAL, R.string.afterpay_banner_no_express_shipping);
                            break;
                    }
                }
            }

            LinearLayout paymentTypesList = (LinearLayout) view.findViewById(R.id.list);

            Region region = new Region(null);
            // The type list comes from the region currently selected, so the rows and their order
            // follow whatever getAvailableTypes returns for that region.
            List<PaymentMethodType> availableTypes = PaymentMethodType.getAvailableTypes(region.getSelectedRegion());
            for (final PaymentMethodType type : availableTypes) {

                // Skipping here leaves no row, no details panel and no toggle for Afterpay, so
                // toggleIcon and detailsView stay null in that case.
                if ((type == afterPayType) && !afterPayIsAvailable) {
                    continue;
                }

                View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_option, paymentTypesList, false);

                TextView typeCode = (TextView) row.findViewById(R.id.code);
                typeCode.setText(type.getDisplayName());
                // The accessibility description wraps the displayed name, which is read back from
                // the TextView after it has been set.
                typeCode.setContentDescription(getString(R.string.description_for_list_item,
                        typeCode.getText().toString()));

                ImageView primaryImage = (ImageView) row.findViewById(R.id.left_image_view);
                ImageView secondaryImage = (ImageView) row.findViewById(R.id.top_image_view);

                // Only Afterpay turns its secondary image into a clickable toggle; credit card and
                // gift card show a plus icon that is decoration only, and the other types hide it.
                switch (type) {
                    case AFTER_PAY:
                        primaryImage.setImageResource(R.drawable.logo_afterpay);
                        toggleIcon = secondaryImage;
                        toggleIcon.setContentDescription(getString(R.string.tooltip_expand));
                        toggleIcon.setOnClickListener(toggleListener);
                        toggleIcon.setImageResource(R.drawable.ic_iconpluscircle_filled);
                        toggleIcon.setVisibility(View.VISIBLE);
                        break;
                    case ANDROID_PAY:
                        primaryImage.setImageResource(R.drawable.logo_android_pay);
                        break;
                    case CREDIT_CARD:
                        primaryImage.setImageResource(R.drawable.logo_mastercard);
                        secondaryImage.setImageResource(R.drawable.ic_iconpluscircle);
                        secondaryImage.setVisibility(View.VISIBLE);
                        break;
                    case GIFT_CARD:
                        // The gift card and PayPal logos are loaded through ContextCompat with the
                        // activity as context, while the other logos use setImageResource.
                        primaryImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_veldevan_gift_card));
                        secondaryImage.setImageResource(R.drawable.ic_iconpluscircle);
                        secondaryImage.setVisibility(View.VISIBLE);
                        break;
                    case PAY_PAL:
                        primaryImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.logo_paypal_social));
                        break;
                }

                // Afterpay, Android Pay and PayPal each set their payment flow and close this
                // screen with a "/close" route; credit card sets the default flow and opens the
                // card list; gift card changes no flow and only opens the gift card list.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {

                        switch (type) {
                            case AFTER_PAY:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.AFTERPAY, new CallingContext(PaymentTypeFragment.this));
                                Route closeRoute1 = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(closeRoute1);
                                break;
                            case ANDROID_PAY:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.ANDROID_PAY, new CallingContext(PaymentTypeFragment.this));
                                Route closeRoute = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(closeRoute);
                                break;
                            case CREDIT_CARD:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.DEFAULT, new CallingContext(PaymentTypeFragment.this));
                                Route route = new Route("/checkout_credit_card_list", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(route);
                                break;
                            case GIFT_CARD:
                                Route giftCardRoute = new Route("/checkout_gift_card_list", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(giftCardRoute);
                                break;
                            case PAY_PAL:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.PAY_PAL, new CallingContext(PaymentTypeFragment.this));
                                Route routePayPal = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(routePayPal);
                                break;
                        }
                    }
                });
                // Rows are added in loop order, so the Afterpay details panel added below lands
                // directly beneath its own row.
                paymentTypesList.addView(row);

                if (type == afterPayType) {
                    // The panel is inflated with the list as parent only so it gets LinearLayout
                    // params; it is attached by the addView call further down.
                    detailsView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_afterpay_details, paymentTypesList, false);
                    final String afterpayAboutUrl = Config.getInstance().getAfterpayAboutUrl();

                    // With no configured about-URL, the read-more view is left without a click
                    // listener.
                    if (!TextUtils.isEmpty(afterpayAboutUrl)) {
                        View readMore = detailsView.findViewById(R.id.read_more);
                        readMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The about page opens as a modal web page with the configured URL
                                // and a fixed title; the calling context is built from the clicked
                                // view rather than from the fragment.
                                Route route = new Route("/web_page", new CallingContext(v));
                                route.setTargetUrl(afterpayAboutUrl);
                                route.enableModal();
                                route.setScreenTitle(getString(R.string.what_is_afterpay_title));
                                Controller.getInstance().handleRoute(route);
                            }
                        });
                    }

                    // Split the total into four installments; the last one takes the rounding remainder
                    Order order = new Order(null);
                    Currency orderTotal = order.getCurrentBag().getAmountDue();
                    // The total is turned into major units, divided by four and rounded to a whole
                    // unit. For example, 10050 minor units gives 100.50 / 4 = 25.125, which rounds
                    // to 25.
                    double installment = Math.round((orderTotal.getMinorUnits() / 100.0) / 4);

                    // The whole-unit installment goes back to minor units, 25 becomes 2500; the
                    // three subtract calls then take 7500 off a copy of the 10050 total, leaving
                    // 2550 for the final row.
                    Currency currency = new Currency((int) installment * 100);
                    Currency currencyLast = new Currency(orderTotal.getMinorUnits());
                    currencyLast.subtract(currency);
                    currencyLast.subtract(currency);
                    currencyLast.subtract(currency);

                    // The first three rows (today, first and second later installment) show the
                    // rounded installment; only the last row shows the remainder.
                    TextView todayAmount = (TextView) detailsView.findViewById(R.id.detail_amount_today);
                    todayAmount.setText(currency.toFormattedString());

                    TextView oneWeek = (TextView) detailsView.findViewById(R.id.detail_amount_one_week);
                    oneWeek.setText(currency.toFormattedString());

                    TextView twoWeeks = (TextView) detailsView.findViewById(R.id.detail_amount_two_weeks);
                    twoWeeks.setText(currency.toFormattedString());

                    TextView threeWeeks = (TextView) detailsView.findViewById(R.id.detail_amount_three_weeks);
                    threeWeeks.setText(currencyLast.toFormattedString());

                    // Installment labels are multiples of the configured week gap; with a gap of
                    // 2, the rows read 2, 4 and 6 weeks.
                    int numberOfWeeksBetweenAfterpayInstallments = Config.getInstance().getNumberOfWeeksBetweenAfterpayInstallments();

                    TextView oneWeekTitle = (TextView) detailsView.findViewById(R.id.detail_installment_one_week);
                    oneWeekTitle.setText(getString(R.string.wk_string_string, numberOfWeeksBetweenAfterpayInstallments));

                    TextView twoWeekTitle = (TextView) detailsView.findViewById(R.id.detail_installment_two_weeks);
                    twoWeekTitle.setText(getString(R.string.wk_string_string, numberOfWeeksBetweenAfterpayInstallments * 2));

                    TextView threeWeekTitle = (TextView) detailsView.findViewById(R.id.detail_installment_three_weeks);
                    threeWeekTitle.setText(getString(R.string.wk_string_string, numberOfWeeksBetweenAfterpayInstallments * 3));

                    // Adding the panel before its height is known means it is first laid out fully
                    // open; the listener below hides it before that layout is ever drawn.
                    paymentTypesList.addView(detailsView);
                    // Measure the details once laid out, then hide them collapsed above their row
                    ViewTreeObserver observer = detailsView.getViewTreeObserver();
                    observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener runs before each draw until the panel has a non-zero
                            // measured height, then unregisters itself.
                            detailsHeight = detailsView.getHeight();

                            if (detailsHeight > 0) {
                                detailsView.getViewTreeObserver().removeOnPreDrawListener(this);
                                detailsView.setTranslationY(-detailsHeight);
                                detailsView.setVisibility(View.GONE);
                                // Returning false cancels this frame, so the open panel is never
                                // drawn; the panel is then left collapsed and GONE, which is the
                                // state expand starts from.
                                return false;
                            } else {
                                // Height is still 0, so the frame is allowed through and the check
                                // repeats on the next draw.
                                return true;
                            }
                        }
                    });
                }
            }
        } else {
            // With the accelerator off, Afterpay limits and banners are not checked, and each
            // available type gets a disabled-style row with its short name.
            Resources res = getResources();
            LinearLayout paymentTypesList = (LinearLayout) view.findViewById(R.id.list);
            Region region = new Region(null);
            List<PaymentMethodType> availablePaymentTypes = PaymentMethodType.getAvailableTypes(region.getSelectedRegion());

            for (final PaymentMethodType type : availablePaymentTypes) {
                // Logos here are created in code and added to the row's image holder, each capped
                // at the payment_type_height dimension with bounds adjusted to keep the aspect
                // ratio.
                View row = LayoutInflater.from(getContext()).inflate(R.layout.list_item_disabled_payment_option, paymentTypesList, false);

                TextView typeCode = (TextView) row.findViewById(R.id.code);

                typeCode.setText(type.getShortName());

                LinearLayout linearLayout = (LinearLayout) row.findViewById(R.id.image_holder);
                AppCompatImageView imageView = new AppCompatImageView(getActivity());
                imageView.setAdjustViewBounds(true);
                imageView.setMaxHeight(res.getDimensionPixelSize(R.dimen.payment_type_height));
                // The credit card case adds three images to one holder; types not listed here get
                // a row with only their short name.
                switch (type) {
                    case ANDROID_PAY:
                        imageView.setImageResource(R.drawable.logo_android_pay);
                        linearLayout.addView(imageView);
                        break;
                    case CREDIT_CARD:
                        imageView.setImageDrawable(res.getDrawable(R.drawable.logo_applepay));
                        linearLayout.addView(imageView);
                        AppCompatImageView image = new AppCompatImageView(getActivity());
                        image.setAdjustViewBounds(true);
                        image.setMaxHeight(res.getDimensionPixelSize(R.dimen.payment_type_height));
                        image.setImageDrawable(res.getDrawable(R.drawable.gift_card));
                        linearLayout.addView(image);
                        AppCompatImageView image1 = new AppCompatImageView(getActivity());
                        image1.setAdjustViewBounds(true);
                        image1.setMaxHeight(res.getDimensionPixelSize(R.dimen.payment_type_height));
                        image1.setImageDrawable(res.getDrawable(R.drawable.mastercard));
                        linearLayout.addView(image1);
                        break;
                    case GIFT_CARD:
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.img_veldevan_gift_card));
                        linearLayout.addView(imageView);
                        break;
                    case PAY_PAL:
                        imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.logo_paypal_social));
                        linearLayout.addView(imageView);
                        break;
                }

                // Same routing as the enabled branch: each type sets the same flow and goes to the
                // same route, and gift card again leaves the payment flow unchanged.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        switch (type) {
                            case AFTER_PAY:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.AFTERPAY, new CallingContext(PaymentTypeFragment.this));
                                Route closeRoute1 = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(closeRoute1);
                                break;
                            case ANDROID_PAY:
                                TextUtils2.getCurrentBag(null).setPaymentFlow(OrderPaymentFlow.ANDROID_PAY, new CallingContext(PaymentTypeFragment.this));
                                Route closeRoute = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(closeRoute);
                                break;
                            case CREDIT_CARD:
                                TextUtils2.getCurrentBag(null).
                                        setPaymentFlow(OrderPaymentFlow.DEFAULT, new CallingContext(PaymentTypeFragment.this));
                                Route route = new Route("/checkout_credit_card_list", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(route);
                                break;
                            case GIFT_CARD:
                                Route giftCardRoute = new Route("/checkout_gift_card_list", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(giftCardRoute);
                                break;
                            case PAY_PAL:
                                TextUtils2.getCurrentBag(null).
                                        setPaymentFlow(OrderPaymentFlow.PAY_PAL, new CallingContext(PaymentTypeFragment.this));
                                Route routePayPal = new Route("/close", new CallingContext(PaymentTypeFragment.this));
                                Controller.getInstance().handleRoute(routePayPal);
                                break;

                        }
                    }
                });
                paymentTypesList.addView(row);
            }
        }
    }

    @NonNull
    @Override
    public String getPageName() {
        // The page name is the class's simple name, captured once in the tag field.
        return tag;
    }
}
