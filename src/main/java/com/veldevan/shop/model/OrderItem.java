/*
 * Keeps one order line in the local order_item table and moves it between three kinds of change:
 * edits by the guest, answers and snapshots from the server, and inventory checks. A line is
 * reached through a prototype with find or create, whose uid joins order, product, sku and type.
 * replaceQuantity records the wanted quantity, saves it, notifies listeners and queues a
 * ShoppingBagSyncAction. The server's reply comes back through updateQuantity, update or
 * updateFromServer, and the last two share applyFields. Every read calls ensureHydrated first, and
 * every write happens under getSyncLock before persist and notifyStatus run outside the lock.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Currency;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.network.atgapi.action.ShoppingBagSyncAction;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One line of an order (table order_item in the local database): a sku of a product in a
 * quantity, shipped (Default) or picked up in a store (Bopis). The uid is made of the order,
 * product, sku and order type, so the same sku shipped and picked up are two lines.
 * quantity is what the guest asked for; server_quantity is what the server last confirmed.
 */
public class OrderItem extends DataObject {
  private static final String TAG = OrderItem.class.getSimpleName();
  /**
   * Placed between the four parts in buildKey, for example o1:::p1:::s1::: followed by the order
   * type's raw value.
   */
  private static final String SEPARATOR = ":::";

  /**
   * The key fields, set by setKeys and read back by hydrate; saveOrDelete refuses to write a line
   * while any of the first three is null.
   */
  private String orderUid;
  private String productUid;
  private String skuUid;
  /**
   * The quantity the guest asked for; replaceQuantity never stores it below 0, while server
   * snapshots are stored as given.
   */
  private int quantity = 0;
  private String serverUid;
  /**
   * The last quantity the server confirmed; a value of 0 together with a local quantity of 0 lets
   * a synced line be deleted.
   */
  private int serverQuantity = 0;
  private String name;
  private String color;
  private String size;
  private String imageUrl;
  /**
   * Money values, written to the table as minor units by saveOrDelete.
   */
  private Currency listPrice;
  private boolean discounted = false;
  private boolean nonReturnable = false;
  private boolean onSale = false;
  private Currency salePrice;
  private Currency rawTotalPrice;
  private Currency amount;
  private String currencyCode;
  private ProductDeliveryStatus shipStatus;
  /**
   * Time of the last local change or server stamp; the default query sort uses it.
   */
  private Date timestamp;
  private boolean synced = false;
  /**
   * The amount set through replaceQuantity. Once set, it wins over list and sale prices, and no
   * snapshot method here clears it.
   */
  private Currency priceOverride;
  private Currency taxPrice;
  /**
   * Part of the uid; it falls back to Default whenever no type or an unknown raw value is given.
   */
  private OrderType orderType = OrderType.Default;
  private EntryMethod entryMethod;
  private String cardNumber;
  private String pickupStoreNumber;
  private int reservedQuantity = 0;
  private String tenderId;
  /**
   * Kept as text so it has three states: null until reviewed, otherwise the string form of a
   * boolean. This keeps a missing review apart from false.
   */
  private String isShippable;
  private boolean isShopperBag = false;

  /**
   * Used by createInstance to make instances for a uid; the public form also takes a source.
   */
  protected OrderItem(@Nullable ModelContext context, @NonNull String uid) {
    super(context, uid);
  }

  public OrderItem(@Nullable ModelContext context, @NonNull String uid, @Nullable DataObjectSource source) {
    super(context, uid, source);
  }

  /** Prototype for lookups. */
  public OrderItem(@Nullable DataObject contextBearer) {
    super(contextBearer);
  }

  @NonNull
  private static String buildKey(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                                 @Nullable OrderType orderType) {
    // A null type is keyed as Default, so find(o, p, s, null) and find(o, p, s, Default) reach the
    // same line.
    final OrderType type = (orderType != null) ? orderType : OrderType.Default;
    return orderUid + SEPARATOR + productUid + SEPARATOR + skuUid + SEPARATOR + type.getRawValue();
  }

  /** The line of the given order for this product, sku and type, or null. */
  @Nullable
  public OrderItem find(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                        @Nullable OrderType orderType) {
    // The lookup runs on this prototype's context. The key fields of a found line are then written
    // from the arguments, so they match the parts of its uid.
    final OrderItem item = DataObjectKt.findByUid(this, buildKey(orderUid, productUid, skuUid, orderType));
    if (item != null) {
      item.setKeys(orderUid, productUid, skuUid, orderType);
    }
    return item;
  }

