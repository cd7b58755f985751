/*
 * Fills one row of order details with a payment method: a "payment via" caption, an icon and an
 * optional detail line. Callers use one of three setters, for a credit card or wallet, a gift
 * card, or a payment flow; each returns early on null and otherwise overwrites whichever of the
 * three views it sets. Child views are looked up in onFinishInflate, so the setters must run after
 * inflation.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.OrderCreditCard;
import com.veldevan.shop.model.OrderGiftCard;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.PaymentMethodType;
import com.veldevan.shop.util.FormattingUtils;

import java.util.Locale;

public class OrderDetailsPaymentView extends LinearLayout {
  private TextView methodText;
  private ImageView iconView;
  private TextView detailText;

  public OrderDetailsPaymentView(Context context) {
    super(context);
  }

  public OrderDetailsPaymentView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public OrderDetailsPaymentView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    methodText = findViewById(R.id.order_payment_method);
    iconView = findViewById(R.id.order_payment_icon);
    detailText = findViewById(R.id.order_payment_detail);
  }

  public void setOrderCreditCard(@Nullable final OrderCreditCard creditCard) {
    if (creditCard == null) {
      return;
    }

    // A null wallet type becomes an empty string because switching on a null String throws
    // NullPointerException; the empty string then falls through to the card branch.
    String accountType = creditCard.getWalletType();
    if (accountType == null) {
      accountType = "";
    }

    switch (accountType) {
      // Wallet payments set the caption and icon only; the detail line keeps any earlier text.
      case "klarna":
        methodText.setText(Controller.getInstance().getString(R.string.payment_via_s, PaymentMethodType.KLARNA.getShortName()));
        iconView.setImageResource(R.drawable.logo_klarna_icon);
        break;
      case "afterPay":
        methodText.setText(Controller.getInstance().getString(R.string.payment_via_s, PaymentMethodType.AFTER_PAY.getShortName()));
        iconView.setImageResource(R.drawable.logo_afterpay_icon);
        break;
      default: {
        // Cards are captioned as Android Pay when the card type says so and as a generic credit
        // card otherwise, with the default locale used to fill the format.
        boolean isAndroidPay = creditCard.getCardType() == CreditCardType.ANDROID_PAY;
        if (isAndroidPay) {
          methodText.setText(String.format(Locale.getDefault(),
            Controller.getInstance().getString(R.string.payment_via_s),
            PaymentMethodType.ANDROID_PAY.getShortName()));
        } else {
          methodText.setText(String.format(Locale.getDefault(),
            Controller.getInstance().getString(R.string.payment_via_s),
            PaymentMethodType.CREDIT_CARD.getShortName()));
        }

        final CreditCardType type = creditCard.getCardType();
        // Resource id 0 is passed when the card type is null, which leaves the icon without an
        // image.
        int cardResId = 0;

        if (type != null) {
          cardResId = type.getIconResId();
        }

        iconView.setImageResource(cardResId);
        detailText.setText(FormattingUtils.maskCardNumber(creditCard.getHolderName()));
      }
    }
  }

  public void setOrderGiftCard(@Nullable final OrderGiftCard giftCard) {
    if (giftCard == null) {
      return;
    }

    // Gift cards show a fixed icon, and their detail line is the gift card code passed through
    // maskCardNumber.
    methodText.setText(String.format(Locale.getDefault(),
      Controller.getInstance().getString(R.string.payment_via_s),
      PaymentMethodType.GIFT_CARD.getShortName()));

    iconView.setImageResource(R.drawable.gift_card_icon);
    detailText.setText(FormattingUtils.maskCardNumber(giftCard.getCode()));
  }

  public void setPaymentFlow(@Nullable OrderPaymentFlow paymentFlow) {
    if (paymentFlow == null) {
      return;
    }

    methodText.setText(paymentFlow.getDisplayName());
    // The icon is chosen by the constant's declaration position in OrderPaymentFlow, so reordering
    // those constants changes which logo appears; positions 0, 1 and 3 have logos, and every other
    // position clears the icon.
    switch (paymentFlow.ordinal()) {
      case 0:
        iconView.setImageResource(R.drawable.logo_afterpay_icon);
        break;
      case 1:
        iconView.setImageResource(R.drawable.logo_paypal_icon);
        break;
      case 3:
        iconView.setImageResource(R.drawable.logo_google_pay);
        break;
      default:
        iconView.setImageResource(0);
    }
    // The detail line is cleared so that no card or gift card text from an earlier setter remains.
    detailText.setText(null);
  }
}
