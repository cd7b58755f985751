/*
 * Keeps one guest order as a row of guest_order and reaches everything attached to it through its
 * uid. Scalar fields are loaded lazily: getters and setters call ensureHydrated before touching a
 * field, hydrate reads the row, and saveOrDelete writes the whole row back with REPLACE. Items,
 * gift cards, taxes, shipping methods and the gift message are found by putting the order uid into
 * a DataObjectFilter and querying a prototype built with this order as its context bearer.
 * Mutators that change what the guest sees end with DataObjectStatus.notifyStatus, and bag changes
 * may queue a ShoppingBagSyncAction. The cart id and the checked flag live only in memory and are
 * lost when the object is rebuilt.
 */
package com.veldevan.shop.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.action.ShoppingBagSyncAction;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * An order of the guest (table guest_order in the local database). The shopping bag is the order
 * whose uid the local prefs hold as shopping_bag_uid; submitted orders keep their rows for the
 * order history. Items, payments, taxes and shipping live in their own tables keyed by order_uid.
 */
public class Order extends DataObject {
  /**
   * Log tag; getSimpleName gives "Order".
   */
  private static final String TAG = Order.class.getSimpleName();

  /**
   * Null until a server update sets it; getEmrcOrderId returns it and applyCartSync copies it into
   * cartId.
   */
  private String serverUid;
  /**
   * Stored as its value string; hydrate turns an unrecognised or missing value into null.
   */
  private OrderState state;
  private String returnState;
  private String returnServerUid;
  /**
   * Filled with the current time on the first save when still null.
   */
  private Date creationDate;
  private Date lastModifiedDate;
  private Date submittedDate;
  private Date shippedDate;
  private Date completedDate;
  private String guestName;
  private String imageUrl;
  private String shippingTrackingCode;
  private String shippingTrackingUrl;
  private boolean shipToStore = false;
  private String storeNumber;
  /**
   * Written by setOrderType for non-default types and by snapshots; resolvePickupStoreNumber falls
   * back to the items when it is null.
   */
  private String pickupStoreNumber;
  /**
   * Prices are stored as minor units; null means the server gave no value, and subtotal and total
   * then fall back to values computed from the items.
   */
  private Currency priceBase;
  private boolean discounted = false;
  private boolean finalSale = false;
  private Currency discountedPrice;
  private Currency shippingPrice;
  private Currency subtotalPrice;
  private Currency taxPrice;
  private Currency totalPrice;
  private String currencyCode;
  private String priceAdjustments;
  /**
   * Never null: snapshots and hydrate map a null or unknown value back to DEFAULT.
   */
  private OrderPaymentFlow paymentFlow = OrderPaymentFlow.DEFAULT;
  /**
   * Never null, for the same reason as paymentFlow; saveOrDelete relies on this when it reads
   * getRawValue.
   */
  private OrderType orderType = OrderType.Default;
  private String encryptedOrderId;

  /** Cart id of the NGC cart this bag was last synced with; held in memory only. */
  @Nullable
  private String cartId;

  /** Whether the guest accepted the terms and conditions for this bag; held in memory only. */
  private boolean checked;

  /**
   * Used by createInstance when the model builds an order for a known uid.
   */
  protected Order(@Nullable ModelContext context, @NonNull String uid) {
    super(context, uid);
  }

  public Order(@Nullable ModelContext context, @NonNull String uid, @Nullable DataObjectSource source) {
    super(context, uid, source);
  }

  /**
   * Prototype for lookups. Without a bearer the model's shared context is used, which is expected
   * only on the main thread.
   */
  public Order(@Nullable DataObject contextBearer) {
    super(contextBearer);
  }

  public Order() {
    // Delegates to the prototype constructor with no bearer, so the shared context applies.
    this((DataObject) null);
  }

  // The bag and the current order

  /**
   * The current shopping bag. Its uid is made once and kept in the local prefs until an order is
   * submitted from it.
   */
  @NonNull
  public Order getCurrentBag() {
    // Without prefs there is no stored bag uid to resolve.
    final LocalDBPrefs prefs = getPrefs();
    if (prefs == null) {
      Logger.e(TAG, "No local database for the shopping bag");
      // The error is logged and a lookup with an empty uid still hands back an Order, keeping the
      // @NonNull contract.
      return DataObjectKt.get(this, "");
    }
    // The prefs supply the bag uid and get resolves it to the order object for that uid.
    return DataObjectKt.get(this, prefs.getShoppingBagUid());
  }

  /** The order being checked out is the current bag. */
  @NonNull
  public Order getCurrentOrder() {
    return getCurrentBag();
  }

  /** The order used when no order is named: the current bag. */
  @NonNull
  public Order defaultOrder() {
    return getCurrentBag();
  }

  public boolean hasShoppingBagUid() {
    final LocalDBPrefs prefs = getPrefs();
    // Reads the raw pref key, so a bag uid that was never stored or was cleared counts as absent.
    return prefs != null && prefs.getValue("shopping_bag_uid") != null;
  }

  public boolean hasCurrentOrder() {
    // Short-circuits, so the items query only runs when a bag uid is stored.
    return hasShoppingBagUid() && !getCurrentBag().isEmpty();
  }

  public boolean isCurrentShoppingBag() {
    final LocalDBPrefs prefs = getPrefs();
    // Objects.equals makes a missing pref simply compare unequal instead of failing.
    return prefs != null && Objects.equals(prefs.getValue("shopping_bag_uid"), getUid());
  }

  /**
   * Lets go of this bag: the prefs forget its uid, so the next getCurrentBag makes a new one. With
   * notify set, listeners of this order are told.
   */
  public void updateShoppingBagUid(boolean notify, @Nullable CallingContext callingContext) {
    final LocalDBPrefs prefs = getPrefs();
    if (prefs != null) {
      // The uid is passed along so the prefs know which bag is being released.
      prefs.clearShoppingBagUid(getUid());
    }
    if (notify) {
      // Notifies this order, not a new bag; the new bag only appears on the next getCurrentBag.
      DataObjectStatus.notifyStatus(this, callingContext);
    }
  }

