/*
 * Stand-in for the shipment tracking service the app asks for an order's shipments
 * (network/narvarapi, NarvarOrderShipmentTrackingAPI): GET <tracking API path>/orders/<order number>.
 *
 * Answers {status: SUCCESS, order_info: {order_number, order_items: [{sku}], shipments: [{carrier_moniker,
 * tracking_number, status_code, status_timestamp, delivery: {estimated_date}, items_info: [{sku,
 * quantity}]}]}}: each shipment's status is its latest event, its estimated delivery its first event
 * plus the days the shipment was given. An order with no shipment answers 404 with
 * {status: FAILURE, errors: [{code: 404, message}]}.
 *
 * Data: stubs/data/narvar_shipments.json (on the class path under stubs/); tests and the start
 * harness add shipments for orders placed in a run (ship) and move them on (addEvent).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NarvarStub {

    public static final String PREFIX = "/tracking";

    /** One shipment: where it goes, what it holds and what happened to it. */
    public static class Shipment {
        public final String carrier;
        public final String trackingNumber;
        public final int estimatedDays;
        /** SKU uid to quantity, in order. */
        public final Map<String, Integer> items = new LinkedHashMap<>();
        /** Status code and time, oldest first. */
        public final List<String[]> events = new ArrayList<>();

        Shipment(String carrier, String trackingNumber, int estimatedDays) {
            this.carrier = carrier;
            this.trackingNumber = trackingNumber;
            this.estimatedDays = estimatedDays;
        }
    }

    private final StubServer server = new StubServer("tracking");
    /** Shipments by order number. */
    private final Map<String, List<Shipment>> orders = new LinkedHashMap<>();
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public NarvarStub() throws Exception {
        JsonObject seed = JsonParser.parseString(StubServer.readResourceString("narvar_shipments.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> order : seed.getAsJsonObject("orders").entrySet()) {
            for (JsonElement element : order.getValue().getAsJsonArray()) {
                JsonObject stored = element.getAsJsonObject();
                Shipment shipment = new Shipment(stored.get("carrier").getAsString(), stored.get("trackingNumber").getAsString(),
                        stored.get("estimatedDays").getAsInt());
                for (JsonElement item : stored.getAsJsonArray("items")) {
                    shipment.items.put(item.getAsJsonObject().get("sku").getAsString(), item.getAsJsonObject().get("quantity").getAsInt());
                }
                for (JsonElement event : stored.getAsJsonArray("events")) {
                    shipment.events.add(new String[]{event.getAsJsonObject().get("code").getAsString(), event.getAsJsonObject().get("time").getAsString()});
                }
                orders.computeIfAbsent(order.getKey(), key -> new ArrayList<>()).add(shipment);
            }
        }
        server.handle(PREFIX + "/orders/", this::order);
    }

    public NarvarStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The app's tracking API path. */
    public String getApiPath() {
        return server.getBaseUrl() + PREFIX;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Ships items of an order (SKU uid to quantity): a new shipment, processing (200) from now. */
    public synchronized void ship(String orderNumber, String carrier, String trackingNumber, Map<String, Integer> items, int estimatedDays) {
        Shipment shipment = new Shipment(carrier, trackingNumber, estimatedDays);
        shipment.items.putAll(items);
        shipment.events.add(new String[]{"200", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()});
        orders.computeIfAbsent(orderNumber, key -> new ArrayList<>()).add(shipment);
    }

    /** A new status event for a shipment, now (e.g. "300" in transit, "500" delivered). */
    public synchronized boolean addEvent(String trackingNumber, String statusCode) {
        for (List<Shipment> shipments : orders.values()) {
            for (Shipment shipment : shipments) {
                if (shipment.trackingNumber.equals(trackingNumber)) {
                    shipment.events.add(new String[]{statusCode, Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()});
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void order(StubServer.Request request) throws Exception {
        int status = answer(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answer(StubServer.Request request) throws Exception {
        String orderNumber = request.path().substring((PREFIX + "/orders/").length());
        if (!"GET".equals(request.method()) || orderNumber.isEmpty() || orderNumber.contains("/")) {
            request.status(404);
            return 404;
        }
        List<Shipment> shipments = orders.get(orderNumber);
        JsonObject answer = new JsonObject();
        if (shipments == null || shipments.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 404);
            error.addProperty("message", "No shipments found for order " + orderNumber);
            JsonArray errors = new JsonArray();
            errors.add(error);
            answer.addProperty("status", "FAILURE");
            answer.add("errors", errors);
            request.json(404, answer.toString());
            return 404;
        }
        Set<String> orderSkus = new LinkedHashSet<>();
        JsonArray shipmentArray = new JsonArray();
        for (Shipment shipment : shipments) {
            String[] latest = shipment.events.get(shipment.events.size() - 1);
            Instant first = Instant.parse(shipment.events.get(0)[1]);
            JsonObject delivery = new JsonObject();
            delivery.addProperty("estimated_date", first.plus(shipment.estimatedDays, ChronoUnit.DAYS).toString());
            JsonArray itemsInfo = new JsonArray();
            for (Map.Entry<String, Integer> item : shipment.items.entrySet()) {
                orderSkus.add(item.getKey());
                JsonObject info = new JsonObject();
                info.addProperty("sku", item.getKey());
                info.addProperty("quantity", item.getValue());
                itemsInfo.add(info);
            }
            JsonObject out = new JsonObject();
            out.addProperty("carrier_moniker", shipment.carrier);
            out.addProperty("tracking_number", shipment.trackingNumber);
            out.addProperty("status_code", latest[0]);
            out.addProperty("status_timestamp", latest[1]);
            out.add("delivery", delivery);
            out.add("items_info", itemsInfo);
            shipmentArray.add(out);
        }
        JsonArray orderItems = new JsonArray();
        for (String sku : orderSkus) {
            JsonObject item = new JsonObject();
            item.addProperty("sku", sku);
            orderItems.add(item);
        }
        JsonObject orderInfo = new JsonObject();
        orderInfo.addProperty("order_number", orderNumber);
        orderInfo.add("order_items", orderItems);
        orderInfo.add("shipments", shipmentArray);
        answer.addProperty("status", "SUCCESS");
        answer.add("order_info", orderInfo);
        request.json(200, answer.toString());
        return 200;
    }
}
