/*
 * Lets the shopper pick or type a gift card amount and a quantity, then sends the card to the bag
 * through an add-to-bag route. The int field amount is the single source of truth: preset buttons,
 * the digit-by-digit TextWatcher and saved state all write it, and updateAmountText writes it back
 * into the field as formatted currency. Every programmatic text update detaches amountWatcher
 * first, so the formatted string is not read back as typed digits. Preset buttons are built in a
 * one-time pre-draw pass because their spacing needs the measured root width.
 */
package com.veldevan.shop.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import app.gateway.TextUtils2;

import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.Product;
import com.veldevan.shop.model.ProductType;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.Sku;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.PriceFormatter;
import com.veldevan.shop.util.SnackbarUtil;
import com.veldevan.shop.util.ViewUtil;

import java.util.List;

public class AddPhysicalGiftCardFragment extends BaseFragment {
    /**
     * Also returned as the page name, so it doubles as the log tag and the page identifier.
     */
    private static final String TAG4 = AddPhysicalGiftCardFragment.class.getSimpleName();

    /**
     * Filled in onPreDraw with one inflated child per label; each child's R.id.value button is
     * matched to the same index in the value array.
     */
    ViewGroup amountButtonsContainer;

    private EditText amountField;
    private TextView quantityText;
    private Button submitButton;
    private ImageButton decrementButton;
    private ImageButton incrementButton;
    private int quantity;
    /**
     * Read from Config in onCreateView; setQuantity clamps to it and disables the increment button
     * when it is reached.
     */
    private int maxQuantity;
    /**
     * Focus target that clears the amount field's focus after a preset button is chosen.
     */
    private View focusView;
    View rootView;

    String[] amountLabels;

    private Region.CurrencyInfo currencyInfo;

    // the gift card amount currently chosen or typed in
    private int amount = 0;