  /**
   * Takes back the bag stashed before a wallet payment. On success the stash is dropped and the
   * new bag stays; otherwise the stashed bag becomes the shopping bag again.
   */
  public void mergeStashedBag(@Nullable CallingContext callingContext, boolean success) {
    final LocalDBPrefs prefs = getPrefs();
    if (prefs == null) {
      return;
    }
    // Nothing was stashed, so there is nothing to restore or drop.
    final String stashedUid = prefs.getValue("stashed_shopping_bag_uid");
    if (stashedUid == null) {
      return;
    }
    // The stash is dropped before branching, so a second call finds no stashed uid and returns
    // early.
    prefs.setStashedShoppingBagUid(null);
    if (!success) {
      // On failure the stashed uid is written back as the shopping bag uid, replacing the bag made
      // for the wallet payment.
      prefs.saveOrClear(stashedUid, "shopping_bag_uid");
      final Order stashed = DataObjectKt.get(this, stashedUid);
      // Listeners are told about the restored bag, since it is the one the screens should show
      // again.
      DataObjectStatus.notifyStatus(stashed, callingContext);
    }
  }

  /** Tells listeners that the bag changed and queues a bag sync. */
  public void syncShoppingBag(@Nullable CallingContext callingContext) {
    DataObjectStatus.notifyStatus(this, callingContext);
    // Notifies first so the screens update at once; the sync is queued without requiring login and
    // without a callback.
    new ShoppingBagSyncAction(false, this, callingContext, null).requeue();
  }

  public void syncCachedBag(@Nullable CallingContext callingContext) {
    // Only notifies; unlike syncShoppingBag nothing is queued for the server.
    DataObjectStatus.notifyStatus(this, callingContext);
  }

  public void syncToServer(boolean requiresLogin, @Nullable CallingContext callingContext, @Nullable AuthAction parent,
                           boolean force, @Nullable AuthAction.Callback callback) {
    // With a parent the sync runs as a ShoppingBagSync step of that parent action; otherwise it is
    // a standalone ShoppingBagSyncAction for this order.
    final AuthAction action = (parent != null)
      ? new AuthAction(AuthAction.AuthActionType.ShoppingBagSync, parent, callback)
      : new ShoppingBagSyncAction(requiresLogin, this, callingContext, callback);
    // A sync that succeeded and has not expired is left alone unless force is set.
    if (force || action.isExpired() || !action.isSuccessful()) {
      action.requeue();
    }
  }

  /** Recomputes the stored prices from the items and tells listeners. */
  public void updateBagState(@Nullable CallingContext callingContext) {
    // Loads the stored fields first so tax, discount and shipping are in place for the total.
    ensureHydrated();
    // Must run before the total, because computeTotalPrice uses the stored subtotal when one is
    // set; e.g. items of 1000 and 250 minor units give 1250, and with discount 100, tax 90 and
    // shipping 500 the total becomes 1740.
    subtotalPrice = computeSubtotal();
    totalPrice = computeTotalPrice();
    persist();
    DataObjectStatus.notifyStatus(this, callingContext);
  }

  public boolean applyErrors(@NonNull String namespace, @NonNull List<ErrorState> errors, @Nullable CallingContext callingContext) {
    // mergeStates reports whether the stored errors changed; persist and notify only happen when
    // they did.
    final boolean changed = ErrorState.mergeStates(this, namespace, errors, callingContext);
    if (changed) {
      persist();
      DataObjectStatus.notifyStatus(this, callingContext);
    }
    return changed;
  }

  /** Removes the items and payments of this order; with deleteOrder set the bag lets go of it (its row stays for its confirmation). */
  public void clear(boolean deleteOrder, @Nullable CallingContext callingContext) {
    // Each item row is deleted one by one; the shipping address, gift message and the order row
    // itself stay.
    for (OrderItem item : findAllItems()) {
      item.delete();
    }
    for (OrderGiftCard giftCard : findGiftCards()) {
      giftCard.delete();
    }
    final OrderCreditCard creditCard = findCreditCard();
    if (creditCard != null) {
      creditCard.delete();
    }
    if (deleteOrder) {
      // notify is false here because listeners are told once, just below.
      updateShoppingBagUid(false, callingContext);
    }
    DataObjectStatus.notifyStatus(this, callingContext);
  }

  // Items

  @NonNull
  public List<OrderItem> findAllItems() {
    // A null type adds no order type condition, so every item of the order is returned.
    return findItems(null);
  }

  @NonNull
  public List<OrderItem> findDefaultItems() {
    return findItems(OrderType.Default);
  }

  @NonNull
  public List<OrderItem> findBopisItems() {
    return findItems(OrderType.Bopis);
  }

  @NonNull
  public List<OrderItem> shippedItems() {
    // Shipped items are the Default type items; bopisItems below is the pickup counterpart.
    return findDefaultItems();
  }

  @NonNull
  public List<OrderItem> bopisItems() {
    return findBopisItems();
  }

  public boolean hasDefaultItems() {
    return !findDefaultItems().isEmpty();
  }

  public boolean isEmpty() {
    // Runs the items query on every call; nothing is cached.
    return findAllItems().isEmpty();
  }

  /** The order has a row in the local database; for a prototype, the current order. */
  public boolean exists() {
    // A prototype has an empty uid, so it checks the current order's row instead.
    return findSourceForUid(getUid().isEmpty() ? getCurrentOrder().getUid() : getUid()) != null;
  }

  @NonNull
  private List<OrderItem> findItems(@Nullable OrderType type) {
    final DataObjectFilter filter = new DataObjectFilter();
    // Order-owned tables read the order uid from yearCode.
    filter.yearCode = getUid();
    filter.orderType = type;
    // The OrderItem prototype bears this order's context so the query runs on the same local
    // database.
    return new OrderItem(this).queryList(filter, null);
  }

