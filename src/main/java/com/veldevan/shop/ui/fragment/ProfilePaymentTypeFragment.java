/*
 * Lists two payment kinds, credit card and gift card, as rows built from one item layout, and
 * opens a modal card screen when a row is tapped. onViewCreated labels each row from
 * PaymentMethodType. It adds one icon to the credit card row for each card of the selected region,
 * but only when a region is set, and always adds a fixed gift-card icon. The two static open
 * methods choose between the list screen and the add screen from the stored cards and from whether
 * the matching sync action is cached.
 */
package com.veldevan.shop.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.PaymentMethodType;
import com.veldevan.shop.model.ProfileCreditCard;
import com.veldevan.shop.model.ProfileGiftCard;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.RegionCreditCard;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

import java.util.List;

public class ProfilePaymentTypeFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_payment_type_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.payment_label);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();

        LinearLayout container = view.findViewById(R.id.container);
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Both rows are inflated from the same item layout, so the text and icons children are
        // looked up separately on each row.
        View creditCardView = layoutInflater.inflate(R.layout.fragment_profile_payment_type_item, container, false);
        View giftCardView = layoutInflater.inflate(R.layout.fragment_profile_payment_type_item, container, false);

        TextView creditCardTextView = creditCardView.findViewById(R.id.text);
        creditCardTextView.setText(PaymentMethodType.CREDIT_CARD.getShortName());

        TextView giftCardTextView = giftCardView.findViewById(R.id.text);
        giftCardTextView.setText(PaymentMethodType.GIFT_CARD.getShortName());

        // With no selected region, the credit card row keeps its label but gets no card icons.
        Region region = new Region(null).getSelectedRegion();
        if (region != null) {
            LinearLayout creditCardIcons = creditCardView.findViewById(R.id.icons);
            for (RegionCreditCard creditCard : region.getCreditCards()) {
                creditCard.addCardIcon(creditCardIcons);
            }
        }
        LinearLayout giftCardIcons = giftCardView.findViewById(R.id.icons);
        ImageView imageView = new ImageView(getContext());
        imageView.setImageDrawable(resources.getDrawable(R.drawable.ic_gift_card_svg));
        giftCardIcons.addView(imageView);

        CallingContext callingContext = new CallingContext(this);

        // Both click handlers share one CallingContext, which is created once for this fragment.
        creditCardView.setOnClickListener((v) -> {
            openCreditCards(callingContext, v);
        });

        giftCardView.setOnClickListener((v) -> {
            openGiftCards(callingContext, v);
        });

        // The credit card row is added first, so it appears above the gift card row.
        container.addView(creditCardView);
        container.addView(giftCardView);
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }

    private final String TAG = ProfilePaymentTypeFragment.class.getSimpleName();

    /**
     * Static, so it can be called without a fragment instance. Only the card list and the sync
     * action's cache state decide the target route.
     */
    static void openCreditCards(CallingContext callingContext, View view) {
        ProfileCreditCard profileCreditCard = new ProfileCreditCard(null);
        List<?> creditCards = profileCreditCard.findAll(null);

        AuthAction action = new AuthAction(AuthAction.AuthActionType.ProfilePaymentMethodSync, null, callingContext, null);
        String route = "/credit_card_list";
        // Only when the sync is cached and no credit cards are stored does the flow skip the list
        // and go straight to adding a card. If the sync is not cached, the list opens even when it
        // is empty.
        if (action.isCached() && creditCards.isEmpty()) {
            route = "/add_credit_card";
        }

        Route creditCardListRoute = new Route(route, callingContext);
        // Either target opens modally over the current screen.
        creditCardListRoute.enableModal();
        Controller.getInstance().handleRoute(creditCardListRoute);
    }

    /**
     * Same selection as openCreditCards, but for gift cards: a cached sync with no stored gift
     * cards leads to "/add_gift_card", and any other case leads to "/gift_card_list".
     */
    static void openGiftCards(CallingContext callingContext, View view) {
        ProfileGiftCard profileGiftCard = ProfileGiftCard.create(null);
        List<?> giftCards = profileGiftCard.findAll(null);

        AuthAction action = new AuthAction(AuthAction.AuthActionType.ProfileGiftCardSync, null, callingContext, null);
        String route = "/gift_card_list";
        if (action.isCached() && giftCards.isEmpty()) {
            route = "/add_gift_card";
        }

        Route giftCardListRoute = new Route(route, callingContext);
        giftCardListRoute.enableModal();
        Controller.getInstance().handleRoute(giftCardListRoute);
    }

}