  @Nullable
  public OrderItem findItem(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                            @Nullable OrderType orderType) {
    return find(orderUid, productUid, skuUid, orderType);
  }

  /**
   * The line of the given order for this product, sku and type; a new line with quantity 0 when
   * there is none. Nothing is saved until the quantity is set.
   */
  @NonNull
  public OrderItem create(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                          @Nullable OrderType orderType, @Nullable String pickupStoreNumber,
                          @Nullable EntryMethod entryMethod) {
    // get returns the stored line or a fresh one for the key. setKeys must follow, because
    // saveOrDelete refuses to write a line whose order, product or sku is null.
    final OrderItem item = DataObjectKt.get(this, buildKey(orderUid, productUid, skuUid, orderType));
    item.setKeys(orderUid, productUid, skuUid, orderType);
    // A null store or entry method keeps what an existing line already had, so create can be
    // called again without clearing them.
    synchronized (item.getSyncLock()) {
      if (pickupStoreNumber != null) {
        item.pickupStoreNumber = pickupStoreNumber;
      }
      if (entryMethod != null) {
        item.entryMethod = entryMethod;
      }
    }
    return item;
  }

  @NonNull
  public OrderItem createItem(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                              @Nullable OrderType orderType, @Nullable String pickupStoreNumber,
                              @Nullable EntryMethod entryMethod) {
    return create(orderUid, productUid, skuUid, orderType, pickupStoreNumber, entryMethod);
  }

  private void setKeys(@NonNull String orderUid, @NonNull String productUid, @NonNull String skuUid,
                       @Nullable OrderType orderType) {
    // Calls ensureHydrated before writing, as every accessor here does, so the keys are set on top
    // of whatever that loads; a null type becomes Default, as in buildKey.
    ensureHydrated();
    synchronized (getSyncLock()) {
      this.orderUid = orderUid;
      this.productUid = productUid;
      this.skuUid = skuUid;
      this.orderType = (orderType != null) ? orderType : OrderType.Default;
    }
  }

  // Local changes

  /**
   * Sets the quantity the guest wants, and for a gift card its amount, marks the line unsynced,
   * tells listeners and queues a bag sync. A quantity below 0 counts as 0; the line stays until
   * the sync removes it on the server.
   */
  public void replaceQuantity(int quantity, @Nullable Currency amount, @Nullable OrderType orderType,
                              @Nullable String pickupStoreNumber, @Nullable CallingContext callingContext) {
    // Hydrated first so getOrderType compares against the stored type.
    ensureHydrated();
    if (orderType != null && orderType != getOrderType()) {
      // The type is part of the uid: the quantity moves to the line of the new type.
      create(getOrderUid(), getProductUid(), getSkuUid(), orderType, pickupStoreNumber, getEntryMethod())
        .replaceQuantity(quantity, amount, orderType, pickupStoreNumber, callingContext);
      // Empties this line with a null type, so this call skips the branch above and takes the
      // normal path. updateQuantity later deletes the line once it is synced with both quantities
      // at 0.
      replaceQuantity(0, null, null, null, callingContext);
      return;
    }
    synchronized (getSyncLock()) {
      // Example: -1 is stored as 0.
      this.quantity = Math.max(quantity, 0);
      // A null amount keeps the earlier override rather than clearing it.
      if (amount != null) {
        this.priceOverride = amount;
      }
      if (orderType != null) {
        this.orderType = orderType;
      }
      if (pickupStoreNumber != null) {
        this.pickupStoreNumber = pickupStoreNumber;
      }
      // The line reads as a pending local change until updateQuantity, update or setSynced marks
      // it synced again.
      this.timestamp = new Date();
      this.synced = false;
    }
    // Saved and notified outside the lock. The order is notified as well, since one of its lines
    // changed.
    persist();
    DataObjectStatus.notifyStatus(this, callingContext);
    final Order order = getOrder();
    if (order != null) {
      DataObjectStatus.notifyStatus(order, callingContext);
    }
    new ShoppingBagSyncAction(false, this, callingContext, null).requeue();
  }