  /** Items keyed by uid. */
  @NonNull
  public HashMap<String, OrderItem> findItemMap() {
    final HashMap<String, OrderItem> result = new HashMap<>();
    for (OrderItem item : findAllItems()) {
      // Keyed by item uid, so each item appears once.
      result.put(item.getUid(), item);
    }
    return result;
  }

  /** Items keyed by uid, as data objects, for callers that remove what they have synced. */
  @NonNull
  public HashMap<String, DataObject> findItemsByKeyAll() {
    // Copied into a new map because a HashMap of OrderItem is not assignable to a HashMap of
    // DataObject in Java generics.
    return new HashMap<String, DataObject>(findItemMap());
  }

  /** Items not yet synced with the server. */
  public boolean hasPendingItems() {
    // Returns at the first item not yet synced; an empty bag has none pending.
    for (OrderItem item : findAllItems()) {
      if (!item.isSynced()) {
        return true;
      }
    }
    return false;
  }

  /** An item the guest must act on before checkout: out of stock or with errors. */
  public boolean hasFlaggedItem() {
    // Either condition on any item is enough to block; an empty bag is never flagged.
    for (OrderItem item : findAllItems()) {
      if (item.isOutOfStock() || item.hasErrors()) {
        return true;
      }
    }
    return false;
  }

  public int getTotalQuantity() {
    // Adds up item quantities, not lines: items with quantities 2 and 3 give 5.
    int quantity = 0;
    for (OrderItem item : findAllItems()) {
      quantity += item.getQuantity();
    }
    return quantity;
  }

  // Payments, codes, messages

  @NonNull
  public OrderCouponCode findCouponCode() {
    // forOrder resolves the coupon row stored for this order's uid.
    return new OrderCouponCode(this).forOrder(getUid());
  }

  /** The card attached to this order and not removed, or null. */
  @Nullable
  public OrderCreditCard findCreditCard() {
    final DataObjectFilter filter = new DataObjectFilter();
    filter.orderUid = getUid();
    // The first card in query order that is not marked removed wins; removed cards keep their rows
    // but are skipped.
    for (DataObject card : OrderCreditCard.create(this).findAll(filter)) {
      final OrderCreditCard creditCard = (OrderCreditCard) card;
      if (!creditCard.isRemoved()) {
        return creditCard;
      }
    }
    return null;
  }

  @Nullable
  public OrderCreditCard getCreditCard() {
    return findCreditCard();
  }

  /**
   * Attaches a profile card to this order, reusing the card already attached when there is one.
   */
  public void attachCreditCard(@NonNull ProfileCreditCard card, @Nullable String cardVerificationValue,
                               @Nullable CallingContext callingContext) {
    // Reusing the active card keeps a single active card per order through this path instead of
    // adding a second row.
    OrderCreditCard creditCard = findCreditCard();
    if (creditCard == null) {
      creditCard = OrderCreditCard.create(this).createForOrder(getUid());
    }
    creditCard.applyProfileCreditCard(card, cardVerificationValue, callingContext, true);
    // Listeners of the order are told, since the attached card is shown as part of it.
    DataObjectStatus.notifyStatus(this, callingContext);
  }

  /** Gift cards applied to this order and not removed. */
  @NonNull
  public List<OrderGiftCard> findGiftCards() {
    final DataObjectFilter filter = new DataObjectFilter();
    filter.yearCode = getUid();
    // Gift cards are keyed by the order uid through yearCode, like the items.
    return OrderGiftCard.create(this).queryList(filter, null);
  }

  /** Applied gift cards with an available amount (balance) left. */
  @NonNull
  public List<OrderGiftCard> findAvailableGiftCards() {
    final List<OrderGiftCard> giftCards = new ArrayList<>();
    for (OrderGiftCard giftCard : findGiftCards()) {
      final Currency amountAvailable = giftCard.getAmountAvailable();
      // A null amount or a balance of zero is skipped; with balances 0 and 500 only the 500 card
      // is returned.
      if (amountAvailable != null && amountAvailable.getMinorUnits() > 0) {
        giftCards.add(giftCard);
      }
    }
    return giftCards;
  }

  @NonNull
  public List<OrderGiftCard> getGiftCards() {
    return findGiftCards();
  }

  /** The applied gift card that stands for the given profile gift card, or null. */
  @Nullable
  public OrderGiftCard findGiftCardByNumber(@Nullable String profileGiftCardUid) {
    for (OrderGiftCard giftCard : findGiftCards()) {
      // Matches on getProfileGiftCardUid; a null argument matches an applied card whose profile
      // uid is null.
      if (Objects.equals(giftCard.getProfileGiftCardUid(), profileGiftCardUid)) {
        return giftCard;
      }
    }
    return null;
  }

  /** Applies a profile gift card to this order once. */
  public void addGiftCard(@NonNull ProfileGiftCard giftCard, @Nullable CallingContext callingContext) {
    // Applying the same profile card twice is ignored, so no duplicate row is made.
    if (findGiftCardByNumber(giftCard.getUid()) != null) {
      return;
    }
    final OrderGiftCard orderGiftCard = OrderGiftCard.create(this).withOrderUid(getUid());
    // The row is filled from the profile card with the source "local", an empty error list and the
    // current time.
    orderGiftCard.updateFields(null, giftCard.getUid(), giftCard.getCode(), giftCard.getLastFourDigits(),
      giftCard.getCurrency(), null, "local", new ArrayList<ErrorState>(), new Date(), false, callingContext);
    DataObjectStatus.notifyStatus(this, callingContext);
    // After listeners are told, a payment method sync for the new card is queued.
    new AuthAction(AuthAction.AuthActionType.ShoppingBagPaymentMethodSync, orderGiftCard, callingContext, null).requeue();
  }