    /**
     * Shared by all preset buttons; a child's position in the container selects its value, so
     * battery_values must line up with the battery_amounts labels.
     */
    final View.OnClickListener amountButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // select the new button and store its value
            for (int i = 0; i < amountButtonsContainer.getChildCount(); i++) {
                View child = amountButtonsContainer.getChildAt(i);
                Button btn = child.findViewById(R.id.value);
                if (v == btn) {
                    btn.setSelected(true);
                    // The amount comes from the int array, not from the label text, so labels can
                    // be formatted freely.
                    amount = getResources().getIntArray(R.array.battery_values)[i];
                    // The watcher is detached around the refresh so setting the formatted text
                    // does not run onTextChanged and change amount again.
                    amountField.removeTextChangedListener(amountWatcher);
                    updateAmountText();
                    amountField.addTextChangedListener(amountWatcher);
                } else {
                    btn.setSelected(false);
                }
            }
            // Moving focus to the dummy view and hiding the keyboard stops further key presses
            // from appending digits to the preset value.
            focusView.requestFocus();
            focusView.findFocus();
            ViewUtil.hideKeyboard(amountField);
        }
    };

    /**
     * Treats the field as a digit accumulator rather than parsing its formatted text: each typed
     * digit shifts amount left one decimal place, and any shrink drops the last digit. For
     * example, amount 25 plus a typed 0 gives 250, and a deletion then gives 25 again.
     */
    private final TextWatcher amountWatcher = new TextWatcher() {
        private int previousLength;
        private int currentLength;

        @Override
        public void afterTextChanged(Editable s) {
            // afterTextChanged swaps whatever the user typed for the freshly formatted amount,
            // detaching itself so this replacement does not recurse.
            amountField.removeTextChangedListener(amountWatcher);
            updateAmountText();
            amountField.addTextChangedListener(amountWatcher);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Lengths are compared instead of the before and count arguments. Any shrink,
            // including removal of a currency symbol or separator, counts as one digit deleted.
            previousLength = s.length();
        }

        @Override
        public void onTextChanged(final CharSequence sequence, final int start, final int before, final int count) {
            currentLength = sequence.length();
            if (previousLength > currentLength) {
                // Integer division drops the last digit; at 0 it stays 0.
                amount = amount / 10;
                resetSelection(AddPhysicalGiftCardFragment.this);
            } else {
                // Only the inserted slice is examined. A pasted multi-character run or a non-digit
                // is ignored and leaves amount unchanged.
                String str = sequence.subSequence(start, count + start).toString();
                if (str.length() == 1 && Character.isDigit(str.charAt(0))) {
                    try {
                        final int value = Integer.valueOf(str);
                        amount = (amount * 10) + value;
                        // A typed value no longer matches a preset, so all preset highlights are
                        // cleared.
                        resetSelection(AddPhysicalGiftCardFragment.this);
                    } catch (Exception e) {
                        Logger.e(TAG4, "Non-integer value entered", e);
                    }
                }
            }
        }
    };

    /**
     * Static helper taking the fragment explicitly so the anonymous watcher can call it; it only
     * changes selection state, never amount.
     */
    static void resetSelection(AddPhysicalGiftCardFragment fragment) {
        for (int i = 0; i < fragment.amountButtonsContainer.getChildCount(); i++) {
            View child = fragment.amountButtonsContainer.getChildAt(i);
            Button btn = child.findViewById(R.id.value);
            btn.setSelected(false);
        }
    }

    /**
     * Checks the range first: amounts under 10 or over 1,000 show a snackbar with the formatted
     * amount and stop. Next it takes the first GIFT_CARD product, refuses if any bag item is
     * already that type, and looks up a SKU before dispatching /add_to_bag. A missing product
     * shows the not-found message, while a missing SKU returns with no message.
     */
    static void addGiftCardToBag(AddPhysicalGiftCardFragment fragment) {
        ProductType type = ProductType.GIFT_CARD;
        if (fragment.amount < 10) {
            SnackbarUtil.INSTANCE.makeWithText(fragment.rootView, fragment.getString(R.string.msg_gift_card_too_small, fragment.formatAmount())).show();
            return;
        }
        if (fragment.amount > 1_000) {
            SnackbarUtil.INSTANCE.makeWithText(fragment.rootView, fragment.getString(R.string.msg_gift_card_too_large, fragment.formatAmount())).show();
            return;
        }
        DataObjectFilter filter = new DataObjectFilter();

        filter.productType = type;
        DataObject p = CollectionUtil.firstOrNull(new Product(null).findAll(filter));

        if (p != null) {

            // ensure that the bag doesn't already have a gift card
            List<OrderItem> orderItemList = new Order(null).getCurrentBag().findAllItems();
            if (CollectionUtil.isNotEmpty(orderItemList)) {
                for (OrderItem item : orderItemList) {
                    Product itemProduct = item.getProduct();
                    if (itemProduct != null && itemProduct.getProductType() == type) {
                        SnackbarUtil.INSTANCE.makeWithResource(fragment.rootView, R.string.msg_gift_already_in_bag).show();
                        return;
                    }
                }
            }

            // The SKU lookup uses a fresh filter keyed on the product's uid through the regionCode
            // field, and only the first match is used.
            filter = new DataObjectFilter();
            filter.regionCode = p.getUid();
            Sku sku = (Sku) CollectionUtil.firstOrNull(new Sku(null).findAll(filter));

            if (sku != null) {
                Route route = new Route("/add_to_bag", new CallingContext((BaseActivity) fragment.getActivity()));
                route.setProduct(p.getUid());
                route.setSku(sku.getUid());
                // Quantity is parsed back from the displayed text, which setQuantity always writes
                // as a plain integer.
                route.setQuantity(Integer.parseInt(fragment.quantityText.getText().toString()));
                route.setAmount(fragment.amount);

                // The success snackbar is shown right after handleRoute returns and does not check
                // the route's outcome.
                Controller.getInstance().handleRoute(route);

                SnackbarUtil.INSTANCE.makeWithResource(fragment.rootView, R.string.msg_gift_added_success).show();
            }
        } else
            SnackbarUtil.INSTANCE.makeWithResource(fragment.rootView, R.string.msg_gift_not_found).show();
    }

    /**
     * Values below 1 are ignored. Above maxQuantity, a value is accepted only when it does not
     * exceed the current quantity, then clamped to the max. For example, with max 5, a current 5
     * and a request for 6 is ignored, while a current 8 and a request for 7 becomes 5.
     */
    private void setQuantity(int newQuantity) {
        if (newQuantity >= 1 && (newQuantity <= maxQuantity || quantity >= newQuantity)) {
            quantity = Math.min(newQuantity, maxQuantity);
            // The null check allows a call before the quantity buttons are bound; the text and
            // content description are still updated.
            if (decrementButton != null && incrementButton != null) {
                decrementButton.setEnabled(quantity > 1);
                incrementButton.setEnabled(quantity < maxQuantity);
            }
            quantityText.setText(String.valueOf(quantity));
            quantityText.setContentDescription(getString(R.string.shopping_bag_quantity_content_desc, quantity));
        }
    }

    /**
     * With no region currency info, empty code and symbol strings are passed, leaving the
     * formatting to FormattingUtils defaults.
     */
    private String formatAmount() {
        String isoCurrencyCode = "";
        String currencySymbol = "";
        if (currencyInfo != null) {
            isoCurrencyCode = currencyInfo.getCode();
            currencySymbol = currencyInfo.getSymbol();
        }
        return FormattingUtils.formatCurrencyWithOptions(new Currency((double) amount), isoCurrencyCode, currencySymbol, false);
    }

    /**
     * The button depends only on whether the field has text, and updateAmountText clears the field
     * when amount is 0. The early return skips resetting the label when the enabled state already
     * matches.
     */
    private void updateSubmitButton() {
        boolean enableSubmit = amountField.getText().length() > 0;

        // update the look and feel of the Add to Bag button and its click-ability
        if (submitButton.isEnabled() == enableSubmit) {
            return;
        }

        submitButton.setText(enableSubmit ? R.string.generic_add_to_bag : R.string.generic_specify_amount);
        submitButton.setEnabled(enableSubmit);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_bag, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem bagItem = menu.findItem(R.id.bag_menu_item);
        View actionView = bagItem.getActionView();
        // The bag icon uses a custom action view, so its click is handled here and opens the
        // shopping bag as a modal route instead of through onOptionsItemSelected.
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Route route = new Route("/shopping_bag", new CallingContext(AddPhysicalGiftCardFragment.this));
                route.enableModal();
                RouterService.getInstance().dispatchRoute(route);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Currency info and the max quantity are read before inflation so that formatAmount and
        // setQuantity have them by the time onViewCreated runs.
        Region region = TextUtils2.getSelectedRegion(null);
        if (region != null) {
            currencyInfo = region.getCurrencyInfo();
        }
        maxQuantity = Config.getInstance().getShoppingBagMaxItemQuantity();

        return inflater.inflate(R.layout.gift_card_add_physical, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only amount is saved; quantity is reset to 1 in onViewCreated.
        outState.putInt("custom_value_key", amount);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            // The amount is restored before updateAmountText runs below, so the field shows the
            // saved value.
            amount = savedInstanceState.getInt("custom_value_key");
        }

        showMessageResource(R.string.gift_card_physical_add_to_bag_message);

        amountLabels = getResources().getStringArray(R.array.battery_amounts);
        rootView = view.findViewById(R.id.root_view);
        ViewUtil.setAccessibilityHeading(view.findViewById(R.id.gift_card_amount_heading_tv));

        TextView howTextView = view.findViewById(R.id.gift_card_how);
        howTextView.setPaintFlags(howTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        ViewUtil.setAccessibilityHeading(howTextView);

        ViewUtil.setAccessibilityHeading(view.findViewById(R.id.gift_card_personalize));
        ViewUtil.setAccessibilityHeading(view.findViewById(R.id.gift_card_message));
        amountButtonsContainer = view.findViewById(R.id.gift_card_amount_buttons_container);
        amountField = view.findViewById(R.id.gift_card_custom_amount_et);

        ViewCompat.setAccessibilityDelegate(amountField, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // The accessibility node's text is rebuilt with PriceFormatter, so screen readers
                // get the price form of what the field shows.
                String content = PriceFormatter.formatPrice(info.getText().toString());
                info.setText(content);
            }
        });

        amountField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Keeps the cursor at the end on every key so typing always appends, matching the
                // watcher's append-or-drop-last-digit model.
                amountField.setSelection(amountField.getText().length());
                return false;
            }
        });
        quantityText = view.findViewById(R.id.quantity_text);
        quantity = 1;
        decrementButton = view.findViewById(R.id.quantity_dec);
        incrementButton = view.findViewById(R.id.quantity_inc);
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                setQuantity(quantity - 1);
            }
        });
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setQuantity(quantity + 1);
            }
        });

        focusView = view.findViewById(R.id.gift_dummy_ll);
        submitButton = view.findViewById(R.id.gift_card_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.hideKeyboard(amountField);
                addGiftCardToBag(AddPhysicalGiftCardFragment.this);
            }
        });

        // The first fill happens before the watcher is attached, so it does not change amount.
        updateAmountText();

        amountField.addTextChangedListener(amountWatcher);

        // lay out the preset amount buttons once the root view has been measured
        final ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener returns true when it does nothing, so the frame still draws, and it stays
        // registered until a context is available.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                Context context = getContext();
                if (context == null) {
                    return true;
                }

                // Removing itself first makes the layout pass run once. removeAllViews keeps the
                // button set from being duplicated.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                amountButtonsContainer.removeAllViews();

                Resources resources = context.getResources();
                int containerWidth = rootView.getWidth() - rootView.getPaddingStart() - rootView.getPaddingEnd();
                int buttonWidth = resources.getDimensionPixelSize(R.dimen.gift_card_custom_value_width);
                // The leftover width is split evenly between gaps. For example, width 1000, 4
                // labels and button width 200 give (1000 - 800) / 3 = 66 px per gap, which is then
                // raised to at least the gift_card_custom_margin dimension.
                int interMargin = (containerWidth - (amountLabels.length * buttonWidth)) / (amountLabels.length - 1);
                int sideMargin = Math.max(interMargin, getResources().getDimensionPixelSize(R.dimen.gift_card_custom_margin));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, resources.getDimensionPixelSize(R.dimen.gift_card_custom_value_height));
                // This params object is shared by every button except the last.
                params.rightMargin = sideMargin;

                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < amountLabels.length; i++) {
                    View child = inflater.inflate(
                            R.layout.gift_card_custom_value, amountButtonsContainer, false);
                    Button btn = child.findViewById(R.id.value);
                    btn.setText(amountLabels[i]);

                    // ensure that the right most button doesn't get a right margin so the layout fits better
                    if (i == (amountLabels.length - 1)) {
                        // Fresh params for the last button have no right margin, so the row ends
                        // flush with the padding.
                        params = new LinearLayout.LayoutParams(
                                buttonWidth, resources.getDimensionPixelSize(R.dimen.gift_card_custom_value_height));
                    }
                    btn.setOnClickListener(amountButtonClickListener);
                    amountButtonsContainer.addView(child, params);
                }
                return true;
            }
        });

        // Applies the initial quantity of 1, setting the text, its description and the enabled
        // state of both buttons.
        setQuantity(quantity);
    }

    /**
     * Clamps amount to 0..1,000 before display, and 0 shows an empty field. Callers that may
     * trigger the text watcher detach it first, as the preset listener and afterTextChanged do.
     */
    public void updateAmountText() {
        if (amount < 0) {
            amount = 0;
        }
        if (amount == 0) {
            amountField.setText(null);
            updateSubmitButton();
            return;
        }

        if (amount > 1_000) {
            amount = 1_000;
        }

        amountField.setText(formatAmount());
        updateSubmitButton();
    }

    @NonNull
    @Override
    public String getPageName() {
        // Uses the class's simple name as this screen's page name.
        return TAG4;
    }
}