  /**
   * Takes the server's answer to a quantity change. A synced line whose local and server
   * quantities are both 0 is deleted. Returns true when anything the guest sees changed.
   */
  public boolean updateQuantity(@Nullable String serverUid, int serverQuantity, @NonNull String namespace,
                                @NonNull List<ErrorState> errors, @Nullable Date timestamp, boolean synced,
                                @Nullable CallingContext callingContext) {
    ensureHydrated();
    // The error merge runs first and its result seeds changed, so a new or cleared error alone is
    // enough to notify listeners.
    boolean changed = ErrorState.mergeStates(this, namespace, errors, callingContext);
    final boolean remove;
    synchronized (getSyncLock()) {
      // An empty server uid is stored as null, so "" and null count as the same value.
      final String newServerUid = StringUtil.emptyToNull(serverUid);
      if (!Objects.equals(this.serverUid, newServerUid)) {
        this.serverUid = newServerUid;
        changed = true;
      }
      if (this.serverQuantity != serverQuantity) {
        this.serverQuantity = serverQuantity;
        changed = true;
      }
      // The timestamp is taken as given, even when null, but it never counts as a visible change;
      // saveOrDelete stamps a null timestamp with the current time.
      if (!Objects.equals(this.timestamp, timestamp)) {
        this.timestamp = timestamp;
      }
      this.synced = synced;
      // Example: the guest set 0, the server confirms 0 and synced is true, so the row is deleted
      // instead of saved. When synced is false, the line is saved even with both quantities at 0.
      remove = synced && quantity == 0 && serverQuantity == 0;
    }
    if (remove) {
      delete();
      changed = true;
    } else {
      persist();
    }
    if (changed) {
      DataObjectStatus.notifyStatus(this, callingContext);
    }
    return changed;
  }

  /**
   * Takes every field of the line from a server snapshot. Returns true when any of them changed.
   */
  public boolean update(@Nullable String serverUid, int quantity, int serverQuantity, @Nullable String name,
                        @Nullable String color, @Nullable String size, @Nullable String imageUrl,
                        @Nullable Currency listPrice, @Nullable Boolean discounted, boolean nonReturnable,
                        @Nullable Boolean onSale, @Nullable Currency salePrice, @Nullable Currency rawTotalPrice,
                        @Nullable Currency amount, @Nullable String currencyCode,
                        @Nullable ProductDeliveryStatus shipStatus, @Nullable OrderType orderType,
                        @Nullable String pickupStoreNumber, @NonNull String namespace,
                        @NonNull List<ErrorState> errors, @Nullable Date timestamp, @Nullable Boolean ineligible,
                        boolean synced, @Nullable CallingContext callingContext) {
    ensureHydrated();
    boolean changed = ErrorState.mergeStates(this, namespace, errors, callingContext);
    synchronized (getSyncLock()) {
      // applyFields returns true on any change, and |= keeps an earlier true from the error merge.
      changed |= applyFields(serverUid, quantity, serverQuantity, name, color, size, imageUrl, listPrice, discounted,
        nonReturnable, onSale, salePrice, rawTotalPrice, amount, currencyCode, shipStatus, orderType, ineligible);
      // Unlike the optional fields in applyFields, a null store in the snapshot clears the stored
      // one.
      if (!Objects.equals(this.pickupStoreNumber, pickupStoreNumber)) {
        this.pickupStoreNumber = pickupStoreNumber;
        changed = true;
      }
      // Timestamp and synced are taken as given and never count as changes.
      this.timestamp = timestamp;
      this.synced = synced;
    }
    persist();
    if (changed) {
      DataObjectStatus.notifyStatus(this, callingContext);
    }
    return changed;
  }

  /**
   * The wallet form of update: the quantity is taken only when updateQuantity is set (a newer
   * local change keeps its own), the pickup store is left as it is, and the line counts as synced.
   */
  public boolean updateFromServer(@Nullable String serverUid, int quantity, @Nullable Integer serverQuantity,
                                  @Nullable String name, @Nullable String color, @Nullable String size,
                                  @Nullable String imageUrl, @Nullable Currency listPrice, @Nullable Boolean discounted,
                                  boolean nonReturnable, @Nullable Boolean onSale, @Nullable Currency salePrice,
                                  @Nullable Currency rawTotalPrice, @Nullable Currency amount,
                                  @Nullable String currencyCode, @Nullable ProductDeliveryStatus shipStatus,
                                  @Nullable OrderType orderType, @Nullable String fulfillmentType,
                                  @NonNull String namespace, @NonNull List<String> overrideStoreUids,
                                  @Nullable Date timestamp, @Nullable Boolean ineligible, boolean updateQuantity,
                                  @Nullable CallingContext callingContext) {
    ensureHydrated();
    // Starts false because, unlike update, no error states are merged here.
    boolean changed = false;
    synchronized (getSyncLock()) {
      // When updateQuantity is false, the current quantity is passed back, so applyFields sees no
      // quantity change. A null server quantity is stored as 0. Example: local 3, snapshot server
      // quantity 1, updateQuantity false: quantity stays 3 and serverQuantity becomes 1.
      changed |= applyFields(serverUid, updateQuantity ? quantity : this.quantity,
        (serverQuantity != null) ? serverQuantity : 0, name, color, size, imageUrl, listPrice, discounted,
        nonReturnable, onSale, salePrice, rawTotalPrice, amount, currencyCode, shipStatus, orderType, ineligible);
      // Only an accepted quantity resets the stamp and marks the line synced; otherwise an
      // unsynced local change stays pending.
      if (updateQuantity) {
        this.timestamp = timestamp;
        this.synced = true;
      }
    }
    persist();
    if (changed) {
      DataObjectStatus.notifyStatus(this, callingContext);
    }
    return changed;
  }