  public boolean isFullyCoveredByGiftCards() {
    final List<OrderGiftCard> giftCards = findGiftCards();
    // An order with no gift cards is never covered, even at a zero total; with a total of 5000 and
    // gift cards of 5000 it is covered.
    return !giftCards.isEmpty() && ContentfulRichTextKt.totalGiftCardAmount(this).compareTo(getTotalPrice()) >= 0;
  }

  @Nullable
  public GiftMessage findGiftMessage() {
    final DataObjectFilter filter = new DataObjectFilter();
    filter.yearCode = getUid();
    final List<GiftMessage> messages = new GiftMessage(this).queryList(filter, null);
    // Only the first message is used when several rows exist.
    return messages.isEmpty() ? null : messages.get(0);
  }

  @Nullable
  public GiftMessage getGiftMessage() {
    return findGiftMessage();
  }

  public boolean hasGiftMessage() {
    return findGiftMessage() != null;
  }

  public boolean isGift() {
    // An order counts as a gift exactly when it has a gift message row.
    return hasGiftMessage();
  }

  @NonNull
  public List<OrderTax> findTaxes() {
    final DataObjectFilter filter = new DataObjectFilter();
    filter.orderUid = getUid();
    // Taxes are keyed through orderUid rather than yearCode.
    return OrderTax.create(this).queryList(filter, null);
  }

  // Shipping

  @NonNull
  public List<OrderShippingMethod> findShippingMethods() {
    final DataObjectFilter filter = new DataObjectFilter();
    filter.yearCode = getUid();
    return OrderShippingMethod.create(this).queryList(filter, null);
  }

  @NonNull
  public List<OrderShippingMethod> getShippingMethods() {
    return findShippingMethods();
  }

  @NonNull
  public OrderSelectedShippingMethod getSelectedShippingMethod() {
    // The selection row is looked up by the order uid on every call.
    return OrderSelectedShippingMethod.create(this).createByOrderUid(getUid());
  }

  /** The selection row of this order, made when missing. */
  @NonNull
  public OrderSelectedShippingMethod getShippingSelection() {
    return getSelectedShippingMethod();
  }

  public void setShippingMethod(@Nullable OrderShippingMethod shippingMethod, @Nullable CallingContext callingContext) {
    // A null method stores a null server uid, clearing the selection.
    getShippingSelection().setShippingMethodServerUid(
      (shippingMethod != null) ? shippingMethod.getServerUid() : null, callingContext);
  }

  @Nullable
  public OrderShippingAddress getShippingAddress() {
    // Null when no shipping address row exists for this order.
    return OrderShippingAddress.fromDataObject(this).findWithOrderUid(getUid());
  }

  @Nullable
  public String getShippingFirstName() {
    final OrderShippingAddress address = getShippingAddress();
    // The name getters below return null instead of failing when the order has no address.
    return (address != null) ? address.getFirstName() : null;
  }

  @Nullable
  public String getShippingLastName() {
    final OrderShippingAddress address = getShippingAddress();
    return (address != null) ? address.getLastName() : null;
  }

  @Nullable
  public String getShippingFullName() {
    final OrderShippingAddress address = getShippingAddress();
    return (address != null) ? address.getFullName() : null;
  }

  /** The shipping address of this order, made when missing, with the given names. */
  @NonNull
  public OrderShippingAddress createShippingAddress(@Nullable String firstName, @Nullable String lastName,
                                                    @Nullable CallingContext callingContext) {
    OrderShippingAddress address = getShippingAddress();
    if (address == null) {
      // A new address row is made for this order when none exists, so the result is never null.
      address = OrderShippingAddress.fromDataObject(this).withOrderUid(getUid());
    }
    address.setFirstAndLastName(firstName, lastName, callingContext);
    return address;
  }

  /** Copies a profile address into this order's shipping address. */
  public boolean applyProfileAddress(@NonNull ProfileAddress address, @Nullable CallingContext callingContext) {
    final OrderShippingAddress shippingAddress = createShippingAddress(null, null, callingContext);
    // Read after createShippingAddress, so this is the same row, new or existing.
    final OrderShippingAddress current = getShippingAddress();
    final String email = (current != null) ? current.getEmail() : null;
    // The current email is passed on so copying the profile address does not lose it.
    return shippingAddress.updateFromProfileAddress(address, email, callingContext, false, false);
  }

  /** A shipping address with the fields an order needs and no errors; a pickup order's holds only the pick-up person's names. */
  public boolean isShippingAddressValid() {
    final OrderShippingAddress address = getShippingAddress();
    // For pickup orders only the names count; address errors and the street fields are not
    // checked.
    if (getOrderType() == OrderType.Bopis) {
      return address != null && !TextUtils.isEmpty(address.getFirstName()) && !TextUtils.isEmpty(address.getLastName());
    }
    return address != null
      && !address.hasErrors()
      && !TextUtils.isEmpty(address.getFirstName())
      && !TextUtils.isEmpty(address.getLastName())
      && !TextUtils.isEmpty(address.getAddressLine1())
      && !TextUtils.isEmpty(address.getCity())
      && !TextUtils.isEmpty(address.getPostalCode())
      && !TextUtils.isEmpty(address.getCountryCode());
  }

  public boolean hasCompleteShipping() {
    // An order without shipped items needs no shipping, so it counts as complete.
    return !hasDefaultItems() || (isShippingAddressValid() && getSelectedShippingMethod().getShippingMethod() != null);
  }

  /** The store the bopis items are picked up at, or null. */
  @Nullable
  public Store findPickupStore() {
    // Null when no pickup store number resolves or no store row has that number.
    return DataObjectKt.findByUid(new Store(this), resolvePickupStoreNumber());
  }

  /** The order's own pickup store, else the one of its first bopis item. */
  @Nullable
  public String resolvePickupStoreNumber() {
    ensureHydrated();
    // The order's own value takes precedence over the items.
    if (pickupStoreNumber != null) {
      return pickupStoreNumber;
    }
    for (OrderItem item : findBopisItems()) {
      // Falls back to the first bopis item that names a store, in query order.
      if (item.getPickupStoreNumber() != null) {
        return item.getPickupStoreNumber();
      }
    }
    return null;
  }

