/*
 * Lists the states an order can be in, each with a lowercase stored value, and maps incoming text
 * to a state in two ways. findByMessage matches a message against message lists held in Config,
 * while fromValueOrDefault matches the state's own stored value. getDisplayName turns a state into
 * a localized label through Controller's string resources. The label lookup and the run of checks
 * in findByMessage both depend on the declaration order of the constants.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;

public enum OrderState {
   CALL_GEC("call_gec"),
   CANCELLED("cancelled"),
   COMPLETED("completed"),
   DELIVERED("delivered"),
   INCOMPLETE("incomplete"),
   /**
    * Unlike the other values this one uses spaces, so fromValueOrDefault matches "Not Yet
    * Processed" but not "not_yet_processed".
    */
   NOT_YET_PROCESSED("not yet processed"),
   PICKED_UP("picked_up"),
   PROCESSING("processing"),
   READY_FOR_PICKUP("ready_for_pickup"),
   RETURNED("returned"),
   SHIPPED("shipped"),
   SHIPPED_TO_STORE("shipped_to_store");

   private String mValue;

   private OrderState(@NonNull String value) {
      this.mValue = value;
   }

   @Nullable
   public static OrderState findByMessage(@Nullable String message) {
      if (message == null) {
         return null;
      } else {
         // Lowercasing lets a message in any case match, so "Shipped" is checked as "shipped". The
         // lists are then searched in the fixed sequence below and the first list that contains
         // the message decides, so a message present in two lists resolves to the earlier state.
         message = message.toLowerCase();
         if (Config.getInstance().getAtgOrderCallGecMessages().contains(message)) {
            return CALL_GEC;
         } else if (Config.getInstance().getAtgOrderCancelledMessages().contains(message)) {
            return CANCELLED;
         } else if (Config.getInstance().getAtgOrderCompletedMessages().contains(message)) {
            return COMPLETED;
         } else if (Config.getInstance().getAtgOrderDeliveredMessages().contains(message)) {
            return DELIVERED;
         } else if (Config.getInstance().getAtgOrderIncompleteMessages().contains(message)) {
            return INCOMPLETE;
         } else if (Config.getInstance().getAtgOrderNotYetProcessedMessages().contains(message)) {
            return NOT_YET_PROCESSED;
         } else if (Config.getInstance().getAtgOrderPickedUpMessages().contains(message)) {
            return PICKED_UP;
         } else if (Config.getInstance().getAtgOrderProcessingMessages().contains(message)) {
            return PROCESSING;
         } else if (Config.getInstance().getAtgOrderReadyForPickupMessages().contains(message)) {
            return READY_FOR_PICKUP;
         } else if (Config.getInstance().getAtgOrderReturnedMessages().contains(message)) {
            return RETURNED;
         } else if (Config.getInstance().getAtgOrderShippedMessages().contains(message)) {
            return SHIPPED;
         } else {
            // A message found in no list yields null rather than any default state.
            return Config.getInstance().getAtgOrderShippedToStoreMessages().contains(message) ? SHIPPED_TO_STORE : null;
         }
      }
   }

   @Nullable
   public static OrderState fromValueOrDefault(@Nullable String value, @Nullable OrderState defaultState) {
      // Compares against the stored value, not the constant name, and ignores case:
      // "Ready_For_Pickup" gives READY_FOR_PICKUP, while "READY FOR PICKUP" matches nothing. A
      // null value never equals a string, so it falls through to defaultState, which may itself be
      // null.
      for (OrderState state : values()) {
         if (state.mValue.equalsIgnoreCase(value)) {
            return state;
         }
      }

      return defaultState;
   }

   @NonNull
   public String getDisplayName() {
      // Labels are chosen by ordinal, so case 0 is CALL_GEC and case 11 is SHIPPED_TO_STORE.
      // Inserting or reordering constants shifts every label after the change.
      switch(this.ordinal()) {
      case 0:
         return Controller.getInstance().getString(2131886785);
      case 1:
         return Controller.getInstance().getString(2131886786);
      case 2:
         return Controller.getInstance().getString(2131886787);
      case 3:
         return Controller.getInstance().getString(2131886788);
      case 4:
         return Controller.getInstance().getString(2131886789);
      case 5:
         return Controller.getInstance().getString(2131886790);
      case 6:
         return Controller.getInstance().getString(2131886791);
      case 7:
         return Controller.getInstance().getString(2131886792);
      case 8:
         return Controller.getInstance().getString(2131886793);
      case 9:
         return Controller.getInstance().getString(2131886794);
      case 10:
         return Controller.getInstance().getString(2131886795);
      case 11:
         return Controller.getInstance().getString(2131886796);
      default:
         return Controller.getInstance().getString(2131886797);
      }
   }

   @NonNull
   public String getValue() {
      return this.mValue;
   }
}