  private boolean applyFields(@Nullable String serverUid, int quantity, int serverQuantity, @Nullable String name,
                              @Nullable String color, @Nullable String size, @Nullable String imageUrl,
                              @Nullable Currency listPrice, @Nullable Boolean discounted, boolean nonReturnable,
                              @Nullable Boolean onSale, @Nullable Currency salePrice, @Nullable Currency rawTotalPrice,
                              @Nullable Currency amount, @Nullable String currencyCode,
                              @Nullable ProductDeliveryStatus shipStatus, @Nullable OrderType orderType,
                              @Nullable Boolean ineligible) {
    // Always called with the sync lock held by both callers. The fields follow different rules.
    // Name, color, size, image, ship status and type are kept when the snapshot sends null. Server
    // uid, prices, amount and currency code are overwritten even with null. A null discounted or
    // onSale flag becomes false, and a null ineligible leaves the review as it was.
    boolean changed = false;
    // Empty becomes null here too, as in updateQuantity.
    serverUid = StringUtil.emptyToNull(serverUid);
    if (!Objects.equals(this.serverUid, serverUid)) { this.serverUid = serverUid; changed = true; }
    if (this.quantity != quantity) { this.quantity = quantity; changed = true; }
    if (this.serverQuantity != serverQuantity) { this.serverQuantity = serverQuantity; changed = true; }
    if (name != null && !name.equals(this.name)) { this.name = name; changed = true; }
    if (color != null && !color.equals(this.color)) { this.color = color; changed = true; }
    if (size != null && !size.equals(this.size)) { this.size = size; changed = true; }
    if (imageUrl != null && !imageUrl.equals(this.imageUrl)) { this.imageUrl = imageUrl; changed = true; }
    if (!Objects.equals(this.listPrice, listPrice)) { this.listPrice = listPrice; changed = true; }
    // Example: a discounted value of null or false stores false either way, so a missing flag
    // reads as not discounted.
    final boolean isDiscounted = (discounted != null) && discounted;
    if (this.discounted != isDiscounted) { this.discounted = isDiscounted; changed = true; }
    if (this.nonReturnable != nonReturnable) { this.nonReturnable = nonReturnable; changed = true; }
    final boolean isOnSale = (onSale != null) && onSale;
    if (this.onSale != isOnSale) { this.onSale = isOnSale; changed = true; }
    if (!Objects.equals(this.salePrice, salePrice)) { this.salePrice = salePrice; changed = true; }
    if (!Objects.equals(this.rawTotalPrice, rawTotalPrice)) { this.rawTotalPrice = rawTotalPrice; changed = true; }
    if (!Objects.equals(this.amount, amount)) { this.amount = amount; changed = true; }
    if (!Objects.equals(this.currencyCode, currencyCode)) { this.currencyCode = currencyCode; changed = true; }
    if (shipStatus != null && this.shipStatus != shipStatus) { this.shipStatus = shipStatus; changed = true; }
    if (orderType != null && this.orderType != orderType) { this.orderType = orderType; changed = true; }
    if (ineligible != null) {
      // Stored inverted and as text: ineligible true stores "false", the same form setReviewed
      // writes.
      final String shippable = String.valueOf(!ineligible);
      if (!shippable.equals(this.isShippable)) { this.isShippable = shippable; changed = true; }
    }
    return changed;
  }

  /** Null until the server reviewed the sku; true when it found the sku ineligible. */
  @Nullable
  public Boolean getReviewed() {
    // Inverts isShippable: stored "false" gives true, "true" gives false, and null stays null.
    final Boolean shippable = isShippable();
    return (shippable != null) ? !shippable : null;
  }