  /** Sets the fulfilment of the bag and the store its bopis items are picked up at. */
  public void setOrderType(@NonNull OrderType orderType, @Nullable String storeNumber, @Nullable CallingContext callingContext) {
    ensureHydrated();
    boolean changed = false;
    if (this.orderType != orderType) {
      this.orderType = orderType;
      changed = true;
    }
    // For Default the stored pickup store is left as it was, so resolvePickupStoreNumber can still
    // return it after switching back.
    if (orderType != OrderType.Default && !Objects.equals(pickupStoreNumber, storeNumber)) {
      pickupStoreNumber = storeNumber;
      changed = true;
    }
    // The row is written and listeners told once, only when the type or the store changed.
    if (changed) {
      persist();
      DataObjectStatus.notifyStatus(this, callingContext);
    }
  }

  public void setPaymentFlow(@NonNull OrderPaymentFlow paymentFlow, @Nullable CallingContext callingContext) {
    ensureHydrated();
    // Identity comparison suffices for enum values; an unchanged flow writes nothing.
    if (this.paymentFlow != paymentFlow) {
      this.paymentFlow = paymentFlow;
      persist();
      DataObjectStatus.notifyStatus(this, callingContext);
    }
  }

  /**
   * Fills what the bag needs before checkout from the profile: the primary address when the bag
   * has none, and the primary card when none is attached.
   */
  public void populateDefaults(@Nullable CallingContext callingContext) {
    final LocalDBPrefs prefs = getPrefs();
    // The primary address and card uids come from the prefs, so without them nothing is filled.
    if (prefs == null) {
      return;
    }
    // An existing shipping address is never overwritten, and pickup-only bags get none.
    if (hasDefaultItems() && getShippingAddress() == null) {
      final ProfileAddress address = DataObjectKt.findByUid(ProfileAddress.newProfileFromObject(this), prefs.getPrimaryAddressUid());
      if (address != null) {
        applyProfileAddress(address, callingContext);
      }
    }
    // A card is attached only when no active card exists, so a chosen card is kept.
    if (findCreditCard() == null) {
      final ProfileCreditCard card = DataObjectKt.findByUid(new ProfileCreditCard(this), prefs.getPrimaryCreditCardUid());
      if (card != null) {
        attachCreditCard(card, null, callingContext);
      }
    }
  }

  // Prices

  /** Sum of the items' line totals. */
  @NonNull
  public Currency computeSubtotal() {
    // Starts at zero, so an empty bag has a subtotal of zero.
    final Currency sum = new Currency(0);
    for (OrderItem item : findAllItems()) {
      sum.add(item.getLineTotal());
    }
    return sum;
  }

  /** Subtotal less discount, plus tax and shipping. */
  @NonNull
  public Currency computeTotalPrice() {
    ensureHydrated();
    final Currency total = new Currency(0);
    // The stored subtotal from the server wins over the one computed from the items.
    total.add((subtotalPrice != null) ? subtotalPrice : computeSubtotal());
    total.subtract(discountedPrice);
    total.add(taxPrice);
    // Shipping comes from getEffectiveShippingPrice, so a selected method's price counts before
    // the server returns a shipping price.
    total.add(getEffectiveShippingPrice());
    return total;
  }

  /** What the guest still pays after gift cards; never below zero. */
  @NonNull
  public Currency getAmountDue() {
    // Copied into a new Currency so subtract does not change the value getTotalPrice returned.
    final Currency due = new Currency(getTotalPrice().getMinorUnits());
    due.subtract(ContentfulRichTextKt.totalGiftCardAmount(this));
    // Clamped at zero: a total of 3000 against gift cards of 5000 gives -2000, so 0 is returned.
    return (due.getMinorUnits() < 0) ? new Currency(0) : due;
  }

  /** The shipping price the server gave, else the price of the selected method. */
  @Nullable
  public Currency getEffectiveShippingPrice() {
    ensureHydrated();
    if (shippingPrice != null) {
      return shippingPrice;
    }
    final OrderSelectedShippingMethod selected = getSelectedShippingMethod();
    // No selected method, or a selection without a method, leaves the shipping price null.
    final OrderShippingMethod method = (selected != null) ? selected.getShippingMethod() : null;
    return (method != null) ? method.getAmount() : null;
  }

  @NonNull
  public Currency getTotalPrice() {
    ensureHydrated();
    // Without a stored total it is recomputed on each call and not stored.
    return (totalPrice != null) ? totalPrice : computeTotalPrice();
  }

  @NonNull
  public Currency getSubtotalPrice() {
    ensureHydrated();
    // Without a stored subtotal it is recomputed from the items on each call.
    return (subtotalPrice != null) ? subtotalPrice : computeSubtotal();
  }

  @Nullable
  public Currency getTaxPrice() {
    ensureHydrated();
    return taxPrice;
  }

  @Nullable
  public Currency getShippingPrice() {
    ensureHydrated();
    return shippingPrice;
  }

  @Nullable
  public Currency getDiscountedPrice() {
    ensureHydrated();
    return discountedPrice;
  }

  @Nullable
  public Currency getPriceBase() {
    ensureHydrated();
    return priceBase;
  }

  @Nullable
  public String getPriceAdjustments() {
    ensureHydrated();
    return priceAdjustments;
  }

  public boolean isDiscounted() {
    ensureHydrated();
    return discounted;
  }

  public boolean isFinalSale() {
    ensureHydrated();
    return finalSale;
  }

  @Nullable
  public String getCurrencyCode() {
    ensureHydrated();
    return currencyCode;
  }

  @Nullable
  public String currencyCode() {
    return getCurrencyCode();
  }

  // Fields

  @Nullable
  public String getServerUid() {
    ensureHydrated();
    return serverUid;
  }

