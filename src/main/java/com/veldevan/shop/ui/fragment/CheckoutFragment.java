/*
 * Runs the checkout screen for the current shopping bag. It assigns the four generic stage views
 * to roles based on order type, fills in their details and errors, and shows one of three payment
 * buttons (place order, Google Pay or Afterpay), enabled only when the order is complete. The data
 * object, model context, network, login and auth action listeners rebuild or patch the UI as the
 * bag changes. Every order attempt ends in handleCheckoutFinalizeCallback, whether it comes from a
 * direct finalize action, a Google Pay sheet returned through handleActivityResult, or a Braintree
 * PayPal browser switch returned in onResume. That callback clears the shared isPlacingOrder flag,
 * which gates every button enable. Views are bound in onViewCreated, and listeners are registered
 * in onStart and removed in onStop.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;

import app.gateway.TextUtils2;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.BrowserSwitchResult;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.PayPalBrowserSwitchResultCallback;
import com.braintreepayments.api.PayPalCheckoutRequest;
import com.braintreepayments.api.PayPalClient;
import com.braintreepayments.api.PayPalFlowStartedCallback;
import com.braintreepayments.api.UserCanceledException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.AuthActionStatus;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderCouponCode;
import com.veldevan.shop.model.OrderCreditCard;
import com.veldevan.shop.model.OrderGiftCard;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.ProfileGiftCard;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.network.atgapi.action.AndroidPayFinalizeAction;
import com.veldevan.shop.network.atgapi.api.ATGCheckoutFinalizeAPI;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.service.BrainTreeService;
import com.veldevan.shop.service.GooglePayService;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.CheckoutStageView;
import com.veldevan.shop.ui.view.CheckoutTabsView;
import com.veldevan.shop.ui.view.DiscountCodeEntryView;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.ui.view.ShoppingBagPriceInfoView;
import com.veldevan.shop.util.AfterpayErrorState;
import com.veldevan.shop.util.AfterpayUtil;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.SnackbarUtil;
import com.veldevan.shop.util.ViewUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The listener interfaces let model, network, login and auth action changes drive the screen.
 * onStart registers only DataObjectStatus, ModelContextStatus and NetworkStatus with their static
 * registries, and registers login changes through loginListener.
 */
