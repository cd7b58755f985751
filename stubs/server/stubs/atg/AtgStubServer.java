/*
 * Stand-in for the commerce (ATG) REST API the app talks to through ATGAuthority and the
 * network/atgapi classes. An in-process HTTP server on 127.0.0.1 (free port) that does the real
 * work on data held in memory: session tokens, accounts with passwords, profiles, addresses,
 * stored cards, gift cards with balances, the bag priced from the seed catalogue
 * (stubs/data/atg/catalog.tsv), shipping methods, coupons, submitted orders and order history.
 * Point the app at it with the Config override of atgApiPath (baseUrl()).
 */
package stubs.atg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class AtgStubServer {

    /** Path under which the API is served; baseUrl() ends with it. */
    public static final String CONTEXT = "/atg";

    // ---- data ---------------------------------------------------------------------------------

    /** A sellable SKU of the seed catalogue. */
    public static final class Sku {
        final String productId, skuId, name, size, colorCode;
        final BigDecimal listPrice, salePrice;

        Sku(String productId, String skuId, String name, String size, String colorCode, BigDecimal listPrice, BigDecimal salePrice) {
            this.productId = productId; this.skuId = skuId; this.name = name; this.size = size;
            this.colorCode = colorCode; this.listPrice = listPrice; this.salePrice = salePrice;
        }

        BigDecimal price() { return salePrice != null ? salePrice : listPrice; }
    }

    static final class Account {
        final String id;
        String email, password, firstName, lastName, gender;
        boolean receiveEmailUpdates;
        final Map<String, Map<String, String>> addresses = new LinkedHashMap<>();
        final Map<String, Map<String, String>> cards = new LinkedHashMap<>();
        final List<String> giftCards = new ArrayList<>();
        final List<Order> orders = new ArrayList<>();
        Order bag;

        Account(String id) { this.id = id; }
    }

    static final class Item {
        final String id;
        final Sku sku;
        int quantity;
        String deliveryType = "SHIP";
        String pickupStoreNumber;
        BigDecimal giftCardAmount;

        Item(String id, Sku sku) { this.id = id; this.sku = sku; }

        BigDecimal unitPrice() { return giftCardAmount != null ? giftCardAmount : sku.price(); }
    }

    static final class Payment {
        final String id, method;
        final Map<String, String> fields;
        BigDecimal amount = BigDecimal.ZERO;

        Payment(String id, String method, Map<String, String> fields) { this.id = id; this.method = method; this.fields = fields; }
    }

    static final class Order {
        final String id;
        String state = "INCOMPLETE";
        final Date created = new Date();
        Date modified = new Date(), submitted;
        final List<Item> items = new ArrayList<>();
        Map<String, String> shippingAddress;
        String shippingMethod;
        String trackingNumber;
        String coupon;
        final List<Payment> payments = new ArrayList<>();

        Order(String id) { this.id = id; }
    }

    static final class Session {
        final String token;
        Account account;
        Order bag;

        Session(String token, Order bag) { this.token = token; this.bag = bag; }
    }

    static final class GiftCard {
        final String number, pin;
        BigDecimal balance;

        GiftCard(String number, String pin, BigDecimal balance) { this.number = number; this.pin = pin; this.balance = balance; }
    }

    /** Shipping methods: id, description, price, days min, days max. */
    static final Object[][] SHIP_METHODS = {
            {"STANDARD", "Standard Shipping", new BigDecimal("0.00"), 3, 7},
            {"EXPRESS", "Express Shipping", new BigDecimal("20.00"), 1, 2},
    };
    /** Coupon codes and their percentage off the merchandise subtotal. */
    final Map<String, Integer> coupons = new HashMap<>();
    final Map<String, Sku> catalog = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, GiftCard> giftCards = new LinkedHashMap<>();
    final Map<String, List<Map<String, Object>>> reviews = new HashMap<>();
    final BigDecimal taxRate;
    final AtomicInteger ids = new AtomicInteger(1000);
    final AtomicInteger tokensIssued = new AtomicInteger();
    final AtomicInteger oauthLogins = new AtomicInteger();
    /** Status codes to answer the next requests to a path with, for tests of retries. */
    final Map<String, List<Integer>> faults = new HashMap<>();
    /** When set, the secret the app signs its token requests with. */
    private String clientSecret;

    private HttpServer server;
    private String currencyCode = "USD";

    public AtgStubServer() {
        this(new BigDecimal("0.13"));
    }

    public AtgStubServer(BigDecimal taxRate) {
        this.taxRate = taxRate;
        loadCatalog();
        coupons.put("SAVE10", 10);
    }

    // ---- set-up used by the start harness and tests ---------------------------------------------

    public synchronized void addAccount(String email, String password, String firstName, String lastName) {
        Account a = new Account("p" + ids.incrementAndGet());
        a.email = email; a.password = password; a.firstName = firstName; a.lastName = lastName;
        accounts.put(email.toLowerCase(Locale.ROOT), a);
    }

    /** Whether an account with this email holds this password. */
    public synchronized boolean hasAccount(String email, String password) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        return a != null && a.password.equals(password);
    }

    /** Seeds a stored address of the account (ADDRESS_FIELDS names, e.g. "city", "Vancouver"). */
    public synchronized void addAddress(String email, String... fields) {
        Map<String, String> p = new LinkedHashMap<>();
        for (int i = 0; i + 1 < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        saveAddress(accounts.get(email.toLowerCase(Locale.ROOT)), null, p);
    }

    /** The account's stored cards as the stand-in holds them (masked number, payment token ...). */
    public synchronized List<Map<String, String>> cards(String email) {
        return new ArrayList<>(accounts.get(email.toLowerCase(Locale.ROOT)).cards.values());
    }

    /**
     * Seeds a placed order of the account: the SKU's quantity shipped by the standard method to
     * the account holder, in the given state, with a shipment tracking number when one is given.
     */
    public synchronized void addOrder(String email, String orderId, String state, String skuId, int quantity, String trackingNumber) {
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        Order o = new Order(orderId);
        Item i = new Item("ci" + ids.incrementAndGet(), catalog.get(skuId));
        i.quantity = quantity;
        o.items.add(i);
        Map<String, String> address = new LinkedHashMap<>();
        address.put("firstName", a.firstName);
        address.put("lastName", a.lastName);
        address.put("address1", "233 Geary Street");
        address.put("city", "San Francisco");
        address.put("state", "CA");
        address.put("postalCode", "94102");
        address.put("country", "US");
        o.shippingAddress = address;
        o.shippingMethod = (String) SHIP_METHODS[0][0];
        o.trackingNumber = trackingNumber;
        o.state = state;
        o.submitted = new Date();
        a.orders.add(0, o);
    }

    public synchronized void addGiftCard(String number, String pin, String balance) {
        giftCards.put(number, new GiftCard(number, pin, new BigDecimal(balance)));
    }

    public synchronized void addReview(String productId, String title, String text, int rating, String nickname) {
        List<Map<String, Object>> list = reviews.computeIfAbsent(productId, k -> new ArrayList<>());
        list.add(map("Id", "r" + ids.incrementAndGet(), "Title", title, "ReviewText", text, "Rating", rating,
                "UserNickname", nickname, "SubmissionTime", date(new Date())));
    }

    public synchronized void addSku(String productId, String skuId, String name, String size, String colorCode, String listPrice, String salePrice) {
        catalog.put(skuId, new Sku(productId, skuId, name, size, colorCode, new BigDecimal(listPrice), salePrice == null ? null : new BigDecimal(salePrice)));
    }

    /** Answers the next {@code times} requests whose API path starts with {@code path} with {@code status}. */
    public synchronized void failNext(String path, int status, int times) {
        List<Integer> list = faults.computeIfAbsent(path, k -> new ArrayList<>());
        for (int i = 0; i < times; i++) list.add(status);
    }

    public synchronized int tokensIssued() { return tokensIssued.get(); }

    /** Okta sign-ins (profile/oauth2/login) that logged a user in. */
    public synchronized int oauthLogins() { return oauthLogins.get(); }

    /** Makes secure/getauthtoken check client_signature: Base64(HMAC-SHA1(secret, client_keyReference)). */
    public synchronized void requireClientSignature(String secret) { clientSecret = secret; }

    private boolean signatureValid(String keyReference, String signature) {
        if (keyReference == null || signature == null) return false;
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(new javax.crypto.spec.SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] expected = mac.doFinal(keyReference.getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(expected).equals(signature);
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    public AtgStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(CONTEXT + "/", this::handle);
        server.createContext(stubs.ProductAssortmentStub.PREFIX, new stubs.ProductAssortmentStub().httpHandler());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + CONTEXT; }

    private void loadCatalog() {
        try (InputStream in = openCatalog()) {
            if (in == null) return;
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                addSku(f[0], f[1], f[2], f[3], f[4], f[5], f.length > 6 && !f[6].isEmpty() ? f[6] : null);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in catalogue", e);
        }
    }

    private static InputStream openCatalog() throws IOException {
        InputStream in = AtgStubServer.class.getResourceAsStream("/stubs/atg/catalog.tsv");
        if (in != null) return in;
        Path file = Path.of("stubs/data/atg/catalog.tsv");
        return Files.exists(file) ? Files.newInputStream(file) : null;
    }

    // ---- HTTP -----------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(CONTEXT.length() + 1);
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        int status = 200;
        Object answer;
        synchronized (this) {
            // prices are in the currency of the request's country (sl): CAD in Canada, else USD
            currencyCode = "CA".equalsIgnoreCase(params.get("sl")) ? "CAD" : "USD";
            Integer fault = takeFault(path);
            if (fault != null) {
                status = fault;
                answer = "<html><body>Service unavailable</body></html>";
            } else {
                try {
                    answer = route(ex, path, params);
                } catch (Fault f) {
                    status = f.status;
                    answer = f.body;
                }
            }
        }
        Session s = session(ex, false);
        ex.getResponseHeaders().add("Set-Cookie", "isLoggedIn=" + (s != null && s.account != null) + "; Path=/");
        if (path.equals("secure/getauthtoken")) {
            // the origin pool asked for (LULUTEST) answers with its route cookie, as the real servers do
            ex.getResponseHeaders().add("Set-Cookie", "WLS_ROUTE=" + params.getOrDefault("LULUTEST", "default") + "; Path=/");
        }
        byte[] out = (answer instanceof String ? (String) answer : Json.write(answer)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Integer takeFault(String path) {
        for (Map.Entry<String, List<Integer>> e : faults.entrySet()) {
            if (path.startsWith(e.getKey()) && !e.getValue().isEmpty()) return e.getValue().remove(0);
        }
        return null;
    }

    static final class Fault extends RuntimeException {
        final int status;
        final Object body;

        Fault(int status, Object body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> p) {
        if (path.equals("secure/getauthtoken")) return getAuthToken(ex);
        if (path.equals("profile/oauth2/login")) return oauthLogin(ex);
        if (path.equals("paypal/checkout")) return payPalPage(p.get("token"));
        Session s = session(ex, true);
        String[] seg = path.split("/");
        switch (path) {
            case "profile/login": return login(s, p);
            case "profile/logout": s.account = null; s.bag = newBag(); return ok();
            case "profile/create": return create(s, p);
            case "profile/changepassword": return changePassword(s, p);
            case "profile/forgotpassword": return accounts.containsKey(lower(p.get("email"))) ? ok() : failure("profile_not_found", "No account uses this email address.");
            case "profile/profileinfo/all": return profileInfo(requireLogin(s));
            case "profile/update": return updateProfile(requireLogin(s), p);
            case "profile/storedaddresses": return new ArrayList<>(requireLogin(s).addresses.values());
            case "profile/addaddress": return saveAddress(requireLogin(s), null, p);
            case "profile/changeaddress": return saveAddress(requireLogin(s), p.get("addressId") != null ? p.get("addressId") : p.get("id"), p);
            case "profile/deleteaddress": requireLogin(s).addresses.remove(first(p, "addressId", "id", "nickName")); return ok();
            case "profile/storedpaymentcardsinfo": return storedCards(requireLogin(s));
            case "profile/addpaymentcardinfo": return refusedCard(saveCard(requireLogin(s), null, p));
            case "profile/changepaymentinfo": return refusedCard(saveCard(requireLogin(s), first(p, "cardId", "profileCardId", "id"), p));
            case "profile/deletepaymentinfo": requireLogin(s).cards.remove(first(p, "cardId", "profileCardId", "id")); return ok();
            case "profile/giftcard/view": return giftCardList(requireLogin(s));
            case "profile/giftcard/add": return addProfileGiftCard(requireLogin(s), p);
            case "profile/giftcard/remove": requireLogin(s).giftCards.remove(first(p, "giftCardId", "giftcardid", "cardNumber")); return ok();
            case "profile/orderslist": return ordersList(requireLogin(s));
            case "order/currentorder": return order(s.bag); // the order itself, as ATGGetCurrentOrderAPI.fetchCurrentOrder reads it
            case "order/additem": return addItem(s, p);
            case "order/addgiftcard": return addGiftCardItem(s, p);
            case "order/updateitem": return updateItem(s, p);
            case "order/removeitem": s.bag.items.removeIf(i -> i.id.equals(p.get("commerceItemId"))); return touched(s.bag);
            case "order/applycoupon": return applyCoupon(s, p);
            case "order/removediscount": s.bag.coupon = null; return touched(s.bag);
            case "order/addshippinginfo": return addShippingInfo(s, p);
            case "order/availableshipmethods": return shipMethods();
            case "order/addbillinginfo": return addBilling(s, p);
            case "order/removepaymentgroup": s.bag.payments.removeIf(pg -> pg.id.equals(first(p, "paymentGroupId", "id", "giftCardId", "cardId"))); return touched(s.bag);
            case "order/addsavedgiftcardpayment": return addGiftCardPayment(s, p);
            case "order/ordersubmit": return submit(s);
            case "order/walletorderupdate": return walletUpdate(s, p);
            case "order/walletordersubmit": return walletSubmit(s, p);
            case "order/addklarnabillinginfo": return addOtherPayment(s, "klarna", p);
            case "order/addafterpaybillinginfo": return addOtherPayment(s, "afterpay", p);
            case "order/addlongpaypal": return payPalInitiate(ex, s, p);
            case "order/addlongpaypalbraintreeinfo": return nonceAdded(addOtherPayment(s, "payPal", p));
            case "inventory/shipinventory": return shipInventory(p);
            default: break;
        }
        if (seg.length == 3 && path.startsWith("order/addshipmethod/")) return addShipMethod(s, seg[2]);
        if (seg.length == 3 && path.startsWith("order/estimateddelivery/")) return shipMethods();
        if (seg.length == 3 && path.startsWith("profile/order/")) return orderDetail(requireLogin(s), seg[2]);
        if (seg.length == 3 && path.startsWith("order/pendingpisorders/")) return map("result", "success", "pendingOrders", pendingPickups(seg[2]));
        if (path.startsWith("catalog/product/skuavailability/")) return skuAvailability(seg[3]);
        if (path.startsWith("catalog/product/reviews/")) return reviews(seg[3]);
        throw new Fault(404, failure("not_found", "No such endpoint: " + path));
    }

    // ---- session and login ----------------------------------------------------------------------

    private Session session(HttpExchange ex, boolean required) {
        String token = ex.getRequestHeaders().getFirst("token");
        Session s = token == null ? null : sessions.get(token);
        if (s == null && required) throw new Fault(409, failure("session_expired", "Your session has expired."));
        // with Okta sign-in each request of the user carries its access token, which signs the session in
        Account okta = s != null && s.account == null ? bearerAccount(ex) : null;
        if (okta != null) oktaLogin(s, okta);
        return s;
    }

    private Object getAuthToken(HttpExchange ex) {
        if (clientSecret != null && !signatureValid(ex.getRequestHeaders().getFirst("client_keyReference"),
                ex.getRequestHeaders().getFirst("client_signature"))) {
            throw new Fault(403, failure("access_denied", "Missing or wrong client signature."));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(token, newBag()));
        tokensIssued.incrementAndGet();
        return map("result", token);
    }

    private Object login(Session s, Map<String, String> p) {
        Account a = accounts.get(lower(p.get("login")));
        if (a == null || !a.password.equals(p.get("password"))) {
            return map("result", "failure", "error", List.of("The email or password you entered is incorrect."),
                    "errorCode", List.of("invalid_login"));
        }
        s.account = a;
        if (a.bag == null) a.bag = newBag();
        a.bag.items.addAll(s.bag.items);
        s.bag = a.bag;
        touched(s.bag);
        return map("result", "success", "profile", profile(a));
    }

    private Object create(Session s, Map<String, String> p) {
        String email = lower(first(p, "email", "login"));
        if (email == null || !email.contains("@")) return failure("invalid_email", "Please enter a valid email address.");
        if (accounts.containsKey(email)) return failure("email_in_use", "An account with this email already exists.");
        String password = p.get("password");
        if (password == null || password.length() < 8) return failure("password_requirements", "The password does not meet the requirements.");
        addAccount(email, password, p.get("firstName"), p.get("lastName"));
        Account a = accounts.get(email);
        a.gender = p.get("gender");
        a.receiveEmailUpdates = "true".equals(p.get("receiveEmailUpdates"));
        a.bag = s.bag;
        s.account = a;
        return map("result", "success", "profile", profile(a));
    }

    private Object changePassword(Session s, Map<String, String> p) {
        Account a = requireLogin(s);
        if (!a.password.equals(p.get("existingPassword"))) return failure("invalid_password", "The current password is incorrect.");
        String np = p.get("newPassword");
        if (np == null || !np.equals(p.get("newConfirmPassword"))) return failure("password_mismatch", "The new passwords do not match.");
        a.password = np;
        return ok();
    }

    private Account requireLogin(Session s) {
        if (s.account == null) throw new Fault(401, failure("login_required", "Please sign in."));
        return s.account;
    }

    private Map<String, Object> profile(Account a) {
        return map("id", a.id, "email", a.email, "firstName", a.firstName, "lastName", a.lastName,
                "gender", a.gender, "guestUser", false, "receiveEmailUpdates", a.receiveEmailUpdates,
                "activity", List.of());
    }

    private Object profileInfo(Account a) {
        return map("result", "success", "profile", profile(a));
    }

    private Object updateProfile(Account a, Map<String, String> p) {
        if (p.containsKey("firstName")) a.firstName = p.get("firstName");
        if (p.containsKey("lastName")) a.lastName = p.get("lastName");
        if (p.containsKey("gender")) a.gender = p.get("gender");
        if (p.containsKey("receiveEmailUpdates")) a.receiveEmailUpdates = "true".equals(p.get("receiveEmailUpdates"));
        return profileInfo(a);
    }

    // ---- profile data -------------------------------------------------------------------------

    private static final String[] ADDRESS_FIELDS = {"nickName", "firstName", "lastName", "address1", "address2", "city", "state", "postalCode", "country", "phone", "areaCode", "primary"};

    private Object saveAddress(Account a, String id, Map<String, String> p) {
        Map<String, String> addr = id != null && a.addresses.containsKey(id) ? a.addresses.get(id) : new LinkedHashMap<>();
        if (id == null) id = "addr" + ids.incrementAndGet();
        addr.put("id", id);
        for (String f : ADDRESS_FIELDS) if (p.containsKey(f)) addr.put(f, p.get(f));
        if (!p.containsKey("country") && p.containsKey("countryCode")) addr.put("country", p.get("countryCode"));
        a.addresses.put(id, addr);
        return map("result", "success", "id", id, "addresses", new ArrayList<>(a.addresses.values()));
    }

    private static final String[] BILLING_FIELDS = {"firstName", "lastName", "address1", "address2", "city", "state", "postalCode", "country", "phone"};

    private Map<String, Object> saveCard(Account a, String id, Map<String, String> p) {
        boolean added = id == null || !a.cards.containsKey(id);
        Map<String, String> card = added ? new LinkedHashMap<>() : a.cards.get(id);
        // a new card's security code has its type's length; a change names the stored card's number
        if (added && p.get("cvv") != null && !p.get("cvv").matches("americanexpress".equals(p.get("cardType")) ? "\\d{4}" : "\\d{3}")) return failure("invalid_cvv", "The card's security code is not valid.");
        if (!added && p.get("cardNumber") != null && !mask(p.get("cardNumber")).endsWith(mask(card.get("cardNumber")).replace("X", ""))) return failure("card_number_mismatch", "The card number does not match this card.");
        if (id == null) id = "card" + ids.incrementAndGet();
        card.put("id", id);
        for (String f : new String[]{"cardType", "expirationMonth", "expirationYear", "nameOnCard", "cardHolderName", "addressNickName", "primary", "addressId"}) {
            if (p.containsKey(f)) card.put(f, p.get(f));
        }
        for (String f : BILLING_FIELDS) if (p.containsKey(f)) card.put(f, p.get(f));
        if (added) {
            // a new card is stored only by the payment token the merchant service issued for it
            if (p.get("token") == null || p.get("hash") == null || p.get("maskedPan") == null) return failure("missing_payment_token", "The card could not be tokenised.");
            card.put("cardNumber", p.get("maskedPan"));
            for (String f : new String[]{"token", "hash", "transactionId"}) card.put(f, p.get(f));
        }
        a.cards.put(id, card);
        Map<String, Object> answer = cardJson(a, card);
        answer.put("result", "success");
        return answer;
    }

    /** A refused card is answered 406 with its message in description, as the app's card sync reads it. */
    private static Map<String, Object> refusedCard(Map<String, Object> answer) {
        if (!"failure".equals(answer.get("result"))) return answer;
        answer.put("description", answer.get("message"));
        throw new Fault(406, answer);
    }

    private List<Object> storedCards(Account a) {
        List<Object> list = new ArrayList<>();
        for (Map<String, String> card : a.cards.values()) list.add(cardJson(a, card));
        java.util.Collections.reverse(list); // the app asks for the most recent first
        return list;
    }

    /** A stored card as the profile answers it: verified once tokenised, with its billing address. */
    private static Map<String, Object> cardJson(Account a, Map<String, String> card) {
        Map<String, Object> m = new LinkedHashMap<>();
        Map<String, Object> billing = new LinkedHashMap<>();
        card.forEach((k, v) -> (List.of(BILLING_FIELDS).contains(k) ? billing : m).put(k, v));
        Map<String, String> stored = card.get("addressId") == null ? null : a.addresses.get(card.get("addressId"));
        if (stored != null) billing.putAll(stored);
        m.put("billingAddress", billing);
        m.put("primary", "true".equals(card.get("primary")));
        m.put("cardVerified", card.get("token") != null);
        return m;
    }

    private Object addProfileGiftCard(Account a, Map<String, String> p) {
        GiftCard g = giftCards.get(first(p, "cardNumber", "giftCardNumber"));
        if (g == null || !g.pin.equals(p.get("pin"))) return failure("invalid_gift_card", "The gift card number or PIN is incorrect.");
        if (!a.giftCards.contains(g.number)) a.giftCards.add(g.number);
        Map<String, Object> answer = giftCard(g);
        answer.put("result", "success");
        return answer;
    }

    private static Map<String, Object> giftCard(GiftCard g) {
        return map("giftCardId", g.number, "gcLastFourDigits", g.number.substring(Math.max(0, g.number.length() - 4)),
                "gcBalance", g.balance, "amountAvailable", g.balance);
    }

    private Object giftCardList(Account a) {
        List<Object> cards = new ArrayList<>();
        for (String n : a.giftCards) cards.add(giftCard(giftCards.get(n)));
        return cards;
    }

    // ---- bag ------------------------------------------------------------------------------------

    private Order newBag() {
        return new Order("o" + ids.incrementAndGet());
    }

    private Object addItem(Session s, Map<String, String> p) {
        Sku sku = catalog.get(p.get("catalogRefIds"));
        if (sku == null) return failure("sku_not_found", "This item is not available.");
        int qty = parseInt(p.get("quantity"), 1);
        if (qty <= 0) return failure("invalid_quantity", "Please enter a quantity.");
        String delivery = p.get("deliveryType") != null ? p.get("deliveryType") : "SHIP";
        for (Item i : s.bag.items) {
            if (i.sku == sku && i.deliveryType.equals(delivery) && i.giftCardAmount == null) {
                i.quantity += qty;
                return touched(s.bag);
            }
        }
        Item i = new Item("ci" + ids.incrementAndGet(), sku);
        i.quantity = qty;
        i.deliveryType = delivery;
        i.pickupStoreNumber = p.get("pickupStoreNumber");
        java.util.regex.Matcher store = java.util.regex.Pattern.compile("\"pickupStoreNumber\"\\s*:\\s*\"([^\"]*)\"").matcher(p.getOrDefault("pickupStoreInfo", ""));
        if (i.pickupStoreNumber == null && store.find()) i.pickupStoreNumber = store.group(1);
        s.bag.items.add(i);
        return touched(s.bag);
    }

    private Object addGiftCardItem(Session s, Map<String, String> p) {
        Sku sku = catalog.get(p.get("catalogRefIds"));
        if (sku == null) sku = new Sku(p.get("productId"), p.get("productId"), "Gift Card", null, null, BigDecimal.ZERO, null);
        Item i = new Item("ci" + ids.incrementAndGet(), sku);
        i.quantity = parseInt(p.get("quantity"), 1);
        i.giftCardAmount = new BigDecimal(p.getOrDefault("amount", "0"));
        s.bag.items.add(i);
        return touched(s.bag);
    }

    private Object updateItem(Session s, Map<String, String> p) {
        String id = first(p, "commerceId", "commerceItemId");
        for (Iterator<Item> it = s.bag.items.iterator(); it.hasNext(); ) {
            Item i = it.next();
            if (i.id.equals(id)) {
                int qty = parseInt(p.get("quantity"), i.quantity);
                if (qty <= 0) it.remove(); else i.quantity = qty;
                return touched(s.bag);
            }
        }
        return failure("item_not_found", "This item is no longer in your bag.");
    }

    private Object applyCoupon(Session s, Map<String, String> p) {
        String code = first(p, "couponcode", "couponCode", "coupon", "code");
        if (code == null || !coupons.containsKey(code.toUpperCase(Locale.ROOT))) {
            return map("result", "failure", "errorCode", "CouponInvalid", "error", "This code is not valid.", "message", "This code is not valid.",
                    "errorMessages", List.of("This code is not valid."), "order", order(s.bag));
        }
        s.bag.coupon = code.toUpperCase(Locale.ROOT);
        return touched(s.bag);
    }

    private Object touched(Order o) {
        o.modified = new Date();
        return orderAnswer(o);
    }

    private Object orderAnswer(Order o) {
        return map("result", "success", "order", order(o));
    }

    // ---- checkout -------------------------------------------------------------------------------

    private Object addShippingInfo(Session s, Map<String, String> p) {
        Map<String, String> a = new LinkedHashMap<>();
        for (String f : new String[]{"FirstName", "LastName", "Address1", "Address2", "City", "State", "PostalCode", "Country", "PhoneNumber", "AreaCode", "Email"}) {
            String v = p.get("ship" + f);
            if (v != null) a.put(Character.toLowerCase(f.charAt(0)) + f.substring(1), v);
        }
        if (a.get("address1") == null && p.get("address1") != null) {
            for (String f : new String[]{"firstName", "lastName", "address1", "address2", "city", "state", "postalCode", "country", "phoneNumber", "areaCode", "email"}) {
                if (p.get(f) != null) a.put(f, p.get(f));
            }
        }
        // the order's address gives the local number as phone, beside its areaCode
        if (a.containsKey("phoneNumber")) a.put("phone", a.remove("phoneNumber"));
        if (a.get("address1") == null || a.get("postalCode") == null) {
            return map("result", "failure", "errorCode", "INVALID_ADDRESS", "message", "This address is not valid.",
                    "errorMessages", List.of("This address is not valid."));
        }
        s.bag.shippingAddress = a;
        if (s.bag.shippingMethod == null) s.bag.shippingMethod = (String) SHIP_METHODS[0][0];
        return touched(s.bag);
    }

    private Object shipMethods() {
        List<Object> out = new ArrayList<>();
        for (Object[] m : SHIP_METHODS) {
            out.add(map("method", m[0], "methodDesc", m[1], "amount", "$" + m[2], "estimateMinDays", m[3], "estimateMaxDays", m[4]));
        }
        return out;
    }

    private Object addShipMethod(Session s, String method) {
        for (Object[] m : SHIP_METHODS) {
            if (m[0].equals(method)) {
                s.bag.shippingMethod = method;
                return touched(s.bag);
            }
        }
        return failure("invalid_shipping_method", "This shipping method is not available.");
    }

    private Object addBilling(Session s, Map<String, String> p) {
        String number = p.get("cardNumber");
        String savedId = first(p, "profileCardId", "cardId");
        Map<String, String> f = new LinkedHashMap<>();
        if (savedId != null && s.account != null && s.account.cards.containsKey(savedId)) {
            f.putAll(s.account.cards.get(savedId));
            f.put("profileCardId", savedId);
        } else {
            if (number == null || number.replaceAll("\\D", "").length() < 12) {
                return map("result", "failure", "errorCode", "invalid_card", "message", "The card number is not valid.",
                        "errorMessages", List.of("The card number is not valid."));
            }
            f.put("cardNumber", mask(number));
        }
        for (String k : new String[]{"cardType", "expirationMonth", "expirationYear", "nameOnCard", "firstName", "lastName", "address1", "address2", "city", "state", "postalCode", "country", "phoneNumber"}) {
            if (p.get(k) != null) f.put(k, p.get(k));
        }
        s.bag.payments.removeIf(pg -> pg.method.equals("creditCard"));
        s.bag.payments.add(new Payment("pg" + ids.incrementAndGet(), "creditCard", f));
        return touched(s.bag);
    }

    private Object addGiftCardPayment(Session s, Map<String, String> p) {
        String number = first(p, "giftCardNumber", "giftCardId", "giftcardid", "cardNumber");
        GiftCard g = giftCards.get(number);
        if (g == null || (p.get("pin") != null && !g.pin.equals(p.get("pin")))) {
            return map("result", "failure", "errorCode", "invalid_gift_card", "message", "The gift card number or PIN is incorrect.",
                    "errorMessages", List.of("The gift card number or PIN is incorrect."));
        }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("giftCardNumber", mask(g.number));
        // a gift card already paying the order stays one payment group (the app sends its cards on every sync)
        if (s.bag.payments.stream().anyMatch(pg -> pg.method.equals("giftCard") && f.equals(pg.fields))) return touched(s.bag);
        s.bag.payments.add(new Payment("pg" + ids.incrementAndGet(), "giftCard", f));
        return touched(s.bag);
    }

    /** The numbers of the orders placed, guests' and accounts', in order. */
    final List<String> submittedOrders = new ArrayList<>();

    public synchronized List<String> submittedOrders() { return new ArrayList<>(submittedOrders); }

    private Object submit(Session s) {
        Order o = s.bag;
        if (o.items.isEmpty()) return failure("empty_bag", "Your bag is empty.");
        if (o.shippingAddress == null) return failure("missing_shipping_address", "Please add a shipping address.");
        if (o.payments.isEmpty()) return failure("payment_method_required", "Please add a payment method.");
        Totals t = totals(o);
        BigDecimal due = t.total;
        for (Payment pg : o.payments) {
            if (!pg.method.equals("giftCard")) continue;
            GiftCard g = giftCards.get(unmaskedGiftCard(pg));
            BigDecimal use = g == null ? BigDecimal.ZERO : g.balance.min(due);
            pg.amount = use;
            due = due.subtract(use);
        }
        boolean hasCard = o.payments.stream().anyMatch(pg -> !pg.method.equals("giftCard"));
        if (due.signum() > 0 && !hasCard) return failure("insufficient_funds", "The gift cards do not cover the order total.");
        for (Payment pg : o.payments) {
            if (pg.method.equals("giftCard")) {
                GiftCard g = giftCards.get(unmaskedGiftCard(pg));
                if (g != null) g.balance = g.balance.subtract(pg.amount);
            } else {
                // Whatever the gift cards leave unpaid is set on the card or processor payment
                // without any authorisation, so here a submit never fails on a declined card, as a
                // real card charge can.
                pg.amount = due;
            }
        }
        o.state = "SUBMITTED";
        submittedOrders.add(o.id);
        o.submitted = new Date();
        o.modified = o.submitted;
        if (s.account != null) {
            s.account.orders.add(0, o);
            s.account.bag = newBag();
            s.bag = s.account.bag;
        } else {
            s.bag = newBag();
        }
        return orderAnswer(o);
    }

    private String unmaskedGiftCard(Payment pg) {
        String masked = pg.fields.get("giftCardNumber");
        for (String n : giftCards.keySet()) if (mask(n).equals(masked)) return n;
        return null;
    }

    private Object ordersList(Account a) {
        List<Object> out = new ArrayList<>();
        for (Order o : a.orders) out.add(order(o));
        return map("result", "success", "orders", out, "totalOrders", a.orders.size());
    }

    private Object orderDetail(Account a, String id) {
        for (Order o : a.orders) if (o.id.equals(id)) return order(o);
        return failure("order_not_found", "This order could not be found.");
    }

    private int pendingPickups(String store) {
        int n = 0;
        for (Account a : accounts.values()) {
            for (Order o : a.orders) {
                for (Item i : o.items) if ("PICKUP".equals(i.deliveryType) && store.equals(i.pickupStoreNumber)) n++;
            }
        }
        return n;
    }

    private Object shipInventory(Map<String, String> p) {
        List<Object> inv = new ArrayList<>();
        String skus = p.getOrDefault("skus", "[]");
        for (String id : skus.replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            // Each catalogue SKU reports a fixed stock of 25 and any other SKU reports 0, whatever
            // the store holds. A real inventory service reports actual stock levels.
            if (!id.isEmpty()) inv.add(map("sku", id, "quantity", catalog.containsKey(id) ? 25 : 0));
        }
        return map("result", "success", "inventory", inv);
    }

    private Object skuAvailability(String productId) {
        Map<String, List<String>> sizesByColor = new LinkedHashMap<>();
        for (Sku k : catalog.values()) {
            if (k.productId.equals(productId)) sizesByColor.computeIfAbsent(k.colorCode, c -> new ArrayList<>()).add(k.size);
        }
        List<Object> colors = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : sizesByColor.entrySet()) colors.add(map("color", e.getKey(), "sizes", e.getValue()));
        return map("result", "success", "colorDriver", colors);
    }

    private Object reviews(String productId) {
        List<Map<String, Object>> list = reviews.getOrDefault(productId, List.of());
        return map("HasErrors", false, "TotalResults", list.size(), "Results", list);
    }

    /** Wallet (Google Pay) checkout: the wallet's addresses and payment token replace the bag's. */
    private Object walletUpdate(Session s, Map<String, String> p) {
        return p.get("shipAddress1") != null ? addShippingInfo(s, p) : touched(s.bag);
    }

    private Object walletSubmit(Session s, Map<String, String> p) {
        if (p.get("shipAddress1") != null) addShippingInfo(s, p);
        if (s.bag.shippingAddress == null) return failure("missing_shipping_address", "Please add a shipping address.");
        if (p.get("encryptedPaymentData") == null) return failure("missing_payment_data", "The wallet gave no payment data.");
        Map<String, String> f = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().startsWith("bill") || e.getKey().equals("encryptedPaymentData")) f.put(e.getKey(), e.getValue());
        s.bag.payments.clear();
        s.bag.payments.add(new Payment("pg" + ids.incrementAndGet(), p.getOrDefault("walletType", "androidPay"), f));
        // the wallet's answer names a submitted order's state by the value the app's OrderState holds for it
        @SuppressWarnings("unchecked") Map<String, Object> answer = (Map<String, Object>) submit(s);
        if (answer.get("order") != null) ((Map<String, Object>) answer.get("order")).put("state", "processing");
        return answer;
    }

    /** Payment processors stand outside this server: their payment groups are recorded as posted. */
    private Object addOtherPayment(Session s, String method, Map<String, String> p) {
        if (first(p, "klarnatoken", "afterpaytoken", "paymentNonce") == null) return failure("missing_payment_token", "The payment processor gave no token.");
        s.bag.payments.removeIf(pg -> !pg.method.equals("giftCard"));
        s.bag.payments.add(new Payment("pg" + ids.incrementAndGet(), method, new LinkedHashMap<>(p)));
        return touched(s.bag);
    }

    /** The express checkout tokens of PayPal payments started here (order/addlongpaypal), each its order's id. */
    public final Map<String, String> payPalTokens = new LinkedHashMap<>();

    /**
     * PayPal without Braintree: the bag's PayPal payment, its express checkout token and the page
     * of PayPal (a stand-in page here, on this server's host) where the payer approves it.
     */
    private Object payPalInitiate(HttpExchange ex, Session s, Map<String, String> p) {
        if (s.bag.items.isEmpty()) return failure("empty_bag", "Your bag is empty.");
        String token = "EC-" + ids.incrementAndGet();
        payPalTokens.put(token, s.bag.id);
        Map<String, String> f = new LinkedHashMap<>(p);
        f.put("payPalToken", token);
        s.bag.payments.removeIf(pg -> !pg.method.equals("giftCard"));
        s.bag.payments.add(new Payment("pg" + ids.incrementAndGet(), "payPal", f));
        @SuppressWarnings("unchecked") Map<String, Object> answer = (Map<String, Object>) touched(s.bag);
        answer.put("payPalUrl", ex.getRequestHeaders().getFirst("Host") + CONTEXT + "/paypal/checkout?token=" + token);
        return answer;
    }

    /** The stand-in of PayPal's approval page: approving returns to the app's return page with the token. */
    private String payPalPage(String token) {
        if (!payPalTokens.containsKey(token)) throw new Fault(404, "<html><body>No such PayPal checkout</body></html>");
        return "<html><body><a href=\"" + payPalReturnUrl(token) + "\">Approve</a></body></html>";
    }

    /** The app's return page for an approved PayPal token. */
    public String payPalReturnUrl(String token) {
        // Approval always returns the fixed PayerID PAYER-1, whereas PayPal returns the id of the
        // payer who approved.
        return "https://127.0.0.1:" + port() + CONTEXT + "/checkout/shopAppLongPaypalSuccess.jsp?token=" + token + "&PayerID=PAYER-1";
    }

    /**
     * Okta sign-in: the bearer access token, checked with the Okta stand-in, logs its user in. The
     * app starts a clean session for it, so the request may carry no session token.
     */
    private Object oauthLogin(HttpExchange ex) {
        Account a = bearerAccount(ex);
        if (a == null) throw new Fault(401, failure("jwtInvalidAccessCode", "The sign-in token is not valid."));
        Session s = session(ex, false);
        oauthLogins.incrementAndGet();
        return oktaLogin(s != null ? s : new Session(UUID.randomUUID().toString(), newBag()), a);
    }

    /** The account whose Okta access token the request carries as its bearer token, or null. */
    private Account bearerAccount(HttpExchange ex) {
        String bearer = ex.getRequestHeaders().getFirst("Authorization");
        String user = bearer != null && bearer.startsWith("Bearer ") ? stubs.OktaStub.userOf(bearer.substring(7).trim()) : null;
        return user == null ? null : accounts.get(lower(user));
    }

    private Object oktaLogin(Session s, Account a) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("login", a.email);
        p.put("password", a.password);
        return login(s, p);
    }

    /** The Braintree nonce's answer says whether the nonce was added, beside the order. */
    @SuppressWarnings("unchecked")
    private static Object nonceAdded(Object answer) {
        ((Map<String, Object>) answer).put("nonceAdded", "success".equals(((Map<String, Object>) answer).get("result")));
        return answer;
    }

    /** The payments of the account's last submitted order, each its method and the fields posted (none: null). */
    public synchronized List<Map<String, String>> submittedPayments(String email) {
        Account a = accounts.get(lower(email));
        if (a == null || a.orders.isEmpty() || !"SUBMITTED".equals(a.orders.get(0).state)) return null;
        List<Map<String, String>> out = new ArrayList<>();
        for (Payment pg : a.orders.get(0).payments) {
            Map<String, String> f = new LinkedHashMap<>(pg.fields);
            f.put("method", pg.method);
            f.put("amount", pg.amount.toPlainString());
            out.add(f);
        }
        return out;
    }

    // ---- pricing and order JSON -----------------------------------------------------------------

    static final class Totals {
        BigDecimal subtotal = BigDecimal.ZERO, discount = BigDecimal.ZERO, shipping = BigDecimal.ZERO, tax = BigDecimal.ZERO, total = BigDecimal.ZERO;
    }

    Totals totals(Order o) {
        Totals t = new Totals();
        for (Item i : o.items) t.subtotal = t.subtotal.add(i.unitPrice().multiply(BigDecimal.valueOf(i.quantity)));
        if (o.coupon != null) {
            t.discount = t.subtotal.multiply(BigDecimal.valueOf(coupons.get(o.coupon))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        }
        if (o.shippingMethod != null && !o.items.isEmpty()) {
            for (Object[] m : SHIP_METHODS) if (m[0].equals(o.shippingMethod)) t.shipping = (BigDecimal) m[2];
        }
        BigDecimal taxable = t.subtotal.subtract(t.discount).add(t.shipping);
        // Tax is one flat rate on the merchandise less the discount plus shipping, whatever the
        // shipping address, unlike a real tax calculation, which depends on the destination. For
        // example, a 100.00 subtotal with SAVE10 and express shipping gives 90.00 + 20.00 = 110.00
        // taxable, 14.30 tax at 0.13 and a total of 124.30.
        t.tax = taxable.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        t.total = taxable.add(t.tax).setScale(2, RoundingMode.HALF_UP);
        return t;
    }

    private Map<String, Object> order(Order o) {
        Totals t = totals(o);
        List<Object> items = new ArrayList<>();
        for (Item i : o.items) {
            BigDecimal line = i.unitPrice().multiply(BigDecimal.valueOf(i.quantity));
            // Every bag line reports its SKU as available and not ineligible, whatever the stock.
            items.add(map("commerceItemId", i.id, "quantity", i.quantity, "itemDeliveryType", i.deliveryType,
                    "pickupStoreNumber", i.pickupStoreNumber, "skuAvailable", true,
                    "auxiliaryData", map(
                            "prodDetails", map("id", i.sku.productId, "displayName", i.sku.name, "imageDetails", List.of()),
                            "skuSummary", map("id", i.sku.skuId, "size", i.sku.size, "colorCode", i.sku.colorCode, "isIneligible", false)),
                    "priceInfo", map("listPrice", i.giftCardAmount != null ? i.giftCardAmount : i.sku.listPrice,
                            "salePrice", i.sku.salePrice == null ? BigDecimal.ZERO : i.sku.salePrice, "onSale", i.sku.salePrice != null, "discounted", false,
                            "rawTotalPrice", line, "amount", line, "currencyCode", currencyCode)));
        }
        List<Object> shipping = new ArrayList<>();
        if (o.shippingAddress != null || o.shippingMethod != null) {
            String desc = null;
            for (Object[] m : SHIP_METHODS) if (m[0].equals(o.shippingMethod)) desc = (String) m[1];
            shipping.add(map("id", "sg" + o.id, "shippingMethod", o.shippingMethod, "shipMethodDescription", desc,
                    "shippingAddress", o.shippingAddress, "priceInfo", map("amount", t.shipping),
                    "trackShipDetails", o.trackingNumber == null ? List.of() : List.of(map("trackingNumber", o.trackingNumber,
                            "trackingUrl", "https://track.example/" + o.trackingNumber))));
        }
        List<Object> payments = new ArrayList<>();
        for (Payment pg : o.payments) {
            Map<String, Object> m = map("id", pg.id, "paymentMethod", pg.method, "amount", pg.amount);
            if (pg.method.equals("creditCard")) {
                m.put("creditCard", map("cardNumber", pg.fields.get("cardNumber"), "cardType", pg.fields.get("cardType"),
                        "expirationMonth", pg.fields.get("expirationMonth"), "expirationYear", pg.fields.get("expirationYear"),
                        "cardHolderName", pg.fields.get("nameOnCard"), "profileCardId", pg.fields.get("profileCardId")));
                m.put("billingAddress", map("firstName", pg.fields.get("firstName"), "lastName", pg.fields.get("lastName"),
                        "address1", pg.fields.get("address1"), "address2", pg.fields.get("address2"), "city", pg.fields.get("city"),
                        "state", pg.fields.get("state"), "postalCode", pg.fields.get("postalCode"), "country", pg.fields.get("country"),
                        "phone", pg.fields.get("phoneNumber")));
            } else if (pg.method.equals("giftCard")) {
                m.put("giftCard", map("giftCardNumber", pg.fields.get("giftCardNumber")));
            }
            payments.add(m);
        }
        return map("id", o.id, "state", o.state, "creationDate", date(o.created), "lastModifiedDate", date(o.modified),
                "submittedDate", o.submitted == null ? null : date(o.submitted), "orderDeliveryType", deliveryType(o),
                "commerceItems", items, "shippingGroups", shipping, "paymentGroups", payments,
                "couponCode", o.coupon,
                // a held code counts as applied, on an empty bag too: it discounts what is added later
                "priceInfo", map("amount", t.subtotal, "rawSubtotal", t.subtotal, "shipping", t.shipping, "tax", t.tax,
                        "total", t.total, "discountAmount", t.discount, "discounted", o.coupon != null, "currencyCode", currencyCode),
                "priceSummary", map("subtotal", t.subtotal, "subTotal", t.subtotal, "shipping", t.shipping, "merchandiseTax", t.tax, "total", t.total, "currencyCode", currencyCode));
    }

    /** PIS when every item is picked up, MIXED with both kinds, else SHIP. */
    private static String deliveryType(Order o) {
        long pickups = o.items.stream().filter(i -> "PIS".equals(i.deliveryType)).count();
        return pickups == 0 ? "SHIP" : pickups == o.items.size() ? "PIS" : "MIXED";
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String mask(String number) {
        String digits = number.replaceAll("\\D", "");
        return "X".repeat(Math.max(0, digits.length() - 4)) + digits.substring(Math.max(0, digits.length() - 4));
    }

    private static Map<String, Object> ok() {
        return map("result", "success");
    }

    static Map<String, Object> failure(String code, String message) {
        return map("result", "failure", "errorCode", code, "message", message, "error", message, "errorMessages", List.of(message));
    }

    private static String first(Map<String, String> p, String... keys) {
        for (String k : keys) if (p.get(k) != null && !p.get(k).isEmpty()) return p.get(k);
        return null;
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** A small JSON writer for maps, lists, strings, numbers and booleans. */
    static final class Json {
        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                boolean firstEntry = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    // Absent values are left out, as the app reads a missing key as null.
                    if (e.getValue() == null) continue;
                    if (!firstEntry) b.append(',');
                    firstEntry = false;
                    string(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (o instanceof Iterable) {
                b.append('[');
                boolean firstItem = true;
                for (Object v : (Iterable<?>) o) {
                    if (!firstItem) b.append(',');
                    firstItem = false;
                    write(v, b);
                }
                b.append(']');
            } else if (o instanceof BigDecimal) {
                b.append(((BigDecimal) o).toPlainString());
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                string(o.toString(), b);
            }
        }

        private static void string(String s, StringBuilder b) {
            b.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': b.append("\\\""); break;
                    case '\\': b.append("\\\\"); break;
                    case '\n': b.append("\\n"); break;
                    case '\r': b.append("\\r"); break;
                    case '\t': b.append("\\t"); break;
                    default:
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
                }
            }
            b.append('"');
        }
    }
}
