/*
 * Lists the order payment flows, each pairing a stored string value with a drawable id, and maps
 * them to API names and localized labels. fromValue matches stored values without regard to case
 * and falls back to the caller's default.
 */
package com.veldevan.shop.model;

import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public enum OrderPaymentFlow {
  AFTERPAY("after_pay", R.drawable.afterpay_image),
  ANDROID_PAY("android_pay", R.drawable.android_pay_integrated_image),
  /**
   * A zero image id means this flow has no drawable.
   */
  DEFAULT("default", 0),
  PAY_PAL("pay_pal", R.drawable.paypal_image),
  KLARNA("klarna", R.drawable.klarna_image);

  private String mValue;
  private int mImageResourceId;

  @NonNull
  public static OrderPaymentFlow fromValue(@Nullable String val, @NonNull OrderPaymentFlow defaultvalue) {
    OrderPaymentFlow result = defaultvalue;

    for (OrderPaymentFlow method : OrderPaymentFlow.values()) {
      if (method.getValue().equalsIgnoreCase(val)) {
        result = method;
        break;
      }
    }

    return result;
  }

  @NonNull
  public String getApiName() {
    switch (this) {
      case AFTERPAY:
        return "afterPay";
      case ANDROID_PAY:
        return "androidPay";
      // DEFAULT sends the credit card API name, the same as the fallback branch.
      case DEFAULT:
        return "creditCard";
      case PAY_PAL:
        return "payPal";
      case KLARNA:
        return "klarna";
      default:
        return "creditCard";
    }
  }

  @NonNull
  public String getDisplayName() {
    // DEFAULT has no label here and falls through to an empty string.
    Resources resources = Controller.getInstance().getResources();

    switch (this) {
      case AFTERPAY:
        return resources.getString(R.string.label_afterpay);
      case ANDROID_PAY:
        return resources.getString(R.string.label_android_pay);
      case PAY_PAL:
        return resources.getString(R.string.label_paypal);
      case KLARNA:
        return resources.getString(R.string.label_klarna);
    }

    return "";
  }

  OrderPaymentFlow(@NonNull String value, @DrawableRes int imageId) {
    mValue = value;
    mImageResourceId = imageId;
  }

  @NonNull
  public String getValue() {
    return mValue;    
  }

  @DrawableRes
  public int getImageResourceId() {
    return mImageResourceId;
  }
}