public class CheckoutFragment extends BaseFragment
        implements BaseActivity.ActivityResultHandler,
                DBStatus.DBStatusListener,
                DataObjectStatus.DataObjectStatusListener,
                LoginStatus.Listener,
                ModelContextStatus.ModelContextStatusListener,
                NetworkStatus.Listener {

    /**
     * The simple class name, returned unchanged as the analytics page name by getPageName.
     */
    private final String tag = CheckoutFragment.class.getSimpleName();

    /**
     * Shared by the card, gift card and PayPal flows. Its click handler is replaced on every
     * refreshStages so that it captures the bag read in that pass. The static helpers
     * startBraintreeCheckout and submitCvv reach it through a fragment reference.
     */
    Button placeOrderButton;
    private View androidPayButton;
    View afterpayButton;
    private CheckoutTabsView checkoutTabs;
    private ShoppingBagPriceInfoView priceInfoView;
    private TextView totalTextView;

    private DiscountCodeEntryView discountEntryView;
    private View discountContainer;
    private TextView discountLabel;

    /**
     * Aliases stageOne for shipping and Mixed orders and is null for Bopis orders.
     * refreshAddressStage does nothing while it is null.
     */
    private CheckoutStageView addressStage;
    /**
     * The four slots are generic: refreshStages picks each one's role (address, shipping, pickup,
     * pickup name, payment or none) per order type, and updateStageStatuses walks them in this
     * order.
     */
    private CheckoutStageView stageOne;
    private CheckoutStageView stageTwo;
    private CheckoutStageView stageThree;
    private CheckoutStageView stageFour;
    /**
     * Separators between stage slots, which updateStageStatuses recolours to show progress.
     * dividerThree is hidden whenever only three stages are used.
     */
    private View dividerOne;
    private View dividerTwo;
    private View dividerThree;

    /**
     * The CVV row appears only when updateStageStatuses finds every stage complete and the saved
     * card still needs a verification value.
     */
    private AppCompatButton cvvApplyButton;
    private View cvvContainer;
    private EditText cvvEditText;

    /**
     * Selects which sign-in prompt handleLoginState shows while logged out. It is reset to
     * Standard on login, and a failed finalize or shipping address sync sets it from
     * resolveLogoutErrorState.
     */
    @NonNull
    private CheckoutFragmentV2.LogoutErrorState errorState =
            CheckoutFragmentV2.LogoutErrorState.Standard;
    /**
     * Set by applyDiscountCode when a submitted coupon is not yet synced. While it stays set and
     * the coupon is unsynced, updateDiscountUi holds the entry view in state 2 and skips the rest
     * of its work.
     */
    private boolean discountPending;

    /**
     * The context passed to every route and action started from this screen except the login
     * route. The two contexts differ only in the boolean flag.
     */
    CallingContext callingContext = new CallingContext(this, false);

    private CallingContext loginCallingContext = new CallingContext(this, true);

    /**
     * True while a finalize, Google Pay or Braintree attempt is in flight. Every enable decision
     * in updatePlaceOrderButton is combined with its negation, so a refresh mid-attempt cannot
     * re-enable a button. handleCheckoutFinalizeCallback and setGooglePayInProgress(false) clear
     * it.
     */
    boolean isPlacingOrder;
    private final ManagedLoginStatusListener loginListener;
    /**
     * Created once in onCreate and handed to GooglePayService for both the readiness check and the
     * payment data request.
     */
    PaymentsClient paymentsClient;

    {
        // The final listener field must be set in an initializer. This Kotlin-typed lambda
        // forwards each login change to handleLoginState and returns Unit.INSTANCE as the
        // Function1 contract requires.
        Function1<Boolean, Unit> f = loggedIn -> {
            handleLoginState(loggedIn);
            return Unit.INSTANCE;
        };
        loginListener = ManagedLoginListenerFactory.Companion.create(f);
    }

    /**
     * Rebuilds the whole screen from the current bag. Slot roles by order type: Bopis uses pickup,
     * pickup name, payment and none; Mixed uses address, shipping, pickup and payment; any other
     * type uses address, shipping, payment and none. It then fills details, payment rows, totals
     * and click handlers, and finishes by updating stage statuses, buttons, banner, discount UI
     * and login state.
     */
    private void refreshStages() {
        final CheckoutStageView.CheckoutStage shipCheckoutStage =
                CheckoutStageView.CheckoutStage.SHIPPING;
        final CheckoutStageView.CheckoutStage pickupCheckoutStage =
                CheckoutStageView.CheckoutStage.PICKUP;
        final CheckoutStageView.CheckoutStage pickupNameStage =
                CheckoutStageView.CheckoutStage.PICKUP_NAME;
        final CheckoutStageView.CheckoutStage addressCheckoutStage =
                CheckoutStageView.CheckoutStage.ADDRESS;
        final CheckoutStageView.CheckoutStage paymentStage =
                CheckoutStageView.CheckoutStage.PAYMENT;
        final CheckoutStageView.CheckoutStage noneStage =
                CheckoutStageView.CheckoutStage.NONE;

        // All dividers are made visible first, then dividerThree is hidden again for the
        // three-stage layouts. Without this, switching back to a Mixed order would leave it hidden
        // from an earlier pass.
        dividerOne.setVisibility(View.VISIBLE);
        dividerTwo.setVisibility(View.VISIBLE);
        dividerThree.setVisibility(View.VISIBLE);

        // Read once and captured by the button listeners below, so a click acts on the bag as of
        // the last refresh rather than re-reading it.
        final Order currentBag = new Order(null).getCurrentBag();
        CheckoutStageView paymentStageView;
        CheckoutStageView pickupStageView;
        CheckoutStageView pickupNameStageView;
        CheckoutStageView shippingStageView;

        if (currentBag.getOrderType() == OrderType.Bopis) {
            stageOne.setStage(pickupCheckoutStage);
            stageTwo.setStage(pickupNameStage);
            stageThree.setStage(paymentStage);
            stageFour.setStage(noneStage);
            pickupStageView = stageOne;
            pickupNameStageView = stageTwo;
            paymentStageView = stageThree;

            // In the Bopis layout only stages two and three get click handlers here. stageOne
            // keeps whatever listener it already had.
            stageTwo.setOnClickListener(guestNameClickListener);
            stageThree.setOnClickListener(paymentClickListener);

            // Clearing the alias makes refreshAddressStage skip the address section for
            // pickup-only orders.
            addressStage = null;
            dividerThree.setVisibility(View.GONE);

            shippingStageView = null;
        } else if (currentBag.getOrderType() == OrderType.Mixed) {
            stageOne.setStage(addressCheckoutStage);
            stageTwo.setStage(shipCheckoutStage);
            stageThree.setStage(pickupCheckoutStage);
            stageFour.setStage(paymentStage);
            addressStage = stageOne;
            shippingStageView = stageTwo;
            pickupStageView = stageThree;
            paymentStageView = stageFour;

            addressStage.setOnClickListener(addressClickListener);
            stageTwo.setOnClickListener(shippingClickListener);
            // The pickup stage in a Mixed order is not tappable. Setting null also removes a
            // handler left on this view from an earlier layout.
            stageThree.setOnClickListener(null);
            stageFour.setOnClickListener(paymentClickListener);

            pickupNameStageView = null;
        } else {
            stageOne.setStage(addressCheckoutStage);
            stageTwo.setStage(shipCheckoutStage);
            stageThree.setStage(paymentStage);
            stageFour.setStage(noneStage);
            addressStage = stageOne;
            shippingStageView = stageTwo;
            paymentStageView = stageThree;

            addressStage.setOnClickListener(addressClickListener);
            stageTwo.setOnClickListener(shippingClickListener);
            stageThree.setOnClickListener(paymentClickListener);

            dividerThree.setVisibility(View.GONE);

            pickupStageView = null;
            pickupNameStageView = null;
        }

        // This must run after the slot roles above are assigned, because it reads addressStage.
        refreshAddressStage();

        if (shippingStageView != null) {
            // The details become the formatted method, plus a newline and the delivery estimate
            // when both are non-null. If the formatter gives "A" and the estimate "B", the details
            // read "A\nB". A missing method passes null, which clears the details.
            final OrderShippingMethod shippingMethod =
                    currentBag.getShippingSelection().getShippingMethod();
            String shippingMethodDetails = null;
            if (shippingMethod != null) {
                shippingMethodDetails = FormattingUtils.formatShippingMethod(shippingMethod);
                if (shippingMethodDetails != null) {
                    final String shippingEstimate =
                            FormattingUtils.formatDeliveryEstimate(shippingMethod);
                    if (shippingEstimate != null) {
                        shippingMethodDetails = TextUtils2.concatThreeStrings(shippingMethodDetails, "\n", shippingEstimate);
                    }
                }
            }
            shippingStageView.setDetails(shippingMethodDetails);
        }

        // The store details are only written when a pickup store is found. With no store, the view
        // keeps whatever details it had.
        final Store store = currentBag.findPickupStore();
        if (pickupStageView != null) {
            if (store != null) {
                pickupStageView.setDetails(store.getStoreName() + "\n" +
                        store.getFormattedAddress());
            }
        }

        if (pickupNameStageView != null) {
            pickupNameStageView.setDetails(getString(R.string.change_pickup_person_link));
        }

        final Context context = getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);
        final OrderCreditCard creditCard = currentBag.findCreditCard();
        final List<OrderGiftCard> giftCards = currentBag.findGiftCards();
        
        // Each branch above assigns paymentStageView, so it is non-null here. The rows are cleared
        // before re-adding so repeated refreshes do not stack duplicate rows.
        final LinearLayout paymentLayout = paymentStageView.getContentLayout();
        paymentLayout.removeAllViews();

        // The first error found wins. Gift cards are checked in list order, then the credit card,
        // and for each card its own errors are checked before those of its linked profile record.
        ErrorState paymentStageError = null;

        // Rows are built when the bag has a credit card, at least one gift card, or the Afterpay
        // flow. Otherwise the else branch shows a single row naming the current payment flow.
        if (creditCard != null || giftCards.size() > 0 ||
                currentBag.getPaymentFlow() == OrderPaymentFlow.AFTERPAY) {

            // One row per gift card, showing the masked last four digits and the amount applied
            // from that card.
            for (OrderGiftCard card : giftCards) {
                final View cardLayout = inflater.inflate(R.layout.view_you_found_it_result, paymentLayout, false);
                final TextView title = cardLayout.findViewById(R.id.product_sku);
                final TextView price = cardLayout.findViewById(R.id.product_price);
                final ImageView cardIcon = cardLayout.findViewById(R.id.yfi_thumbnail);

                title.setText(FormattingUtils.maskCardNumber(card.getLastFourDigits()));
                ViewUtil.setPriceText(price, card.getFormattedAmount(), false);
                cardIcon.setImageResource(2131231052);

                paymentLayout.addView(cardLayout);

                // After the first error is found, later cards are still rendered but no longer
                // checked for errors.
                if (paymentStageError == null) {
                    final DataObject profileGiftCard = card.getProfileGiftCard();
                    paymentStageError = CollectionUtil.first(card.getErrors());
                    if (paymentStageError == null) {
                        if (profileGiftCard != null) {
                            paymentStageError =
                                    CollectionUtil.first(profileGiftCard.getErrors());
                        }
                    }
                }
            }

            // The Afterpay row and the credit card row exclude each other. In the Afterpay flow
            // the row's price is the bag's amount due, formatted with a null currency code.
            if (currentBag.getPaymentFlow() == OrderPaymentFlow.AFTERPAY) {
                final View cardLayout = inflater.inflate(R.layout.view_you_found_it_result, paymentLayout, false);
                final TextView title = cardLayout.findViewById(R.id.product_sku);
                final TextView price = cardLayout.findViewById(R.id.product_price);
                final ImageView cardIcon = cardLayout.findViewById(R.id.yfi_thumbnail);
                final OrderPaymentFlow afterpay = currentBag.getPaymentFlow();

                title.setText(afterpay.getDisplayName());
                ViewUtil.setPriceText(price, FormattingUtils.formatCurrencyWithOptions(
                        currentBag.getAmountDue(), null, null, false), false);
                cardIcon.setImageResource(afterpay.getImageResourceId());

                paymentLayout.addView(cardLayout);
            } else if (creditCard != null) {
                CreditCardType cardType = creditCard.getCardType();
                if (cardType != null) {
                    final View cardLayout =
                            inflater.inflate(R.layout.view_you_found_it_result, paymentLayout, false);
                    final TextView title = cardLayout.findViewById(R.id.product_sku);
                    final TextView price = cardLayout.findViewById(R.id.product_price);
                    final ImageView cardIcon = cardLayout.findViewById(R.id.yfi_thumbnail);

                    title.setText(FormattingUtils.maskCardNumber(creditCard.getHolderName()));
                    ViewUtil.setPriceText(price, creditCard.getFormattedAmount(), false);
                    cardIcon.setImageResource(null == cardType ? R.drawable.ic_paypal : cardType.getIconResId());

                    paymentLayout.addView(cardLayout);

                    if (paymentStageError == null) {
                        final DataObject profileCreditCard = creditCard.getProfileCreditCard();
                        paymentStageError = CollectionUtil.first(creditCard.getErrors());
                        if (paymentStageError == null) {
                            if (profileCreditCard != null) {
                                paymentStageError =
                                        CollectionUtil.first(profileCreditCard.getErrors());
                            }
                        }
                    }
                }
            }
        } else {
            // Inflating with attachToRoot true returns paymentLayout itself, so the lookups below
            // search the newly added row through its parent. This row has no price.
            final View cardLayout = inflater.inflate(R.layout.view_you_found_it_result,
                    paymentLayout, true);
            final TextView title = cardLayout.findViewById(R.id.product_sku);
            final ImageView cardIcon = cardLayout.findViewById(R.id.yfi_thumbnail);
            final OrderPaymentFlow afterpay = currentBag.getPaymentFlow();

            title.setText(afterpay.getDisplayName());
            cardIcon.setImageResource(afterpay.getImageResourceId());
        }

        // A null error clears any error left on the payment stage from an earlier refresh.
        paymentStageView.setError(paymentStageError);

        checkoutTabs.bindOrder(currentBag);
        priceInfoView.bindOrder(currentBag);
        // The total is formatted with the bag's own currency code, unlike the Afterpay row above.
        final Currency totalPrice = currentBag.computeTotalPrice();
        ViewUtil.setPriceText(totalTextView, FormattingUtils.formatCurrencyWithOptions(totalPrice, currentBag.getCurrencyCode(), null, false), false);

        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Every non-Google-Pay checkout clears the stored preference for Google Pay as the
                // default payment method.
                Prefs.getInstance().setGooglePayDefaultPaymentMethod(false);

                // PayPal goes through Braintree when the config enables it, and otherwise opens
                // the /paypal route as a modal. Both paths leave the finalize result to other
                // callbacks.
                if (currentBag.getPaymentFlow().equals(OrderPaymentFlow.PAY_PAL)) {
                    if (Config.getInstance().isPayPalBraintreeEnabled()) {
                        startBraintreeCheckout(CheckoutFragment.this, currentBag);
                    } else {
                        final Route route = new Route("/paypal", callingContext);
                        TextUtils2.handleAsModal(route, route);
                    }
                } else {
                    // The button is disabled and the flag set before the action runs, so a double
                    // tap cannot start a second finalize. The result arrives in
                    // onStatusChanged(AuthActionStatus).
                    placeOrderButton.setEnabled(false);
                    isPlacingOrder = true;
                    showProgressDialog(0, false);
                    new AuthAction(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize,
                            currentBag, callingContext, null).execute();
                }
            }
        });

        // Afterpay uses the same finalize action as the card flow. The only difference is which
        // button gets disabled while it runs.
        afterpayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getInstance().setGooglePayDefaultPaymentMethod(false);
                afterpayButton.setEnabled(false);
                isPlacingOrder = true;
                showProgressDialog(0, false);
                new AuthAction(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize,
                        currentBag, callingContext, null).execute();
            }
        });

        // The Google Pay path first runs AndroidPayFinalizeAction. Only when that succeeds is
        // payment data requested, using the selected region, the order type and the pickup store.
        androidPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Prefs.getInstance().setGooglePayDefaultPaymentMethod(true);
                setGooglePayInProgress(true);

                AuthAction action = new AndroidPayFinalizeAction(true, true, currentBag, callingContext,
                        new AuthAction.Callback() {
                    @Override
                    public void onConcluded(@NonNull AuthAction action, boolean success,
                                            @Nullable final AppError error) {
                        if (success) {
                            final Region region = TextUtils2.getSelectedRegion(null);
                            Activity activity = getActivity();
                            // Both a selected region and a live activity are required. If either
                            // is missing, the progress state is cleared with no alert.
                            if (region != null && activity != null) {
                                GooglePayService.getInstance().requestPaymentData(paymentsClient, currentBag, region,
                                        currentBag.getOrderType(), currentBag.findPickupStore(),
                                        new GooglePayService.PaymentCompletionListener() {
                                            @Override
                                            public void onCompleted(boolean success,
                                                                           @Nullable AppError error,
                                                                           @Nullable Order order) {
                                                // Progress is cleared before either outcome. A
                                                // failure shows the error's localized message when
                                                // there is one, and a success routes to the
                                                // confirmation screen as a modal, using the finalize
                                                // action's calling context.
                                                setGooglePayInProgress(false);
                                                if (!success) {
                                                    if (error != null) {
                                                        AlertController.getInstance().showAlert(getActivity(),
                                                                error.getLocalizedMessage(),
                                                                null);
                                                        Logger.e(this, "Could not present Android Pay: " +
                                                                error.getLocalizedMessage());
                                                    } else {
                                                        Logger.e(this, "Error is null but payment complete is not a success Google Pay");
                                                    }
                                                } else {
                                                    Logger.e(this, "Error is null but payment complete is not a success Google Pay");
                                                    final CallingContext context = action.getCallingContext();
                                                    final Route route =
                                                            new Route("/checkout_confirmation", context);
                                                    route.setOrder(currentBag.getUid());
                                                    route.enableModal();
                                                    Controller.getInstance().handleRoute(route);
                                                }
                                            }
                                        }, activity, false);
                            } else {
                                setGooglePayInProgress(false);
                            }
                        } else {
                            if (error != null) {
                                AlertController.getInstance().showAlert(getActivity(),
                                        error.getLocalizedMessage(),
                                        null);
                            }
                            setGooglePayInProgress(false);
                        }
                    }
                });
                action.execute();
            }
        });
        // The login state is applied last, so a logged-out user sees the sign-in empty state over
        // the freshly bound content.
        updateStageStatuses();
        updatePlaceOrderButton();
        updateAfterpayBanner();
        updateDiscountUi();

        handleLoginState(loginListener.isLoggedIn());
    }

    /**
     * This also sets the shared isPlacingOrder flag, so it affects the other buttons' next enable
     * computation, but it only toggles androidPayButton directly.
     */
    final void setGooglePayInProgress(boolean inProgress) {
        Logger.v(this, "set Google Pay In Progress");
        isPlacingOrder = inProgress;
        androidPayButton.setEnabled(!inProgress);
        if (inProgress) {
            showProgressDialog(0, false);
        } else {
            dismissProgressDialog();
        }
    }

    /**
     * When logged in, it hides the empty state and resets errorState. When logged out, Standard
     * gives the "sign in to continue" title and any other state gives the shop-bag title.
     * MissingEmailSnackbar also shows a snackbar once and moves to MissingEmail, so later calls do
     * not repeat the snackbar.
     */
    private void handleLoginState(boolean loggedIn) {
        CheckoutFragmentV2.LogoutErrorState logoutState = CheckoutFragmentV2.LogoutErrorState.Standard;
        if (loggedIn) {
            hideEmptyState();
            errorState = logoutState;
        } else {
            final String title;
            if (errorState == logoutState) {
                title = getString(R.string.sign_in_to_continue);
            } else {
                if (errorState ==
                        CheckoutFragmentV2.LogoutErrorState.MissingEmailSnackbar) {
                    SnackbarUtil.Companion.make(getView(),
                            R.string.sign_in_with_email_address).show();
                    errorState = CheckoutFragmentV2.LogoutErrorState.MissingEmail;
                }
                title = getString(R.string.sign_in_to_shop_bag);
            }

            showEmptyState(title,
                getString(R.string.you_need_to_sign_in),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Login is dispatched with loginCallingContext, the only place that
                        // context is used.
                        final Route route = new Route("/login", loginCallingContext);
                        RouterService.getInstance().dispatchRoute(route);
                    }
                }
            );
        }
    }

    /**
     * An offline network takes precedence over everything. An Afterpay error state is computed
     * only for the Afterpay payment flow, and without either condition the banner is hidden.
     */
    private void updateAfterpayBanner() {
        final Order currentOrder = TextUtils2.getCurrentBag(null);
        AfterpayErrorState afterpayError = null;
        if (currentOrder.getPaymentFlow() == OrderPaymentFlow.AFTERPAY) {
            afterpayError = AfterpayUtil.Companion.getErrorState(currentOrder.getAmountDue(),
                    currentOrder.findAllItems());
        }

        if (!NetworkStatus.isNetworkAvailable()) {
            showBannerResource(Banner.Style.ERROR, R.string.network_unavailable);
        } else  if (afterpayError != null) {
            // Banner text chosen by the error state's ordinal
            switch (afterpayError.ordinal()) {
                case 1:
                    // The configured minimum, formatted by the Currency itself, is substituted
                    // into the string. The maximum case below works the same way.
                    final String amountBelowAfterpayMinimum = getString(
                            R.string.afterpay_minimum_error,
                            Config.getInstance().getAfterPayMinimumAmount().toFormattedString());
                    showBanner(Banner.Style.NEUTRAL, amountBelowAfterpayMinimum);
                    break;
                case 2:
                    final String amountAboveAfterpayMaximum =
                            getString(R.string.afterpay_maximum_error,
                                    Config.getInstance().getAfterPayMaximumAmount().toFormattedString());
                    showBanner(Banner.Style.NEUTRAL, amountAboveAfterpayMaximum);
                    break;
                case 3:
                    showBannerResource(Banner.Style.NEUTRAL, R.string.afterpay_unavailble_in_legal_country);
                    break;
            }
        } else {
            hideBanner();
        }
    }

    /**
     * Drives the discount entry view's numeric states. If the user is neither an eligible employee
     * nor Sweat-eligible and has no coupon code, state 0 is set and the method returns. Otherwise
     * state 0 becomes 1, a pending unsynced submission holds state 2, a saved code gives state 4,
     * no code gives state 1, and a coupon error overrides with state 3 and its message.
     */
    private void updateDiscountUi() {
        Order currentOrder = TextUtils2.getCurrentBag(null);
        final OrderCouponCode couponCode = currentOrder.findCouponCode();

        // Each eligibility needs both the profile flag and the matching config switch.
        boolean isUserEmployee =
                new ProfileInfo(null)
                        .singleton()
                        .isEmployee()
                        && Config.getInstance().isEmployeeDiscountEnabled();
        boolean isUserSweat =
                new ProfileInfo(null)
                        .singleton()
                        .isSweatCollectiveDiscountEnabled()
                        && Config.getInstance().isSweatCollectiveDiscountEnabled();
        if (isUserEmployee || isUserSweat || !TextUtils.isEmpty(couponCode.getCode())) {
            // Only state 0 is moved to 1 here, so a state already set by an earlier pass survives
            // until the steps below.
            if (discountEntryView.getState() == 0) {
                discountEntryView.setState(1);
            }
        } else {
            discountEntryView.setState(0);
            return;
        }

        // Once the coupon reports synced, the pending flag is dropped and the normal display rules
        // apply. Until then the view stays in state 2 and nothing below runs.
        if (discountPending) {
            if (couponCode.isSynced()) {
                discountPending = false;
            } else {
                discountEntryView.setState(2);
                return;
            }
        }

        final String savedCode = couponCode.getCode();
        if (StringUtil.isNotEmpty(savedCode)) {
            discountEntryView.setState(4, savedCode, null);
            discountContainer.setVisibility(View.VISIBLE);
        } else {
            discountEntryView.setState(1, null, null);
            discountContainer.setVisibility(View.GONE);
        }

        final ErrorState couponCodeError = CollectionUtil.first(couponCode.getErrors());
        if (couponCodeError != null) {
            discountEntryView.setState(3,
                    savedCode,
                    couponCodeError.getMessage());
        }

        // The discount line is shown only for a saved code that is synced and has no errors. If
        // the discounted price is null, the container keeps the visibility set above.
        if (StringUtil.isNotEmpty(savedCode) && couponCode.isSynced() &&
                !couponCode.hasErrors()) {
            final Currency discount = currentOrder.getDiscountedPrice();
            if (discount != null) {
                // The text is a minus sign and space in front of the formatted discount, in the
                // bag's currency.
                String discountText = TextUtils2.concatTwoStrings("- ", FormattingUtils.formatCurrencyWithOptions(discount, currentOrder.getCurrencyCode(), null, false));
                ViewUtil.setPriceText(discountLabel, discountText, false);
                discountContainer.setVisibility(View.VISIBLE);
            }
        } else {
            discountContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the visible payment button from the payment flow's ordinal and computes whether it
     * is enabled.
     */
    private void updatePlaceOrderButton() {
        final Order currentOrder = TextUtils2.getCurrentBag(null);
        final OrderShippingAddress shippingAddress = currentOrder.getShippingAddress();
        final ProfileAddress profileAddress =
                shippingAddress != null ? shippingAddress.getProfileAddress() : null;
        // A Bopis order always counts as complete. Any other order needs a shipping address, a
        // chosen shipping method, no errors on the address, and no errors on its linked profile
        // address.
        final boolean isCompleteOrder = currentOrder.getOrderType() == OrderType.Bopis ||
                (shippingAddress != null &&
                        null != currentOrder
                                        .getShippingSelection()
                                        .getShippingMethod() &&
                        !shippingAddress.hasErrors() &&
                        !(profileAddress != null && profileAddress.hasErrors()));
        final OrderPaymentFlow paymentFlow = currentOrder.getPaymentFlow();

        switch (paymentFlow.ordinal()) {
            case 1:
                // Google Pay button
                cvvContainer.setVisibility(View.GONE);
                placeOrderButton.setVisibility(View.GONE);
                androidPayButton.setVisibility(View.VISIBLE);
                androidPayButton.setEnabled(isCompleteOrder && !isPlacingOrder);
                afterpayButton.setVisibility(View.GONE);
                break;
            case 0:
                // Afterpay button
                cvvContainer.setVisibility(View.GONE);
                placeOrderButton.setVisibility(View.GONE);
                androidPayButton.setVisibility(View.GONE);
                afterpayButton.setVisibility(View.VISIBLE);
                // Afterpay also needs the amount and items to produce no Afterpay error state, the
                // same check that drives the banner.
                afterpayButton.setEnabled(isCompleteOrder && !isPlacingOrder &&
                        AfterpayUtil.Companion.getErrorState(currentOrder.getAmountDue(),
                                currentOrder.findAllItems()) == null);
                break;
            case 3:
                // PayPal place order button
                cvvContainer.setVisibility(View.GONE);
                placeOrderButton.setVisibility(View.VISIBLE);
                androidPayButton.setVisibility(View.GONE);
                afterpayButton.setVisibility(View.GONE);
                placeOrderButton.setEnabled(isCompleteOrder && !isPlacingOrder);
                placeOrderButton.setText(R.string.paypal_place_order);
                break;
            default:
                placeOrderButton.setVisibility(View.VISIBLE);
                androidPayButton.setVisibility(View.GONE);
                afterpayButton.setVisibility(View.GONE);
                placeOrderButton.setText(R.string.place_order);

                // In the default branch the button is enabled by a usable credit card, or else by
                // gift cards covering the whole total.
                if (!isCompleteOrder) {
                    placeOrderButton.setEnabled(false);
                } else {
                    final OrderCreditCard creditCard = currentOrder.findCreditCard();
                    // The card qualifies when it is verified or holds a card number. A card with
                    // errors does not disable the button outright; it falls through to the gift
                    // card check.
                    if (creditCard != null && (creditCard.isCardVerified() ||
                            !TextUtils.isEmpty(creditCard.getCardNumber()))) {
                        if (!creditCard.hasErrors()) {
                            placeOrderButton.setEnabled(!isPlacingOrder);
                            break;
                        }
                    }

                    final List<OrderGiftCard> giftCards = currentOrder.findGiftCards();
                    // With no total the gift card coverage cannot be computed, so the button stays
                    // disabled.
                    final Currency orderTotal = currentOrder.getTotalPrice();
                    if (orderTotal == null) {
                        placeOrderButton.setEnabled(false);
                        break;
                    }

                    boolean hasErrors = false;
                    // A working copy built from the minor units, so subtracting gift card balances
                    // leaves the order's own total untouched.
                    final Currency remainingTotal = new Currency(orderTotal.getMinorUnits());
                    // Each gift card with an available amount reduces the remainder, and a card's
                    // errors are recorded without stopping the loop. With a total of 50.00 and
                    // cards of 30.00 and 25.00 the remainder is -5.00, which enables the button;
                    // with cards of 30.00 and 10.00, 10.00 remains and it stays disabled.
                    for (final OrderGiftCard giftCard : giftCards) {
                        if (giftCard.hasErrors()) {
                            hasErrors = true;
                        }
                        final Currency giftCardAmount = giftCard.getAmountAvailable();
                        if (giftCardAmount != null) {
                            remainingTotal.subtract(giftCardAmount);
                        }
                    }

                    if (remainingTotal.getAmount() > 0 || hasErrors) {
                        placeOrderButton.setEnabled(false);
                    } else {
                        placeOrderButton.setEnabled(!isPlacingOrder);
                    }
                }
                break;
        }
    }

    /**
     * Marks stage progress and divider colours. It first closes the screen with a toast when the
     * bag involves pickup but the config disables Bopis purchase.
     */
    private void updateStageStatuses() {
        final CheckoutStageView.CheckoutStageStatus nextStatus =
                CheckoutStageView.CheckoutStageStatus.NEXT;
        final CheckoutStageView.CheckoutStageStatus incompleteStatus =
                CheckoutStageView.CheckoutStageStatus.INCOMPLETE;
        final CheckoutStageView.CheckoutStageStatus completeStatus =
                CheckoutStageView.CheckoutStageStatus.COMPLETE;

        Order currentOrder = TextUtils2.getCurrentBag(null);

        final String pickupStoreNumber = currentOrder.resolvePickupStoreNumber();
        // A pickup store number alone is enough to trigger the close, even when the order type is
        // plain shipping.
        if ((pickupStoreNumber != null ||
                currentOrder.getOrderType() == OrderType.Bopis ||
                currentOrder.getOrderType() == OrderType.Mixed) &&
                !Config.getInstance().isBopisPurchaseEnabled()) {
            Toast.makeText(getActivity(), R.string.checkout_unavailable, Toast.LENGTH_LONG).show();
            RouterService.getInstance().dispatchRoute(new Route("/close", callingContext));
            return;
        }

        // The stages are tested in order one to four. The first whose isStageComplete returns true
        // gets NEXT, the ones before it COMPLETE and the ones after it INCOMPLETE, and the
        // dividers before it turn charcoal. When none returns true, every stage is COMPLETE and
        // the CVV logic runs.
        if (stageOne.isStageComplete(currentOrder)) {
            stageOne.setStageStatus(nextStatus, currentOrder);
            stageTwo.setStageStatus(incompleteStatus, currentOrder);
            stageThree.setStageStatus(incompleteStatus, currentOrder);
            stageFour.setStageStatus(incompleteStatus, currentOrder);
            dividerOne.setBackgroundColor(getResources().getColor(R.color.off_white));
            dividerTwo.setBackgroundColor(getResources().getColor(R.color.off_white));
            dividerThree.setBackgroundColor(getResources().getColor(R.color.off_white));
        } else if (stageTwo.isStageComplete(currentOrder)) {
            stageOne.setStageStatus(completeStatus, currentOrder);
            stageTwo.setStageStatus(nextStatus, currentOrder);
            stageThree.setStageStatus(incompleteStatus, currentOrder);
            stageFour.setStageStatus(incompleteStatus, currentOrder);
            dividerOne.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerTwo.setBackgroundColor(getResources().getColor(R.color.off_white));
            dividerThree.setBackgroundColor(getResources().getColor(R.color.off_white));
        } else if (stageThree.isStageComplete(currentOrder)) {
            stageOne.setStageStatus(completeStatus, currentOrder);
            stageTwo.setStageStatus(completeStatus, currentOrder);
            stageThree.setStageStatus(nextStatus, currentOrder);
            stageFour.setStageStatus(incompleteStatus, currentOrder);
            dividerOne.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerTwo.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerThree.setBackgroundColor(getResources().getColor(R.color.off_white));
        } else if (stageFour.isStageComplete(currentOrder)) {
            stageOne.setStageStatus(completeStatus, currentOrder);
            stageTwo.setStageStatus(completeStatus, currentOrder);
            stageThree.setStageStatus(completeStatus, currentOrder);
            stageFour.setStageStatus(nextStatus, currentOrder);
            dividerOne.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerTwo.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerThree.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
        } else {
            stageOne.setStageStatus(completeStatus, currentOrder);
            stageTwo.setStageStatus(completeStatus, currentOrder);
            stageThree.setStageStatus(completeStatus, currentOrder);
            stageFour.setStageStatus(completeStatus, currentOrder);
            dividerOne.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerTwo.setBackgroundColor(getResources().getColor(R.color.charcoal_25));
            dividerThree.setBackgroundColor(getResources().getColor(R.color.charcoal_25));

            final OrderCreditCard creditCard = currentOrder.findCreditCard();
            // For an unverified card, the CVV row appears when the card has no number or carries
            // an error on the "card_verification_value" field. An unverified card with a number
            // and no such error keeps the row hidden.
            if (creditCard != null && !creditCard.isCardVerified()) {
                boolean shouldPromptForCvv = false;
                for (final ErrorState error : creditCard.getErrors()) {
                    if ("card_verification_value".equals(error.getField())) {
                        shouldPromptForCvv = true;
                        break;
                    }
                }

                if (!TextUtils.isEmpty(creditCard.getCardNumber()) && !shouldPromptForCvv) {
                    cvvContainer.setVisibility(View.GONE);
                    // Hiding the keyboard along with the row keeps it from staying open over a
                    // field that is gone.
                    ViewUtil.hideKeyboard(cvvContainer);
                } else {
                    cvvContainer.setVisibility(View.VISIBLE);
                }
            } else {
                cvvContainer.setVisibility(View.GONE);
                ViewUtil.hideKeyboard(cvvContainer);
            }
        }
    }

    /**
     * Before the base class runs any action, the current bag is filled with its defaults using
     * this screen's calling context.
     */
    @Override
    protected void runAction(@NonNull Runnable runnable) {
        final Order order = TextUtils2.getCurrentBag(null);
        order.populateDefaults(callingContext);
        runnable.run();
    }

    /**
     * Each model update rebuilds the entire screen, regardless of whether initialization has
     * finished.
     */
    @Override
    protected void onModelUpdated(boolean initialized) {
        refreshStages();
    }

    @Override
    public void onStatusChanged(@NonNull DBStatus status) {
        // Only finished DB updates trigger a model refresh; other DB status types are ignored.
        if (status.statusType == DBStatus.StatusType.UPDATE_FINISHED) {
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        final DataObject dataObject = status.getDataObject();
        final Order order = dataObject instanceof Order ? (Order) dataObject : null;
        // Changes to the current shopping bag trigger a refresh, and to a profile gift card, whose
        // errors the payment stage shows.
        if (order != null && order.isCurrentShoppingBag() || dataObject instanceof ProfileGiftCard) {
            refreshModel();
        }
    }

    /**
     * Results with request code 1004 are handled as Google Pay payment data. RESULT_OK with data
     * keeps progress on and hands the data to GooglePayService with the bag's shipping address.
     * RESULT_OK without data changes nothing, and cancel clears progress.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        if (requestCode == 1004) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null) {
                        setGooglePayInProgress(true);
                        Order currentOrder = TextUtils2.getCurrentBag(null);
                        OrderShippingAddress shippingAddress = currentOrder.getShippingAddress();
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        GooglePayService.getInstance().onPaymentDataReceived(paymentData, shippingAddress, currentOrder);
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    setGooglePayInProgress(false);
                    break;
                // Every other result code, RESULT_ERROR included, clears progress and shows a
                // payment error. The status code is 0 when the intent carries no status.
                case AutoResolveHelper.RESULT_ERROR:
                default:
                    setGooglePayInProgress(false);
                    int statusCode = 0;
                    Status status = AutoResolveHelper.getStatusFromIntent(data);
                    if (status != null) {
                        statusCode = status.getStatusCode();
                    }
                    GooglePayService.getInstance().showPaymentError(statusCode, getActivity());
            }
        }
    }

    /**
     * Re-reads the bag on each call. It does nothing without a shipping address or when
     * addressStage is null for Bopis orders.
     */
    private void refreshAddressStage() {
        OrderShippingAddress shippingAddress = new Order(null).getCurrentBag().getShippingAddress();
        if (shippingAddress != null) {
            if (addressStage != null) {
                addressStage.setDetails(FormattingUtils.formatAddress(shippingAddress));

                DataObject profileAddress = shippingAddress.getProfileAddress();
                ErrorState first = CollectionUtil.first(shippingAddress.getErrors());
                ErrorState addressStageError = first;
                // The address's own first error wins, then the profile address's first error. Null
                // clears any earlier error on the stage.
                if (addressStageError == null) {
                    if (profileAddress != null) {
                        addressStageError = CollectionUtil.first(profileAddress.getErrors());
                    } else {
                        addressStageError = null;
                    }
                }
                addressStage.setError(addressStageError);
            }
        }
    }

    @Override
    public void onStatusChanged(@NonNull AuthActionStatus status) {
        // The base class sees the status first, then this screen reacts to finalize and shipping
        // address sync actions.
        super.onStatusChanged(status);

        if (status.getAction().getType() == AuthAction.AuthActionType.ShoppingBagCheckoutFinalize) {
            AuthAction parent = status.getAction().getParent();
            // A finalize action whose parent is also a finalize is skipped, so each checkout is
            // handled once, through its outermost action.
            if (parent != null &&
                    parent.getType() == AuthAction.AuthActionType.ShoppingBagCheckoutFinalize) {
                // Skip statuses of nested finalize actions
                return;
            }

            DataObject dataObject = status.getAction().getDataObject();
            // The action's data object is used when it is an Order; otherwise the current bag
            // stands in for the confirmation route.
            Order order = dataObject instanceof Order ? (Order) dataObject :
                    TextUtils2.getCurrentBag(null);
            handleCheckoutFinalizeCallback(status.getAction(), status.isSuccess(), status.getError(),
                    order);

            // errorState is updated after the callback, so it only affects the next
            // handleLoginState call, not the dialog just shown.
            if (!status.isSuccess()) {
                DataObject dataObject2 = status.getAction().getDataObject();
                errorState = CheckoutFragmentV2.Companion.resolveLogoutErrorState(dataObject2);
            }
        } else if (status.getAction().getType() ==
                AuthAction.AuthActionType.ShoppingBagShippingAddressSync) {
            // A failed shipping address sync only updates errorState; the UI changes on the next
            // login state handling.
            if (!status.isSuccess()) {
                DataObject dataObject3 = status.getAction().getDataObject();
                errorState = CheckoutFragmentV2.Companion.resolveLogoutErrorState(dataObject3);
            }
        }
    }

    /**
     * The single exit for every checkout attempt. It dismisses progress, clears the placing flag,
     * resets the shared BrainTreeService, then routes to confirmation or reports the failure.
     */
    final void handleCheckoutFinalizeCallback(@Nullable AuthAction action, boolean success,
                                              @Nullable AppError error,
                                              @NonNull Order order) {
        dismissProgressDialog();
        isPlacingOrder = false;
        BrainTreeService.Companion.getShared().reset();
        if (success) {
            // A null action, as passed from the PayPal browser-switch path in onResume, falls back
            // to this fragment's calling context.
            final CallingContext callingContext =
                    action != null ? action.getCallingContext() : this.callingContext;
            final Route route = new Route("/checkout_confirmation", callingContext);
            route.setOrder(order.getUid());
            route.enableModal();
            Controller.getInstance().handleRoute(route);
        } else {
            // The error dialog needs both an error and a logged-in user. A logged-out user gets
            // the sign-in empty state instead.
            if (error != null && loginListener.isLoggedIn()) {
                AlertController.getInstance().showErrorDialog(getActivity(),
                        error, null);
            }
            // With isPlacingOrder now false, this lets the visible button become enabled again if
            // the order still qualifies.
            updatePlaceOrderButton();
        }
    }

    /**
     * A model context change refreshes the model and the discount UI, since coupon and profile
     * discount flags can change with it.
     */
    @Override
    public void onStatusChanged(@NonNull ModelContextStatus status) {
        refreshModel();
        updateDiscountUi();
    }

    /**
     * Chooses among three actions: a suggested-address dialog when a suggestion is pending, an
     * address-not-found dialog, or otherwise the address list as a modal.
     */
    private final View.OnClickListener addressClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Order currentOrder = new Order(null);
            final OrderShippingAddress shippingAddress = currentOrder
                    .getCurrentBag().getShippingAddress();
            // profileAddress can only be non-null when shippingAddress is, so the branches below
            // always dereference a non-null shippingAddress.
            final ProfileAddress profileAddress = shippingAddress != null ?
                    shippingAddress.getProfileAddress() : null;
            if (shippingAddress != null && shippingAddress.hasErrorInNamespace(
                    "network", "dav_suggestion_pending")
                    || profileAddress != null && profileAddress.isDavSuggestionPending()) {
                // Each field takes the shipping address value first, then the profile address
                // value, then null.
                final String region = shippingAddress.getRegion() != null ?
                        shippingAddress.getRegion() : profileAddress != null ?
                        profileAddress.getRegion() : null;
                final String city = shippingAddress.getCity2() != null ?
                        shippingAddress.getCity2() : profileAddress != null ?
                        profileAddress.getCity2() : null;
                final String postalCode = shippingAddress.getPostalCode2() != null ?
                        shippingAddress.getPostalCode2() : profileAddress != null ?
                        profileAddress.getPostalCode2() : null;
                final String street = shippingAddress.getStreet() != null ?
                        shippingAddress.getStreet() : profileAddress != null ?
                        profileAddress.getStreet() : null;
                final String address2 = shippingAddress.getAddressId() != null ?
                        shippingAddress.getAddressId() : profileAddress != null ?
                        profileAddress.getAddressId() : null;
                final String country = shippingAddress.getCountry() != null ?
                        shippingAddress.getCountry() : profileAddress != null ?
                        profileAddress.getCountry() : null;

                final String message = FormattingUtils.formatAddressLines(null,
                        null,
                        region,
                        city,
                        postalCode,
                        street,
                        country,
                        address2,
                        null);

                AlertController.getInstance().showDialog(getActivity(), message,
                        getString(R.string.suggested_address),
                        getString(R.string.use_suggested_address),
                        getString(R.string.edit_address), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final CallingContext callingContext =
                                        CheckoutFragment.this.callingContext;
                                // Both dialog listeners apply the choice to the shipping address
                                // when it has a region, and otherwise to the profile address. The
                                // first listener accepts the suggestion, the second declines it,
                                // and each then redraws the address stage.
                                if (shippingAddress.getRegion() != null) {
                                    shippingAddress.setUsingDavSuggestion(true, callingContext);
                                } else if (profileAddress != null) {
                                    profileAddress.setUsingDavSuggestion(true, callingContext);
                                }
                                refreshAddressStage();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final CallingContext callingContext =
                                        CheckoutFragment.this.callingContext;
                                if (shippingAddress.getRegion() != null) {
                                    shippingAddress.setUsingDavSuggestion(false, callingContext);
                                } else if (profileAddress != null) {
                                    profileAddress.setUsingDavSuggestion(false, callingContext);
                                }
                                refreshAddressStage();
                            }
                        });
            } else if (shippingAddress != null && shippingAddress.hasErrorInNamespace(
                    "network", "dav_address_not_found")
                    || profileAddress != null && profileAddress.isDavAddressNotFound()) {
                final String message = TextUtils2.newBuilderTwoStrings(getString(R.string.address_not_found),
                        "\n\n")
                        .append(FormattingUtils.formatAddress(shippingAddress))
                        .toString();
                AlertController.getInstance().showDialog(getActivity(), message,
                        getString(R.string.overwrite),
                        getString(R.string.use_address),
                        getString(2131886142), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first listener keeps the address as entered by turning the
                                // suggestion off on the shipping address.
                                shippingAddress.setUsingDavSuggestion(
                                        false, callingContext);
                                refreshAddressStage();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The second listener opens the profile address for editing as a
                                // modal. It does nothing when the shipping address is not linked
                                // to a profile address uid.
                                final String profileAddressUid = shippingAddress.getProfileAddressUid();
                                if (profileAddressUid == null) {
                                    return;
                                }

                                final Route editRoute = new Route("/edit_address", callingContext);
                                editRoute.enableModal();
                                editRoute.setAddress(profileAddressUid);
                                Controller.getInstance().handleRoute(editRoute);
                            }
                        });
            } else {
                final Route route = new Route("/checkout_address_list", callingContext);
                TextUtils2.handleAsModal(route, route);
            }
        }
    };

    /**
     * Makes sure the bag has a shipping address record before opening the guest name screen. An
     * invalid address gets an empty record with null names; a valid bag without a record gets one
     * from the bag's shipping first and last names.
     */
    private final View.OnClickListener guestNameClickListener = v -> {
        final Order order = TextUtils2.getCurrentBag(null);

        if (!order.isShippingAddressValid()) {
            order.createShippingAddress(null, null, callingContext);
        } else if (order.getShippingAddress() == null) {
            final String shippingFirstName = order.getShippingFirstName();
            final String shippingLastName = order.getShippingLastName();
            order.createShippingAddress(shippingFirstName, shippingLastName, callingContext);
        }

        final Route route = new Route("/ship_to_guest_name", callingContext);
        // The bag is re-read here so the route carries the uid of the current bag after the
        // address creation above.
        route.setOrder(new Order(null).getCurrentBag().getUid());
        route.enableModal();
        Controller.getInstance().handleRoute(route);
    };

    private final View.OnClickListener shippingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Route route = new Route("/shipping_methods", callingContext);
            TextUtils2.handleAsModal(route, route);
        }
    };

    private final View.OnClickListener paymentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Route route = new Route("/checkout_payment_method_type_list", callingContext);
            TextUtils2.handleAsModal(route, route);
        }
    };

    /**
     * Static so it works through a fragment reference. It first fetches a Braintree client id,
     * then checks for a client token, a PayPal client, a region, a currency code and a total. Any
     * missing item fails through handleCheckoutFinalizeCallback with its own error code, and a
     * started flow finishes later in onResume.
     */
    static void startBraintreeCheckout(final CheckoutFragment fragment, final Order order) {
        new AuthAction(AuthAction.AuthActionType.BraintreeClientId,
                order, fragment.callingContext, new AuthAction.Callback() {
            @Override
            public void onConcluded(@NonNull AuthAction action, boolean success,
                                    @Nullable final AppError error) {
                BaseActivity activity = (BaseActivity) fragment.getHostActivity();
                // If the host activity is gone, the callback returns without touching the
                // fragment.
                if (activity == null) {
                    return;
                }

                if (!success) {
                    fragment.handleCheckoutFinalizeCallback(action, false, error, order);
                } else {
                    String authorization = BrainTreeService.getInstance().getClientToken();
                    if (authorization == null) {
                        fragment.handleCheckoutFinalizeCallback(action, false,
                                new AppError(action.getSessionKey(), "error.app.braintree", "missing_braintree_client_token"),
                                order);
                        return;
                    }

                    BrainTreeService.getInstance().setUp(activity, authorization);
                    PayPalClient payPalClient = BrainTreeService.getInstance().getPayPalClient();

                    if (payPalClient == null) {
                        fragment.handleCheckoutFinalizeCallback(action, false,
                                new AppError(action.getSessionKey(), "error.app.braintree", "missing_braintree_paypal_client"),
                                order);
                        return;
                    }

                    Region currentRegion = TextUtils2.getSelectedRegion(null);
                    if (currentRegion == null) {
                        fragment.handleCheckoutFinalizeCallback(action, false,
                                new AppError(action.getSessionKey(), "error.app.braintree", "missing_region"),
                                order);
                        return;
                    }

                    String currencyCode = order.getCurrencyCode();
                    // The bag's currency code is preferred, and the selected region's code is the
                    // fallback.
                    if (currencyCode == null) {
                        currencyCode = Region.getCurrencyCode(currentRegion);
                    }

                    if (currencyCode == null) {
                        fragment.handleCheckoutFinalizeCallback(action, false, new AppError(action.getSessionKey(), "error.app.braintree", "missing_currency_code"), order);
                        return;
                    }

                    Currency total = order.getTotalPrice();
                    if (total == null) {
                        fragment.handleCheckoutFinalizeCallback(action, false,
                                new AppError(action.getSessionKey(), "error.app.braintree", "missing_amount"),
                                order);
                        return;
                    }

                    // The amount is the text form of the total's getAmount value, requested with
                    // the authorize intent.
                    PayPalCheckoutRequest request = new PayPalCheckoutRequest(String.valueOf(total.getAmount()));
                    request.setCurrencyCode(currencyCode);
                    request.setIntent("authorize");

                    payPalClient.tokenizePayPalAccount(activity, request, new PayPalFlowStartedCallback() {
                        @Override
                        public void onResult(@Nullable Exception error) {
                            // Only a failure to start the flow is reported here, as
                            // payment_rejected with the exception's message or the session key. A
                            // successful start is picked up by onResume after the browser switch.
                            if (error != null) {
                                String errorMessage = error.getLocalizedMessage();
                                fragment.handleCheckoutFinalizeCallback(action, false, new AppError(errorMessage != null ? errorMessage : action.getSessionKey(), "error.app.braintree", "payment_rejected"), order);
                            }
                        }
                    });
                }
            }
        }).execute();

        // These run right after the client-id action is dispatched, putting the screen into its
        // placing state until handleCheckoutFinalizeCallback clears it.
        fragment.placeOrderButton.setEnabled(false);
        fragment.isPlacingOrder = true;
        fragment.showProgressDialog(0, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payments client exists before any view or button, and the readiness check runs with
        // a null callback.
        paymentsClient = GooglePayService.getInstance().createPaymentsClient(getActivity());
        GooglePayService.getInstance().checkReadyToPay(paymentsClient, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkout, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The bag's credit card has its verification value cleared when this fragment is
        // destroyed.
        final Order currentOrder = new Order(null);
        final OrderCreditCard orderCreditCard = currentOrder.getCurrentBag().findCreditCard();
        if (orderCreditCard != null) {
            orderCreditCard.setCardVerificationValue(null, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles the return from the PayPal browser switch. Nothing happens unless both the
        // Braintree and PayPal clients exist, which startBraintreeCheckout sets up.
        BraintreeClient braintreeClient = BrainTreeService.getInstance().getBraintreeClient();
        PayPalClient payPalClient = BrainTreeService.getInstance().getPayPalClient();
        final BaseActivity baseActivity = (BaseActivity) getHostActivity();
        if (braintreeClient != null && payPalClient != null) {
            BrowserSwitchResult browserSwitchResult = braintreeClient.deliverBrowserSwitchResult(baseActivity);

            if (browserSwitchResult != null) {
                payPalClient.onBrowserSwitchResult(browserSwitchResult, new PayPalBrowserSwitchResultCallback() {
                    @Override
                    public void onResult(@Nullable PayPalAccountNonce payPalAccountNonce,
                                  @Nullable Exception error) {
                        if (error != null) {
                            final AppError appError;
                            // A user cancel yields a null error, so the callback resets state
                            // without a dialog. Other errors with a message become
                            // payment_rejected.
                            if (error instanceof UserCanceledException) {
                                appError = null;
                            } else {
                                String errorMessage = error.getLocalizedMessage();
                                if (errorMessage != null) {
                                    appError = new AppError(errorMessage, "error.app.braintree", "payment_rejected");
                                } else {
                                    appError = null;
                                }
                            }
                            handleCheckoutFinalizeCallback(null, false, appError,
                                    TextUtils2.getCurrentBag(null));
                        } else {
                            // The nonce is stored before finalizing; the finalize outcome arrives
                            // in onStatusChanged(AuthActionStatus).
                            BrainTreeService.getInstance().setNonce(payPalAccountNonce);

                            new AuthAction(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize,
                                    TextUtils2.getCurrentBag(null), callingContext, null).execute();
                        }
                    }
                });
            } else {
                // A resume with no switch result and no stored nonce is treated as a cancelled
                // PayPal attempt and reported with the cancel message.
                if (BrainTreeService.getInstance().getNonce() == null) {
                    handleCheckoutFinalizeCallback(null, false, new AppError(
                            getString(R.string.paypal_error_cancel),
                            "error.app.braintree",
                            "payment_rejected"),
                            TextUtils2.getCurrentBag(null));
                }
            }
        }
    }

    @Override
    public void onStart() {
        // The listeners registered here are removed in onStop, keeping registration paired with
        // the visible lifecycle. The refresh runs after registration so it starts from the current
        // state.
        super.onStart();
        showMessageResource(R.string.v2_place_order_button_contentDescription);
        loginListener.register();
        DataObjectStatus.addListener(this);
        ModelContextStatus.addListener(this);
        NetworkStatus.addListener(this);

        updateAfterpayBanner();
        refreshStages();
    }

    @Override
    public void onStop() {
        super.onStop();
        loginListener.unregister();
        DataObjectStatus.removeListener(this);
        ModelContextStatus.removeListener(this);
        NetworkStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Views are bound here, and refreshStages dereferences them from onStart, which the
        // fragment lifecycle runs after this method.
        super.onViewCreated(view, savedInstanceState);
        emptyStateFlipper = (EmptyStateViewFlipper) view.findViewById(R.id.viewFlipper);
        banner = (Banner) view.findViewById(R.id.banner);
        placeOrderButton = (Button) view.findViewById(R.id.place_order_button);
        androidPayButton = view.findViewById(R.id.android_pay_button);
        afterpayButton = view.findViewById(R.id.afterpay_checkout_button);
        discountEntryView = (DiscountCodeEntryView) view.findViewById(R.id.checkout_discount_layout);
        discountEntryView = (DiscountCodeEntryView) view.findViewById(R.id.checkout_discount_layout);
        discountEntryView.setDiscountCodeInteractionListener(discountListener);
        // The discount entry starts in state 0 until updateDiscountUi decides the real state.
        discountEntryView.setState(0);
        discountContainer = view.findViewById(R.id.discount_layout);
        discountLabel = (TextView) view.findViewById(R.id.discount_label);

        stageOne = (CheckoutStageView) view.findViewById(R.id.stage_one);
        stageTwo = (CheckoutStageView) view.findViewById(R.id.stage_two);
        stageThree = (CheckoutStageView) view.findViewById(R.id.stage_three);
        stageFour = (CheckoutStageView) view.findViewById(R.id.stage_four);
        // Each stage view is tied to its step label with its fixed position, 1 to 4.
        stageOne.setStep((AppCompatTextView) view.findViewById(R.id.step_one), 1);
        stageTwo.setStep((AppCompatTextView) view.findViewById(R.id.step_two), 2);
        stageThree.setStep((AppCompatTextView) view.findViewById(R.id.step_three), 3);
        stageFour.setStep((AppCompatTextView) view.findViewById(R.id.step_four), 4);
        dividerOne = view.findViewById(R.id.divider_one);
        dividerTwo = view.findViewById(R.id.divider_two);
        dividerThree = view.findViewById(R.id.divider_three);
        cvvApplyButton = (AppCompatButton) view.findViewById(R.id.cvv_apply_button);
        cvvContainer = view.findViewById(R.id.cvv_container);
        cvvEditText = (EditText) view.findViewById(R.id.cvv_edit_text);

        // Both the apply text and the apply button submit the CVV through the same listener.
        view.findViewById(R.id.cvv_apply_text).setOnClickListener(applyClickListener);
        cvvApplyButton.setOnClickListener(applyClickListener);

        cvvEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,
                                                    int start,
                                                    int count,
                                                    int after) { }
            @Override public void onTextChanged(CharSequence s,
                                                int start,
                                                int before,
                                                int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-validates the CVV against the current bag's card. Apply is enabled
                // only when validateCvv returns an empty list.
                Order order = new Order(null);
                OrderCreditCard creditCard = order.getCurrentBag().findCreditCard();
                boolean hasErrors = Validation.validateCvv(
                        cvvEditText.getText().toString(),
                        creditCard,
                        "ui",
                        callingContext,
                        false).size() != 0;
                cvvApplyButton.setEnabled(!hasErrors);
            }
        });

        cvvEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(@NonNull TextView v, int actionId, @NonNull KeyEvent event) {
                // Returns true for an invalid CVV, which consumes the editor action; a valid one
                // returns false and leaves default handling to run.
                return CheckoutFragment.submitCvv(CheckoutFragment.this, v);
            }
        });

        checkoutTabs = (CheckoutTabsView) view.findViewById(R.id.checkout_tabs_view);
        checkoutTabs.setTabListener(new CheckoutTabsView.CheckoutTabListener() {
            // The tab listener only sends analytics and does nothing without a route. The ship tab
            // reports the count of default items; the pickup tab reports the pickup store and the
            // count of Bopis items.
            @Override public void onShipTabSelected(boolean isShipTabSelected) {
                final Route route = getRoute();
                if (route != null) {
                    final Order order = TextUtils2.getCurrentBag(null);
                    if (isShipTabSelected) {
                        AnalyticsService.getInstance6().trackDeliveryTypeSelected(
                                AnalyticsService.SelectedDeliveryType.ship,
                                route,
                                null,
                                order.findDefaultItems().size());
                    } else {
                        AnalyticsService.getInstance6().trackDeliveryTypeSelected(
                                AnalyticsService.SelectedDeliveryType.pickup,
                                route,
                                order.findPickupStore(),
                                order.findBopisItems().size());
                    }
                }
            }
        });
        priceInfoView = (ShoppingBagPriceInfoView) view.findViewById(R.id.price_info_view);
        totalTextView = (TextView) view.findViewById(R.id.total_price_textView);
    }

    /**
     * Validates the typed CVV. An invalid value disables Apply and returns true. A valid one is
     * stored on the bag's card, when there is one, and the stage statuses, buttons and banner are
     * refreshed so the CVV row and place order button reflect it.
     */
    static boolean submitCvv(CheckoutFragment fragment, TextView v) {
        final OrderCreditCard creditCard =
                new Order(null).getCurrentBag().findCreditCard();
        final String cvv = v.getText().toString();
        final boolean hasErrors = Validation.validateCvv(
                cvv,
                creditCard,
                "ui",
                fragment.callingContext,
                false).size() != 0;
        if (hasErrors) {
            if (fragment.cvvApplyButton.isEnabled()) {
                fragment.cvvApplyButton.setEnabled(false);
            }
        } else {
            fragment.cvvApplyButton.setEnabled(true);
            if (creditCard != null) {
                creditCard.setCardVerificationValue(cvv, fragment.callingContext);

                AuthAction action = new AuthAction(
                        AuthAction.AuthActionType.Login, null, null, null);
                action.getCredentials().setLastLoginTime(new Date());

                fragment.updateStageStatuses();
                fragment.updatePlaceOrderButton();
                fragment.updateAfterpayBanner();
            }
            ViewUtil.hideKeyboard(fragment.cvvContainer);
            // Clearing the field fires the text watcher, which re-validates the now empty text and
            // sets Apply from that result.
            fragment.cvvEditText.setText(null);
        }
        return hasErrors;
    }

    /**
     * A null code is a dismiss. When the synced coupon is flagged invalid by the finalize API, its
     * server state is cleared locally with an empty error list and the view returns to state 1.
     * Otherwise the code, null included, is submitted and the view shows state 2.
     */
    static void applyDiscountCode(CheckoutFragment fragment, String couponCode) {
        final Order order = TextUtils2.getCurrentBag(null);
        final OrderCouponCode orderCouponCode = order.findCouponCode();
        if (couponCode == null && orderCouponCode.isSynced() &&
                ATGCheckoutFinalizeAPI.INSTANCE.isCouponInvalid(orderCouponCode)) {
            orderCouponCode.applyServerState(null, null, "network", new ArrayList<>(), new Date(), true, null);
            fragment.discountEntryView.setState(1, null, null);
        } else {
            fragment.discountEntryView.setState(2, couponCode, null);
            orderCouponCode.submitCode(couponCode, false, false, fragment.callingContext);
            // The coupon is looked up again after submitting. If it is still unsynced, the pending
            // flag keeps updateDiscountUi in state 2 until it syncs.
            if (!order.findCouponCode().isSynced()) {
                fragment.discountPending = true;
            }
        }

        fragment.updateDiscountUi();
    }

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Submits whatever is in the CVV field, the same path as the editor action.
            submitCvv(CheckoutFragment.this, cvvEditText);
        }
    };

    private final DiscountCodeEntryView.DiscountCodeInteractionListener discountListener =
            new DiscountCodeEntryView.DiscountCodeInteractionListener() {
                @Override
                public void onCodeSubmitted(String couponCode) {
                    // Both handlers show state 2 before applying. Submit passes the entered code,
                    // and dismiss passes null to clear the coupon.
                    discountEntryView.setState(2, null, null);
                    applyDiscountCode(CheckoutFragment.this, couponCode);
                }

                @Override
                public void onDismissRequested() {
                    discountEntryView.setState(2, null, null);
                    applyDiscountCode(CheckoutFragment.this, null);
                }
            };

    @Override
    public void onNetworkStatusChanged(@NonNull NetworkStatus status) {
        // Only the banner depends on connectivity here, and an offline network overrides any
        // Afterpay banner.
        updateAfterpayBanner();
    }

    @NonNull
    @Override
    public String getPageName() {
        // Returns the simple class name kept in tag.
        return tag;
    }
}