  /**
   * Records the server's review of the sku: an ineligible sku cannot be shipped.
   */
  public void setReviewed(boolean ineligible) {
    ensureHydrated();
    final String shippable = String.valueOf(!ineligible);
    // Compared first, so an unchanged review is neither saved nor notified; listeners are notified
    // with no calling context.
    if (!shippable.equals(isShippable)) {
      synchronized (getSyncLock()) {
        isShippable = shippable;
      }
      persist();
      DataObjectStatus.notifyStatus(this, null);
    }
  }

  /**
   * Compares the quantity with the inventory known for the sku (online for shipped lines, the
   * pickup store's for bopis lines) and flags or unflags the line as out of stock. Returns true
   * when the flag changed; an unknown inventory changes nothing.
   */
  public boolean checkInventory(@Nullable CallingContext callingContext) {
    ensureHydrated();
    // Without a sku no inventory can be found, so nothing changes.
    if (skuUid == null) {
      return false;
    }
    Integer available = null;
    if (orderType == OrderType.Bopis) {
      // Without a store number, available stays null and the check stops below.
      if (pickupStoreNumber != null) {
        final BopisSkuStoreInventory inventory =
          new BopisSkuStoreInventory(this).findBySkuAndStoreUid(skuUid, pickupStoreNumber);
        available = (inventory != null) ? inventory.getQuantity() : null;
      }
    } else {
      final SkuOnlineInventory inventory = DataObjectKt.findByUid(new SkuOnlineInventory(this), skuUid);
      if (inventory != null) {
        available = inventory.getQuantity();
        // When only an in-stock flag is known, true counts as unlimited and false as none.
        // Example: inStock true with quantity 5 gives MAX_VALUE, so the line is in stock.
        if (available == null && inventory.getInStock() != null) {
          available = inventory.getInStock() ? Integer.MAX_VALUE : 0;
        }
      }
    }
    if (available == null) {
      return false;
    }
    // Example: available 3 with quantity 5 is out of stock, and available 0 is out of stock even
    // for quantity 0.
    final boolean outOfStock = available <= 0 || available < getQuantity();
    // isOutOfStock looks for the code in any namespace, including flags set by the server, while
    // the merge below only replaces the inventory namespace; if the two already agree, nothing is
    // merged.
    if (outOfStock == isOutOfStock()) {
      return false;
    }
    final List<ErrorState> errors = new ArrayList<>();
    // When in stock, the empty list merged into the inventory namespace clears an earlier
    // inventory flag.
    if (outOfStock) {
      errors.add(new ErrorState("inventory", "out_of_stock", "out_of_stock", "quantity"));
    }
    final boolean changed = ErrorState.mergeStates(this, "inventory", errors, callingContext);
    if (changed) {
      persist();
      DataObjectStatus.notifyStatus(this, callingContext);
    }
    return changed;
  }

  // Reading

  public boolean hasError(@NonNull String namespace, @NonNull String code) {
    // Iterates over a copy, so errors changed during the loop do not disturb it; both namespace
    // and code must match.
    for (ErrorState error : new ArrayList<>(getErrors())) {
      if (namespace.equals(error.getNamespace()) && code.equals(error.getCode())) {
        return true;
      }
    }
    return false;
  }

  /** Flagged out of stock by the server or by the last inventory check. */
  public boolean isOutOfStock() {
    // Matches the out_of_stock code in any namespace.
    return ErrorState.containsCode(getErrors(), "out_of_stock");
  }

  public int getQuantity() {
    ensureHydrated();
    return quantity;
  }

  public int getServerQuantity() {
    ensureHydrated();
    return serverQuantity;
  }

  @Nullable
  public String getOrderUid() {
    ensureHydrated();
    return orderUid;
  }

  @Nullable
  public Order getOrder() {
    // Resolved through a new Order prototype that shares this line's context.
    return DataObjectKt.findByUid(new Order(this), getOrderUid());
  }

  @Nullable
  public String getProductUid() {
    ensureHydrated();
    return productUid;
  }

  @Nullable
  public String getSkuUid() {
    ensureHydrated();
    return skuUid;
  }

  @Nullable
  public Product getProduct() {
    return DataObjectKt.findByUid(new Product(this), getProductUid());
  }

  @Nullable
  public Sku getSku() {
    return DataObjectKt.findByUid(new Sku(this), getSkuUid());
  }

  /** The pickup store of a bopis line. */
  @Nullable
  public Store getStore() {
    // The pickup store number is used directly as the Store uid.
    return DataObjectKt.findByUid(new Store(this), getPickupStoreNumber());
  }