  public void setServerUid(@Nullable String serverUid) {
    ensureHydrated();
    // Writes the row only when the value really changed.
    if (!Objects.equals(this.serverUid, serverUid)) {
      this.serverUid = serverUid;
      persist();
    }
  }

  /** The order's local uid, the key its shipping methods and selection are stored under. */
  @Nullable
  public String getId() {
    return getUid();
  }

  /** The merchant reference of the order on the server, set once the bag was synced. */
  @Nullable
  public String getEmrcOrderId() {
    return getServerUid();
  }

  @Nullable
  public String getCartId() {
    // Only set by applyCartSync and cleared by resetCart; it is never stored.
    return cartId;
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  /** Forgets the NGC cart this bag was synced with. */
  public void resetCart() {
    cartId = null;
  }

  /** Takes the current cart as the one this bag is synced with. */
  public void applyCartSync() {
    // Copies the server uid, so a bag not yet synced leaves cartId null.
    cartId = getServerUid();
  }

  @Nullable
  public OrderState getOrderState() {
    ensureHydrated();
    return state;
  }

  @Nullable
  public OrderState getOrderState2() {
    return getOrderState();
  }

  @Nullable
  public String getReturnState() {
    ensureHydrated();
    return returnState;
  }

  @Nullable
  public String getReturnServerUid() {
    ensureHydrated();
    return returnServerUid;
  }

  @NonNull
  public OrderType getOrderType() {
    ensureHydrated();
    return orderType;
  }

  /** The legacy fulfilment value the ATG API uses for this order type. */
  @Nullable
  public String getFulfillmentType() {
    // Derived from the order type each call; nothing is stored for it.
    return getOrderType().getLegacyValue();
  }

  @NonNull
  public OrderPaymentFlow getPaymentFlow() {
    ensureHydrated();
    return paymentFlow;
  }

  @NonNull
  public OrderPaymentFlow paymentFlow() {
    return getPaymentFlow();
  }

  @Nullable
  public Date getCreationDate() {
    ensureHydrated();
    return creationDate;
  }

  @Nullable
  public Date getLastModifiedDate() {
    ensureHydrated();
    return lastModifiedDate;
  }

  @Nullable
  public Date getSubmittedDate() {
    ensureHydrated();
    return submittedDate;
  }

  @Nullable
  public Date getShippedDate() {
    ensureHydrated();
    return shippedDate;
  }

  @Nullable
  public Date getCompletedDate() {
    ensureHydrated();
    return completedDate;
  }

  @Nullable
  public String getGuestName() {
    ensureHydrated();
    return guestName;
  }

  @Nullable
  public String getImageUrl() {
    ensureHydrated();
    return imageUrl;
  }

  @Nullable
  public String getShippingTrackingCode() {
    ensureHydrated();
    return shippingTrackingCode;
  }

  @Nullable
  public String getShippingTrackingUrl() {
    ensureHydrated();
    return shippingTrackingUrl;
  }

  public boolean isShipToStore() {
    ensureHydrated();
    return shipToStore;
  }

  @Nullable
  public String getStoreNumber() {
    ensureHydrated();
    return storeNumber;
  }

  @Nullable
  public String getEncryptedOrderId() {
    ensureHydrated();
    return encryptedOrderId;
  }

  /** An order whose details were not refreshed within the last day. */
  public boolean isExpired(boolean hasContext) {
    ensureHydrated();
    // Without a context an order never counts as expired.
    if (!hasContext) {
      return false;
    }
    // A missing modified date counts as expired; modified 25 hours ago gives 90,000,000 ms, above
    // the 86,400,000 ms of one day, so it is expired.
    return lastModifiedDate == null || (new Date().getTime() - lastModifiedDate.getTime()) > 24L * 60 * 60 * 1000;
  }

  /** Sets the server uid and state from the order history list. Returns true on a change. */
  public boolean updateServerUidAndState(@Nullable String serverUid, @Nullable OrderState orderState) {
    // Hydrates first so the comparisons run against the stored values, not defaults.
    ensureHydrated();
    boolean changed = false;
    if (!Objects.equals(this.serverUid, serverUid)) {
      this.serverUid = serverUid;
      changed = true;
    }
    if (this.state != orderState) {
      this.state = orderState;
      changed = true;
    }
    // One write for both fields, and none when nothing changed.
    if (changed) {
      persist();
    }
    return changed;
  }

  /** Takes every field from a server snapshot. Returns true when any of them changed. */
  public boolean updateFromSnapshot(@Nullable String serverUid, @Nullable OrderState state, @Nullable String returnState,
                                    @Nullable String returnServerUid, @Nullable Date creationDate, @Nullable Date lastModifiedDate,
                                    @Nullable Date submittedDate, @Nullable Date shippedDate, @Nullable Date completedDate,
                                    @Nullable String guestName, @Nullable String shippingTrackingCode,
                                    @Nullable String shippingTrackingUrl, boolean shipToStore, @Nullable String storeNumber,
                                    @Nullable String pickupStoreNumber, @Nullable Currency priceBase, boolean discounted,
                                    boolean finalSale, @Nullable Currency discountedPrice, @Nullable Currency shippingPrice,
                                    @Nullable Currency subtotalPrice, @Nullable Currency taxPrice, @Nullable Currency totalPrice,
                                    @Nullable String currencyCode, @Nullable String priceAdjustments,
                                    @Nullable OrderPaymentFlow paymentFlow, @Nullable OrderType orderType,
                                    @Nullable String encryptedOrderId) {
    // Hydrates first so every comparison is against the stored row and unchanged snapshots cause
    // no write.
    ensureHydrated();
    boolean changed = false;
    if (!Objects.equals(this.serverUid, serverUid)) { this.serverUid = serverUid; changed = true; }
    if (this.state != state) { this.state = state; changed = true; }
    if (!Objects.equals(this.returnState, returnState)) { this.returnState = returnState; changed = true; }
    if (!Objects.equals(this.returnServerUid, returnServerUid)) { this.returnServerUid = returnServerUid; changed = true; }
    if (!Objects.equals(this.creationDate, creationDate)) { this.creationDate = creationDate; changed = true; }
    if (!Objects.equals(this.lastModifiedDate, lastModifiedDate)) { this.lastModifiedDate = lastModifiedDate; changed = true; }
    if (!Objects.equals(this.submittedDate, submittedDate)) { this.submittedDate = submittedDate; changed = true; }
    if (!Objects.equals(this.shippedDate, shippedDate)) { this.shippedDate = shippedDate; changed = true; }
    if (!Objects.equals(this.completedDate, completedDate)) { this.completedDate = completedDate; changed = true; }
    if (!Objects.equals(this.guestName, guestName)) { this.guestName = guestName; changed = true; }
    if (!Objects.equals(this.shippingTrackingCode, shippingTrackingCode)) { this.shippingTrackingCode = shippingTrackingCode; changed = true; }
    if (!Objects.equals(this.shippingTrackingUrl, shippingTrackingUrl)) { this.shippingTrackingUrl = shippingTrackingUrl; changed = true; }
    if (this.shipToStore != shipToStore) { this.shipToStore = shipToStore; changed = true; }
    if (!Objects.equals(this.storeNumber, storeNumber)) { this.storeNumber = storeNumber; changed = true; }
    if (!Objects.equals(this.pickupStoreNumber, pickupStoreNumber)) { this.pickupStoreNumber = pickupStoreNumber; changed = true; }
    if (!Objects.equals(this.priceBase, priceBase)) { this.priceBase = priceBase; changed = true; }
    if (this.discounted != discounted) { this.discounted = discounted; changed = true; }
    if (this.finalSale != finalSale) { this.finalSale = finalSale; changed = true; }
    if (!Objects.equals(this.discountedPrice, discountedPrice)) { this.discountedPrice = discountedPrice; changed = true; }
    if (!Objects.equals(this.shippingPrice, shippingPrice)) { this.shippingPrice = shippingPrice; changed = true; }
    if (!Objects.equals(this.subtotalPrice, subtotalPrice)) { this.subtotalPrice = subtotalPrice; changed = true; }
    if (!Objects.equals(this.taxPrice, taxPrice)) { this.taxPrice = taxPrice; changed = true; }
    if (!Objects.equals(this.totalPrice, totalPrice)) { this.totalPrice = totalPrice; changed = true; }
    if (!Objects.equals(this.currencyCode, currencyCode)) { this.currencyCode = currencyCode; changed = true; }
    if (!Objects.equals(this.priceAdjustments, priceAdjustments)) { this.priceAdjustments = priceAdjustments; changed = true; }
    // A null payment flow from the server becomes DEFAULT, keeping the field non-null.
    final OrderPaymentFlow flow = (paymentFlow != null) ? paymentFlow : OrderPaymentFlow.DEFAULT;
    if (this.paymentFlow != flow) { this.paymentFlow = flow; changed = true; }
    // A null order type becomes Default for the same reason.
    final OrderType type = (orderType != null) ? orderType : OrderType.Default;
    if (this.orderType != type) { this.orderType = type; changed = true; }
    if (!Objects.equals(this.encryptedOrderId, encryptedOrderId)) { this.encryptedOrderId = encryptedOrderId; changed = true; }
    // All changed fields are written together in one REPLACE.
    if (changed) {
      persist();
    }
    return changed;
  }

  // Data Object SQLite

  @NonNull
  @Override
  public String getTableName() {
    return "guest_order";
  }

  @NonNull
  @Override
  public DataObjectScope getScope() {
    // Orders are kept per region.
    return DataObjectScope.Region;
  }

  @NonNull
  @Override
  public List<DataObjectSource> getSources() {
    // Orders come only from the local database; server data arrives through the update methods.
    return Collections.singletonList(DataObjectSource.Local);
  }

  @NonNull
  @Override
  protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
    // Builds orders for the model, using the protected constructor without a source.
    return new Order(context, uid);
  }

