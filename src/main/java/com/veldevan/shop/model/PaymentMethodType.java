/*
 * Names the payment methods a checkout can offer and converts them to and from string keys and
 * localized labels. fromKey parses a key, and getAvailableTypes builds the list offered for a
 * region from GooglePayService and Config flags. getDisplayName and getShortName pick string
 * resources by ordinal, so the declaration order of the constants fixes which label each one gets.
 */
package com.veldevan.shop.model;

import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.service.GooglePayService;

import java.util.ArrayList;
import java.util.List;

public enum PaymentMethodType {
   AFTER_PAY,
   ANDROID_PAY,
   CREDIT_CARD,
   GIFT_CARD,
   PAY_PAL,
   KLARNA;

   @Nullable
   public static PaymentMethodType fromKey(@Nullable String key) {
      if (key == null) {
         return null;
      } else {
         int index = -1;
         // The key is matched case-sensitively to an index, and the second switch turns that index
         // into a constant. A key outside the five listed, such as "CreditCard", leaves the index
         // at -1 and yields null.
         switch(key) {
         case "klarna":
            index = 4;
            break;
         case "payPal":
            index = 3;
            break;
         case "creditCard":
            index = 1;
            break;
         case "androidPay":
            index = 0;
            break;
         case "giftCard":
            index = 2;
            break;
         default:
            break;
         }

         switch(index) {
         case 0:
            return ANDROID_PAY;
         case 1:
            return CREDIT_CARD;
         case 2:
            return GIFT_CARD;
         case 3:
            return PAY_PAL;
         case 4:
            return KLARNA;
         default:
            return null;
         }
      }
   }

   @NonNull
   public static List<PaymentMethodType> getAvailableTypes(@Nullable Region region) {
      ArrayList<PaymentMethodType> types = new ArrayList<>();
      // Google Pay is checked against a region, so a null region never offers ANDROID_PAY.
      if (region != null && GooglePayService.getInstance().isAndroidPayAvailable(region)) {
         types.add(ANDROID_PAY);
      }

      if (Config.getInstance().isPayPalEnabled()) {
         types.add(PAY_PAL);
      }

      if (Config.getInstance().getAfterPayEnabled()) {
         types.add(AFTER_PAY);
      }

      if (Config.getInstance().isKlarnaEnabled()) {
         types.add(KLARNA);
      }

      // Credit and gift cards are appended last on every call. With no region and only Klarna
      // enabled, the result is KLARNA, CREDIT_CARD, GIFT_CARD.
      types.add(CREDIT_CARD);
      types.add(GIFT_CARD);
      return types;
   }

   @NonNull
   public String getDisplayName() {
      Resources resources = Controller.getInstance().getResources();
      // Cases 0, 1, 4 and 5 format a shared template with the same string resource that
      // getShortName returns for that ordinal. Cases 2 and 3 use standalone strings.
      switch(this.ordinal()) {
      case 0:
         return resources.getString(2131887576, resources.getString(2131886155));
      case 1:
         return resources.getString(2131887576, resources.getString(2131887581));
      case 2:
         return resources.getString(2131887577);
      case 3:
         return resources.getString(2131887578);
      case 4:
         return resources.getString(2131887576, resources.getString(2131887582));
      case 5:
         return resources.getString(2131887576, resources.getString(2131887141));
      default:
         return "";
      }
   }

   @NonNull
   public String getShortName() {
      Resources resources = Controller.getInstance().getResources();
      switch(this.ordinal()) {
      case 0:
         return resources.getString(2131886155);
      case 1:
         return resources.getString(2131887581);
      case 2:
         return resources.getString(2131887579);
      case 3:
         return resources.getString(2131887580);
      case 4:
         return resources.getString(2131887582);
      case 5:
         return resources.getString(2131887141);
      default:
         return "";
      }
   }
}