  @Nullable
  public String getPickupStoreNumber() {
    ensureHydrated();
    return pickupStoreNumber;
  }

  @Nullable
  public String getServerUid() {
    ensureHydrated();
    return serverUid;
  }

  @Nullable
  public String getName() {
    ensureHydrated();
    return name;
  }

  @Nullable
  public String getColor() {
    ensureHydrated();
    return color;
  }

  @Nullable
  public String getSize() {
    ensureHydrated();
    return size;
  }

  @Nullable
  public String getImageUrl() {
    ensureHydrated();
    return imageUrl;
  }

  @Nullable
  public String getCurrencyCode() {
    ensureHydrated();
    return currencyCode;
  }

  @NonNull
  public OrderType getOrderType() {
    ensureHydrated();
    return orderType;
  }

  @Nullable
  public EntryMethod getEntryMethod() {
    ensureHydrated();
    return entryMethod;
  }

  @Nullable
  public ProductDeliveryStatus getShipStatus() {
    ensureHydrated();
    return shipStatus;
  }

  @Nullable
  public Date getTimestamp() {
    ensureHydrated();
    return timestamp;
  }

  public boolean isSynced() {
    ensureHydrated();
    return synced;
  }

  /** Marks the line synced or not; a change is stamped and saved. */
  public boolean setSynced(boolean synced) {
    ensureHydrated();
    // Nothing is saved when the flag is already the same. A change is saved, but unlike the other
    // setters it notifies no listeners.
    final boolean changed = this.synced != synced;
    if (changed) {
      synchronized (getSyncLock()) {
        this.synced = synced;
        this.timestamp = new Date();
      }
      persist();
    }
    return changed;
  }

  public boolean isOnSale() {
    ensureHydrated();
    return onSale;
  }

  public boolean isDiscounted() {
    ensureHydrated();
    return discounted;
  }

  public boolean isNonReturnable() {
    ensureHydrated();
    return nonReturnable;
  }

  /** Null until the server reviewed the sku. */
  @Nullable
  public Boolean isShippable() {
    ensureHydrated();
    // Boolean.valueOf on the stored text: "true" gives true, and any other text gives false.
    return (isShippable != null) ? Boolean.valueOf(isShippable) : null;
  }

  @Nullable
  public Currency getListPrice() {
    ensureHydrated();
    return listPrice;
  }

  @Nullable
  public Currency getSalePrice() {
    ensureHydrated();
    return salePrice;
  }

  @Nullable
  public Currency getTaxPrice() {
    ensureHydrated();
    return taxPrice;
  }

  /** What the server charges for the line, after discounts. */
  @Nullable
  public Currency getAmount() {
    ensureHydrated();
    return amount;
  }

  /** The price the guest set (a gift card's amount), else the list price. */
  @Nullable
  public Currency getPrice() {
    ensureHydrated();
    // Example: list price 2000 with no override gives 2000. The sale price is ignored here, unlike
    // in getEffectivePrice.
    return (priceOverride != null) ? priceOverride : listPrice;
  }

  /** The unit price charged: the set price, else the sale price when on sale, else the list price. */
  @Nullable
  public Currency getEffectivePrice() {
    ensureHydrated();
    if (priceOverride != null) {
      return priceOverride;
    }
    // A sale price counts only when onSale is set. Example: list 2000, sale 1500 and onSale true
    // give 1500; onSale false gives 2000.
    return (onSale && salePrice != null) ? salePrice : listPrice;
  }

  /** Before discounts: the server's raw total, else the unit price times the quantity. */
  @Nullable
  public Currency getTotalPrice() {
    ensureHydrated();
    if (rawTotalPrice != null) {
      return rawTotalPrice;
    }
    final Currency unit = getEffectivePrice();
    // Built from minor units. Example: a unit price of 1299 and quantity 2 give 2598, and quantity
    // 0 gives 0. With no unit price the total is null.
    return (unit != null) ? new Currency(unit.getMinorUnits() * quantity) : null;
  }

  /** What the line costs after discounts: the server's amount, else the total price. */
  @Nullable
  public Currency getLineTotal() {
    ensureHydrated();
    // Example: an amount of 2400 wins over a total of 2598; with no amount, the total is returned.
    return (amount != null) ? amount : getTotalPrice();
  }

  // Data Object SQLite

  @NonNull
  @Override
  public String getTableName() {
    // Must match the table named in the SQL below and the object_table value in the error count
    // subquery.
    return "order_item";
  }