  @Nullable
  private SqliteDB localDb() {
    final ModelContext context = getContext();
    // Yields null when there is no context or no local database; every database method then does
    // nothing.
    final LocalDB localDB = (context != null) ? context.getLocalDB() : null;
    return (localDB != null) ? localDB.getDb() : null;
  }

  @Override
  protected boolean exists(@NonNull SqliteDB db, @NonNull String uid) {
    // Only checks that a row with the uid exists; no fields are read.
    return db.queryString("SELECT uid FROM guest_order WHERE uid = ?", uid) != null;
  }

  @Override
  protected void deleteAll() {
    final SqliteDB db = localDb();
    if (db != null) {
      // WHERE 1 matches every row, so all orders are removed.
      db.execute("DELETE FROM guest_order WHERE 1");
    }
  }

  @Override
  protected boolean hydrate() {
    final SqliteDB db = localDb();
    // Without a database the fields keep their defaults and false is returned.
    if (db == null) {
      return false;
    }
    final SqliteResultSet rs = db.rawQuery("SELECT server_uid, state, return_state, return_server_uid, " +
      "creation_date, last_modified_date, submitted_date, shipped_date, completed_date, guest_name, image_url, " +
      "shipping_tracking_code, shipping_tracking_url, ship_to_store, store_number, pickup_store_number, price_base, " +
      "discounted, final_sale, discounted_price, shipping_price, subtotal_price, tax_price, total_price, currency_code, " +
      "price_adjustments, payment_flow, order_type, encrypted_order_id FROM guest_order WHERE uid = ?", getUid());
    // Column indexes follow the SELECT list above; with no row the fields keep their values and
    // true is still returned.
    if (rs.next()) {
      serverUid = rs.getString(0);
      // An unrecognised or missing state becomes null.
      state = OrderState.fromValueOrDefault(rs.getString(1), null);
      returnState = rs.getString(2);
      returnServerUid = rs.getString(3);
      creationDate = rs.getDate(4);
      lastModifiedDate = rs.getDate(5);
      submittedDate = rs.getDate(6);
      shippedDate = rs.getDate(7);
      completedDate = rs.getDate(8);
      guestName = rs.getString(9);
      imageUrl = rs.getString(10);
      shippingTrackingCode = rs.getString(11);
      shippingTrackingUrl = rs.getString(12);
      shipToStore = rs.getBoolean(13);
      storeNumber = rs.getString(14);
      pickupStoreNumber = rs.getString(15);
      priceBase = rs.getCurrency(16);
      discounted = rs.getBoolean(17);
      finalSale = rs.getBoolean(18);
      discountedPrice = rs.getCurrency(19);
      shippingPrice = rs.getCurrency(20);
      subtotalPrice = rs.getCurrency(21);
      taxPrice = rs.getCurrency(22);
      totalPrice = rs.getCurrency(23);
      currencyCode = rs.getString(24);
      priceAdjustments = rs.getString(25);
      // An unrecognised or missing flow becomes DEFAULT.
      paymentFlow = OrderPaymentFlow.fromValue(rs.getString(26), OrderPaymentFlow.DEFAULT);
      final OrderType type = OrderType.Companion.fromRawValue(rs.getString(27));
      // An unrecognised or missing type becomes Default, so orderType is never null.
      orderType = (type != null) ? type : OrderType.Default;
      encryptedOrderId = rs.getString(28);
    }
    // The result set is closed whether or not a row was found.
    rs.close();
    return true;
  }

