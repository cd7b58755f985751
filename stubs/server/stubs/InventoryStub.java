/*
 * Stand-in for the app's two store inventory services, one stock held in memory:
 *
 * - The store inventory API (network/storeinventoryapi/StoreInventoryAPI): GET <store inventory
 *   API path>/v1/Stores/Inventory?origin=shopapp&skuId=<sku uid>, signed with the HMAC the app's
 *   HmacSigner writes (Authorization: HMAC ..., Date). Answers {status: {code: OK},
 *   InventoryTimestamp: <last stock change, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'>, stores: [{storeId,
 *   inventory: [{quantity}]}]} with every store of the regions whose seed data holds the SKU, or
 *   status code SKU_NOT_FOUND when none does. A bad signature gets 401.
 * - Yantriks (network/yantriks/YantriksAuthority): GET <Yantriks API path>/eis-supply/
 *   inventory-services/search/<organization>/<sku uid>/EACH/ with x-apikey. Answers
 *   {orgId, productId, uom, physicalInventory: [{locationType: STORE, locations: [{locationId,
 *   supplyTypes: [{supplyType: Onhand, quantity}]}]}]} listing the stores that hold the SKU, and 204
 *   with no body when no store does. A wrong key gets 401.
 * - The order management proxy's pick-up-in-store availability (network/bopisInventoryAPI):
 *   POST <OMS proxy path>/availableproducts and POST <OMS proxy path>/productavailability, JSON
 *   bodies {Country, InsideBopisFence, Node: [{NodeID, SKU: [{SKUID, ...}]}]} and {Country,
 *   InsideBopisFence, SKU: [{SKUID, Node: [{NodeID}]}]}, signed with the HMAC (x-Authorization,
 *   x-Date). Both answer the asked pairs with BOPISAvailability (and Availability) filled in, the
 *   first as a text, the second as a number, and, as the service does, a list of one entry as that
 *   bare entry. availableproducts asked with no store answers every store of the country with the
 *   SKUs of its region it holds. A bad signature gets 401, a body that is not such JSON 400.
 *
 * Data: the stores and SKUs of the region seed data and each store's stock from its store seed
 * database (RegionSeed: store_sku_inventory of store_<uid>.sql and its patches), read at start;
 * tests change it with setQuantity, which also moves the inventory timestamp on (it starts at the
 * latest stock timestamp of the seed, or the start time when the seed has none).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class InventoryStub {

    public static final String DEFAULT_STORE_INVENTORY_KEY = "store-inventory-stand-in-key";
    public static final String DEFAULT_YANTRIKS_KEY = "yantriks-stand-in-key";
    public static final String DEFAULT_OMS_PROXY_KEY = "oms-proxy-stand-in-key";

    public static final String STORE_INVENTORY_PREFIX = "/store-inventory";
    public static final String YANTRIKS_PREFIX = "/yantriks";
    private static final String YANTRIKS_SEARCH = YANTRIKS_PREFIX + "/eis-supply/inventory-services/search/";
    public static final String OMS_PROXY_PREFIX = "/oms-proxy";

    private final StubServer server = new StubServer("inventory");
    private final String storeInventoryKey;
    private final String yantriksKey;
    private final String omsProxyKey;
    /** Country code per store uid. */
    private final Map<String, String> storeCountries = new LinkedHashMap<>();
    /** Store uids per region, and the SKU uids each region's seed holds. */
    private final Map<String, List<String>> storesByRegion = new LinkedHashMap<>();
    private final Map<String, List<String>> skusByRegion = new HashMap<>();
    /** On-hand quantity per store uid, then SKU uid. */
    private final Map<String, Map<String, Integer>> stock = new HashMap<>();
    private Date timestamp;
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public InventoryStub() throws Exception {
        this(DEFAULT_STORE_INVENTORY_KEY, DEFAULT_YANTRIKS_KEY, DEFAULT_OMS_PROXY_KEY);
    }

    public InventoryStub(String storeInventoryKey, String yantriksKey, String omsProxyKey) throws Exception {
        this.storeInventoryKey = storeInventoryKey;
        this.yantriksKey = yantriksKey;
        this.omsProxyKey = omsProxyKey;
        for (String region : RegionSeed.regionUids()) {
            try (Connection connection = RegionSeed.open(region)) {
                if (connection == null) {
                    continue;
                }
                storesByRegion.put(region, RegionSeed.column(connection, "SELECT uid FROM store ORDER BY uid"));
                skusByRegion.put(region, RegionSeed.column(connection, "SELECT uid FROM sku"));
                for (String storeUid : storesByRegion.get(region)) {
                    storeCountries.put(storeUid, RegionSeed.column(connection, "SELECT country FROM store WHERE uid = ?", storeUid).get(0));
                }
            }
        }
        String latest = null;
        for (List<String> stores : storesByRegion.values()) {
            for (String storeUid : stores) {
                try (Connection connection = RegionSeed.openStore(storeUid)) {
                    if (connection == null) {
                        continue;
                    }
                    Map<String, Integer> quantities = stock.computeIfAbsent(storeUid, key -> new HashMap<>());
                    try (Statement statement = connection.createStatement();
                         ResultSet resultSet = statement.executeQuery("SELECT sku_uid, quantity, timestamp FROM store_sku_inventory")) {
                        while (resultSet.next()) {
                            quantities.put(resultSet.getString(1), resultSet.getInt(2));
                            String time = resultSet.getString(3);
                            if (time != null && (latest == null || time.compareTo(latest) > 0)) {
                                latest = time;
                            }
                        }
                    }
                }
            }
        }
        timestamp = latest != null ? Date.from(Instant.parse(latest)) : new Date();
        server.handle(STORE_INVENTORY_PREFIX + "/v1/Stores/Inventory", this::storeInventory);
        server.handle(YANTRIKS_SEARCH, this::yantriks);
        server.handle(OMS_PROXY_PREFIX + "/availableproducts", request -> bopis(request, true));
        server.handle(OMS_PROXY_PREFIX + "/productavailability", request -> bopis(request, false));
    }

    public InventoryStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /** The app's store inventory API path. */
    public String getStoreInventoryApiPath() {
        return server.getBaseUrl() + STORE_INVENTORY_PREFIX;
    }

    /** The app's Yantriks API path. */
    public String getYantriksApiPath() {
        return server.getBaseUrl() + YANTRIKS_PREFIX;
    }

    /** The app's OMS proxy path (pick up in store). */
    public String getOmsProxyPath() {
        return server.getBaseUrl() + OMS_PROXY_PREFIX;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    public synchronized int getQuantity(String storeUid, String skuUid) {
        return stock.getOrDefault(storeUid, Map.of()).getOrDefault(skuUid, 0);
    }

    /** Sets a store's stock of a SKU; the inventory timestamp becomes now. */
    public synchronized void setQuantity(String storeUid, String skuUid, int quantity) {
        stock.computeIfAbsent(storeUid, key -> new HashMap<>()).put(skuUid, quantity);
        Date now = new Date();
        timestamp = now.after(timestamp) ? now : new Date(timestamp.getTime() + 1);
    }

    private synchronized void storeInventory(StubServer.Request request) throws Exception {
        int status = answerStoreInventory(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answerStoreInventory(StubServer.Request request) throws Exception {
        if (!"GET".equals(request.method()) || !request.path().equals(STORE_INVENTORY_PREFIX + "/v1/Stores/Inventory")) {
            request.status(404);
            return 404;
        }
        if (!HmacCheck.isSigned(request, storeInventoryKey, false)) {
            request.status(401);
            return 401;
        }
        String skuUid = request.query("skuId");
        JsonObject answer = new JsonObject();
        JsonObject status = new JsonObject();
        List<String> stores = storesHolding(skuUid);
        if (stores == null) {
            status.addProperty("code", "SKU_NOT_FOUND");
            status.addProperty("message", "Unknown SKU " + skuUid);
            answer.add("status", status);
            request.json(200, answer.toString());
            return 200;
        }
        status.addProperty("code", "OK");
        answer.add("status", status);
        answer.addProperty("InventoryTimestamp", format().format(timestamp));
        JsonArray storeArray = new JsonArray();
        for (String storeUid : stores) {
            JsonObject quantity = new JsonObject();
            quantity.addProperty("quantity", getQuantity(storeUid, skuUid));
            JsonArray inventory = new JsonArray();
            inventory.add(quantity);
            JsonObject store = new JsonObject();
            store.addProperty("storeId", storeUid);
            store.add("inventory", inventory);
            storeArray.add(store);
        }
        answer.add("stores", storeArray);
        request.json(200, answer.toString());
        return 200;
    }

    private synchronized void yantriks(StubServer.Request request) throws Exception {
        int status = answerYantriks(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answerYantriks(StubServer.Request request) throws Exception {
        // <organization>/<sku uid>/EACH/ (the organization may be empty)
        String[] parts = request.path().substring(YANTRIKS_SEARCH.length()).split("/", -1);
        if (!"GET".equals(request.method()) || parts.length != 4 || !"EACH".equals(parts[2]) || !parts[3].isEmpty()) {
            request.status(404);
            return 404;
        }
        if (!yantriksKey.equals(request.header("x-apikey"))) {
            request.status(401);
            return 401;
        }
        String organization = parts[0];
        String skuUid = parts[1];
        List<String> stores = storesHolding(skuUid);
        JsonArray locations = new JsonArray();
        if (stores != null) {
            for (String storeUid : stores) {
                int quantity = getQuantity(storeUid, skuUid);
                if (quantity <= 0) {
                    continue;
                }
                JsonObject supply = new JsonObject();
                supply.addProperty("supplyType", "Onhand");
                supply.addProperty("quantity", quantity);
                JsonArray supplyTypes = new JsonArray();
                supplyTypes.add(supply);
                JsonObject location = new JsonObject();
                location.addProperty("locationId", storeUid);
                location.add("supplyTypes", supplyTypes);
                locations.add(location);
            }
        }
        if (locations.isEmpty()) {
            request.status(204);
            return 204;
        }
        JsonObject physical = new JsonObject();
        physical.addProperty("locationType", "STORE");
        physical.add("locations", locations);
        JsonArray physicalInventory = new JsonArray();
        physicalInventory.add(physical);
        JsonObject answer = new JsonObject();
        answer.addProperty("orgId", organization);
        answer.addProperty("productId", skuUid);
        answer.addProperty("uom", "EACH");
        answer.add("physicalInventory", physicalInventory);
        request.json(200, answer.toString());
        return 200;
    }

    private synchronized void bopis(StubServer.Request request, boolean byStore) throws Exception {
        int status = answerBopis(request, byStore);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answerBopis(StubServer.Request request, boolean byStore) throws Exception {
        String path = OMS_PROXY_PREFIX + (byStore ? "/availableproducts" : "/productavailability");
        if (!"POST".equals(request.method()) || !request.path().equals(path)) {
            request.status(404);
            return 404;
        }
        if (!HmacCheck.isSigned(request, omsProxyKey, true)) {
            request.status(401);
            return 401;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(request.bodyString()).getAsJsonObject();
        } catch (RuntimeException e) {
            request.text(400, "Body is not a JSON object");
            return 400;
        }
        String country = body.has("Country") ? body.get("Country").getAsString() : null;
        JsonObject answer = new JsonObject();
        answer.addProperty("Country", country);
        JsonArray outer = new JsonArray();
        if (byStore) {
            // Node: stores, each with its SKUs
            List<JsonObject> nodes = entries(body.get("Node"));
            if (nodes.isEmpty()) {
                for (Map.Entry<String, String> store : storeCountries.entrySet()) {
                    if (country == null || country.equalsIgnoreCase(store.getValue())) {
                        JsonObject node = new JsonObject();
                        node.addProperty("NodeID", store.getKey());
                        JsonArray skus = new JsonArray();
                        List<String> regionSkus = skusOfStore(store.getKey());
                        for (Map.Entry<String, Integer> held : stock.getOrDefault(store.getKey(), Map.of()).entrySet()) {
                            if (held.getValue() > 0 && regionSkus.contains(held.getKey())) {
                                JsonObject sku = new JsonObject();
                                sku.addProperty("SKUID", held.getKey());
                                skus.add(sku);
                            }
                        }
                        node.add("SKU", skus);
                        nodes.add(node);
                    }
                }
            }
            for (JsonObject node : nodes) {
                String storeUid = node.get("NodeID").getAsString();
                JsonArray skus = new JsonArray();
                for (JsonObject sku : entries(node.get("SKU"))) {
                    int quantity = getQuantity(storeUid, sku.get("SKUID").getAsString());
                    JsonObject out = sku.deepCopy();
                    out.addProperty("Availability", String.valueOf(quantity));
                    out.addProperty("BOPISAvailability", String.valueOf(quantity));
                    skus.add(out);
                }
                JsonObject out = new JsonObject();
                out.addProperty("NodeID", storeUid);
                out.add("SKU", single(skus));
                outer.add(out);
            }
            answer.add("Node", single(outer));
        } else {
            // SKU: SKUs, each with its stores
            for (JsonObject sku : entries(body.get("SKU"))) {
                String skuUid = sku.get("SKUID").getAsString();
                JsonArray nodes = new JsonArray();
                for (JsonObject node : entries(sku.get("Node"))) {
                    int quantity = getQuantity(node.get("NodeID").getAsString(), skuUid);
                    JsonObject out = node.deepCopy();
                    out.addProperty("Availability", quantity);
                    out.addProperty("BOPISAvailability", quantity);
                    nodes.add(out);
                }
                JsonObject out = new JsonObject();
                out.addProperty("SKUID", skuUid);
                out.add("Node", single(nodes));
                outer.add(out);
            }
            answer.add("SKU", single(outer));
        }
        request.json(200, answer.toString());
        return 200;
    }

    /** The entries of a list that may also come as one bare entry, or be missing. */
    private static List<JsonObject> entries(JsonElement value) {
        List<JsonObject> entries = new ArrayList<>();
        if (value == null || value.isJsonNull()) {
            return entries;
        }
        if (value.isJsonObject()) {
            entries.add(value.getAsJsonObject());
        } else {
            for (JsonElement element : value.getAsJsonArray()) {
                entries.add(element.getAsJsonObject());
            }
        }
        return entries;
    }

    /** A list of one entry as that entry, as the service writes it. */
    private static JsonElement single(JsonArray array) {
        return array.size() == 1 ? array.get(0) : array;
    }

    /** The SKUs of the region the store belongs to. */
    private List<String> skusOfStore(String storeUid) {
        for (Map.Entry<String, List<String>> region : storesByRegion.entrySet()) {
            if (region.getValue().contains(storeUid)) {
                return skusByRegion.getOrDefault(region.getKey(), List.of());
            }
        }
        return List.of();
    }

    /** The stores of every region whose seed holds the SKU, or null when none does. */
    private List<String> storesHolding(String skuUid) {
        if (skuUid == null) {
            return null;
        }
        List<String> stores = null;
        for (Map.Entry<String, List<String>> region : storesByRegion.entrySet()) {
            if (skusByRegion.getOrDefault(region.getKey(), List.of()).contains(skuUid)) {
                if (stores == null) {
                    stores = new ArrayList<>();
                }
                stores.addAll(region.getValue());
            }
        }
        return stores;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