  @NonNull
  @Override
  public DataObjectScope getScope() {
    return DataObjectScope.Region;
  }

  @NonNull
  @Override
  public List<DataObjectSource> getSources() {
    return Collections.singletonList(DataObjectSource.Local);
  }

  @NonNull
  @Override
  protected DataObject createInstance(@Nullable ModelContext context, @NonNull String uid) {
    return new OrderItem(context, uid);
  }

  @Nullable
  private SqliteDB localDb() {
    // Null when there is no context or no local database. Callers then do nothing, return false or
    // return an empty result.
    final ModelContext context = getContext();
    final LocalDB localDB = (context != null) ? context.getLocalDB() : null;
    return (localDB != null) ? localDB.getDb() : null;
  }

  @Override
  protected boolean exists(@NonNull SqliteDB db, @NonNull String uid) {
    // True when a row with this uid is stored.
    return db.queryString("SELECT uid FROM order_item WHERE uid = ?", uid) != null;
  }

  @Override
  protected void deleteAll() {
    final SqliteDB db = localDb();
    if (db != null) {
      // WHERE 1 matches every row, so the lines of every order are deleted.
      db.execute("DELETE FROM order_item WHERE 1");
    }
  }

  @Override
  protected boolean hydrate() {
    // Returns false only when no database is reachable. When no row matches, the fields keep their
    // current values and true is still returned.
    final SqliteDB db = localDb();
    if (db == null) {
      return false;
    }
    // The column order here fixes the indexes read below, so a new column shifts every later
    // index.
    final SqliteResultSet rs = db.rawQuery("SELECT order_uid, product_uid, sku_uid, quantity, server_uid, " +
      "server_quantity, name, color, size, image_url, list_price, discounted, non_returnable, on_sale, sale_price, " +
      "raw_total_price, amount, currency_code, ship_status, timestamp, synced, price_override, tax_price, order_type, " +
      "entry_method, card_number, pickup_store_number, reserved_quantity, tender_id, is_shippable, is_shopper_bag " +
      "FROM order_item WHERE uid = ?", getUid());
    if (rs.next()) {
      orderUid = rs.getString(0);
      productUid = rs.getString(1);
      skuUid = rs.getString(2);
      quantity = rs.getInt(3);
      serverUid = rs.getString(4);
      serverQuantity = rs.getInt(5);
      name = rs.getString(6);
      color = rs.getString(7);
      size = rs.getString(8);
      imageUrl = rs.getString(9);
      listPrice = rs.getCurrency(10);
      discounted = rs.getBoolean(11);
      nonReturnable = rs.getBoolean(12);
      onSale = rs.getBoolean(13);
      salePrice = rs.getCurrency(14);
      rawTotalPrice = rs.getCurrency(15);
      amount = rs.getCurrency(16);
      currencyCode = rs.getString(17);
      // Reset first, so an unknown or null status ends as null; the loop matches on getAtgValue.
      shipStatus = null;
      final String status = rs.getString(18);
      for (ProductDeliveryStatus value : ProductDeliveryStatus.values()) {
        if (value.getAtgValue().equals(status)) {
          shipStatus = value;
        }
      }
      timestamp = rs.getDate(19);
      synced = rs.getBoolean(20);
      priceOverride = rs.getCurrency(21);
      taxPrice = rs.getCurrency(22);
      // An unknown or null raw type falls back to Default, as in buildKey.
      final OrderType type = OrderType.Companion.fromRawValue(rs.getString(23));
      orderType = (type != null) ? type : OrderType.Default;
      // Reset first, so an unknown or null entry method stays null; the loop matches on the raw
      // value.
      entryMethod = null;
      final String method = rs.getString(24);
      for (EntryMethod value : EntryMethod.values()) {
        if (value.getRawValue().equals(method)) {
          entryMethod = value;
        }
      }
      cardNumber = rs.getString(25);
      pickupStoreNumber = rs.getString(26);
      reservedQuantity = rs.getInt(27);
      tenderId = rs.getString(28);
      isShippable = rs.getString(29);
      isShopperBag = rs.getBoolean(30);
    }
    rs.close();
    return true;
  }

  @Nullable
  private static Long minorUnits(@Nullable Currency currency) {
    // Money is written as minor units; null stays null, so the column is left empty.
    return (currency != null) ? currency.getMinorUnits() : null;
  }