  @Nullable
  private static Long minorUnits(@Nullable Currency currency) {
    // Null stays null, so a missing price is stored as NULL instead of zero.
    return (currency != null) ? currency.getMinorUnits() : null;
  }

  @Override
  protected void saveOrDelete(boolean delete) {
    final SqliteDB db = localDb();
    if (db == null) {
      return;
    }
    if (delete) {
      // Deleting removes only this order's row; the item, card and tax rows are not touched here.
      db.execute("DELETE FROM guest_order WHERE uid = ?", getUid());
      return;
    }
    // REPLACE writes every column, so fields not yet loaded would overwrite the stored row with
    // defaults.
    ensureHydrated();
    if (creationDate == null) {
      // The first save stamps the creation date; later saves keep it.
      creationDate = new Date();
    }
    final List<Object> args = new ArrayList<>();
    // Argument order must match the column list below.
    args.add(getUid());
    args.add(serverUid);
    args.add((state != null) ? state.getValue() : null);
    args.add(returnState);
    args.add(returnServerUid);
    args.add(creationDate);
    args.add(lastModifiedDate);
    args.add(submittedDate);
    args.add(shippedDate);
    args.add(completedDate);
    args.add(guestName);
    args.add(imageUrl);
    args.add(shippingTrackingCode);
    args.add(shippingTrackingUrl);
    args.add(shipToStore);
    args.add(storeNumber);
    args.add(pickupStoreNumber);
    // Prices are stored as minor units, the form hydrate reads back with getCurrency.
    args.add(minorUnits(priceBase));
    args.add(discounted);
    args.add(finalSale);
    args.add(minorUnits(discountedPrice));
    args.add(minorUnits(shippingPrice));
    args.add(minorUnits(subtotalPrice));
    args.add(minorUnits(taxPrice));
    args.add(minorUnits(totalPrice));
    args.add(currencyCode);
    args.add(priceAdjustments);
    args.add(paymentFlow.getValue());
    args.add(orderType.getRawValue());
    args.add(encryptedOrderId);
    db.execute("REPLACE INTO guest_order (uid, server_uid, state, return_state, return_server_uid, creation_date, " +
      "last_modified_date, submitted_date, shipped_date, completed_date, guest_name, image_url, shipping_tracking_code, " +
      "shipping_tracking_url, ship_to_store, store_number, pickup_store_number, price_base, discounted, final_sale, " +
      "discounted_price, shipping_price, subtotal_price, tax_price, total_price, currency_code, price_adjustments, " +
      "payment_flow, order_type, encrypted_order_id) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
  }

  /**
   * Filters: orderState (all but that state), state, orderType, isGiftCard (has a server uid), serverUid. Sorted by submitted
   * date, newest first, unless a sort says otherwise.
   */
  @NonNull
  @Override
  protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
    final SqliteDB db = localDb();
    if (db == null) {
      // Without a database an empty result set is returned, so queries yield no orders.
      return new SqliteResultSet();
    }
    final StringBuilder where = new StringBuilder();
    final List<Object> args = new ArrayList<>();
    if (filter != null) {
      // When both are set orderState wins and state is ignored.
      final OrderState state = (filter.orderState != null) ? filter.orderState : filter.state;
      if (state != null) {
        // orderState leaves its state out (the placed orders); state keeps only its own
        where.append(where.length() == 0 ? " WHERE" : " AND").append(filter.orderState != null ? " o.state != ?" : " o.state = ?");
        args.add(state.getValue());
      }
      if (filter.orderType != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" o.order_type = ?");
        args.add(filter.orderType.getRawValue());
      }
      // true keeps orders with a server uid, false keeps those without one.
      if (filter.isGiftCard != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND")
          .append(filter.isGiftCard ? " o.server_uid IS NOT NULL" : " o.server_uid IS NULL");
      }
      if (filter.serverUid != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" o.server_uid = ?");
        args.add(filter.serverUid);
      }
    }
    // Orders with the same submitted date are ordered by uid so the result order is stable.
    String order = " ORDER BY o.submitted_date DESC, o.uid";
    if (sort != null && sort.getName() != DataObjectSort.SortName.Default) {
      // Any non-default sort orders by uid only, in the sort's direction.
      order = " ORDER BY o.uid " + sort.getDirection().getRawValue();
    }
    // Only uids are selected; the model turns them into orders that hydrate on demand.
    return db.rawQuery("SELECT DISTINCT o.uid FROM guest_order AS o" + where + order, args);
  }
}