  @Override
  protected void saveOrDelete(boolean delete) {
    final SqliteDB db = localDb();
    if (db == null) {
      return;
    }
    // A delete needs only the uid, so it skips hydration and the key check.
    if (delete) {
      db.execute("DELETE FROM order_item WHERE uid = ?", getUid());
      return;
    }
    ensureHydrated();
    // A line without its key fields is logged and left unsaved; find and create avoid this by
    // calling setKeys.
    if (orderUid == null || productUid == null || skuUid == null) {
      Logger.e(TAG, "Order item " + getUid() + " has no order, product or sku and is not saved");
      return;
    }
    if (timestamp == null) {
      // The field keeps this stamp after the save, so later reads see the same time that was
      // written.
      timestamp = new Date();
    }
    final List<Object> args = new ArrayList<>();
    // Argument order must match the column list below.
    args.add(getUid());
    args.add(orderUid);
    args.add(productUid);
    args.add(skuUid);
    args.add(quantity);
    args.add(serverUid);
    args.add(serverQuantity);
    args.add(name);
    args.add(color);
    args.add(size);
    args.add(imageUrl);
    args.add(minorUnits(listPrice));
    args.add(discounted);
    args.add(nonReturnable);
    args.add(onSale);
    args.add(minorUnits(salePrice));
    args.add(minorUnits(rawTotalPrice));
    args.add(minorUnits(amount));
    args.add(currencyCode);
    args.add((shipStatus != null) ? shipStatus.getAtgValue() : null);
    args.add(timestamp);
    args.add(synced);
    args.add(minorUnits(priceOverride));
    args.add(minorUnits(taxPrice));
    // orderType is never null here, because every path that sets it falls back to Default or skips
    // null.
    args.add(orderType.getRawValue());
    args.add((entryMethod != null) ? entryMethod.getRawValue() : null);
    args.add(cardNumber);
    args.add(pickupStoreNumber);
    args.add(reservedQuantity);
    args.add(tenderId);
    args.add(isShippable);
    args.add(isShopperBag);
    // REPLACE writes every column at once, so the row always mirrors the whole object; the 32
    // columns take 32 placeholders.
    db.execute("REPLACE INTO order_item (uid, order_uid, product_uid, sku_uid, quantity, server_uid, server_quantity, " +
      "name, color, size, image_url, list_price, discounted, non_returnable, on_sale, sale_price, raw_total_price, " +
      "amount, currency_code, ship_status, timestamp, synced, price_override, tax_price, order_type, entry_method, " +
      "card_number, pickup_store_number, reserved_quantity, tender_id, is_shippable, is_shopper_bag) " +
      "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);
  }

  /**
   * Filters: yearCode (the order uid, as for the other order tables), orderType, nameStartsWith
   * (a server uid prefix), productUid. Sorts: ErrorCount (by the number of errors the line has),
   * otherwise by timestamp.
   */
  @NonNull
  @Override
  protected SqliteResultSet queryResultSet(@Nullable DataObjectFilter filter, @Nullable DataObjectSort sort) {
    final SqliteDB db = localDb();
    if (db == null) {
      // Without a database the result is empty rather than null.
      return new SqliteResultSet();
    }
    final StringBuilder where = new StringBuilder();
    final List<Object> args = new ArrayList<>();
    if (filter != null) {
      if (filter.yearCode != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" oi.order_uid = ?");
        args.add(filter.yearCode);
      }
      if (filter.orderType != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" oi.order_type = ?");
        args.add(filter.orderType.getRawValue());
      }
      if (filter.nameStartsWith != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" oi.server_uid LIKE ? || '%'");
        args.add(filter.nameStartsWith);
      }
      if (filter.productUid != null) {
        where.append(where.length() == 0 ? " WHERE" : " AND").append(" oi.product_uid = ?");
        args.add(filter.productUid);
      }
    }
    // By default the oldest timestamp comes first, and the uid breaks ties so the order is stable.
    String order = " ORDER BY oi.timestamp, oi.uid";
    if (sort != null && sort.getName() == DataObjectSort.SortName.ErrorCount) {
      // A subquery counts the error_state rows for each line and sorts in the sort's direction,
      // then by timestamp and uid. Example: descending puts a line with 2 errors before one with
      // 0.
      order = " ORDER BY (SELECT COUNT(*) FROM error_state es WHERE es.object_table = 'order_item'" +
        " AND es.object_uid = oi.uid) " + sort.getDirection().getRawValue() + ", oi.timestamp, oi.uid";
    }
    // Only uids are returned; DISTINCT works on the oi alias used by every condition above.
    return db.rawQuery("SELECT DISTINCT oi.uid FROM order_item AS oi" + where + order, args);
  }
}
