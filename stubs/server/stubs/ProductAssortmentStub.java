/*
 * Stand-in for the product list service the app asks when Config's assortments switch is on
 * (network/productAssortmentAPI/ProductAssortmentAPI): GET <commerce host>/c/<category uid>
 * [/<dimension>-<value>...]?[cid=&]format=json&locale=<region locale tag>&sl=<country>, on the host
 * of the commerce API (register() adds it to a StubServer, httpHandler() gives it to a plain JDK
 * HttpServer such as the commerce stand-in's, for its "/c/" context; start() runs it alone).
 *
 * Answers the page document the client reads: contents[0] = {h1TitleTag: <category name>,
 * mainContent: [{contents: [{totalNumRecs, records: [{attributes}]}]}], secondaryContent: [
 * {refinementCrumbs}, {contents: [{navigation: [RefinementMenu ...]}]}]}. Records are the products of
 * the category and its sub-categories in display order, narrowed by the refinements in the path
 * (values of one dimension are alternatives, dimensions all apply): product.repositoryId, displayName,
 * unifiedId, parentCategory.unifiedID, onSale ("1"/"0"), listPrice and salePrice (low, high),
 * skuStyleOrder ("<n>|<style colour>|<colour code>|<colour name>" per colour). The menus are colour
 * (product.color, multi-select, with colorGroup) and size (product.size, multi-select, shown as
 * pills), each value with its count among the category's products narrowed by the other dimension,
 * and a navigationState that adds or removes it; the crumbs are the category (product.category,
 * with category.unifiedID) and each applied value, with the navigationState that removes it. An
 * unknown category or locale gets 404.
 *
 * Data: the catalogue of the region seed data (RegionSeed).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ProductAssortmentStub {

    public static final String PREFIX = "/c/";
    private static final String COLOR = "color";
    private static final String SIZE = "size";

    private StubServer ownServer;
    private final Map<String, Connection> catalogues = new HashMap<>();
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    /** Serves /c/ on the given server (the commerce API stand-in's, whose host the app asks). */
    public ProductAssortmentStub register(StubServer server) {
        server.handle(PREFIX, this::assortment);
        return this;
    }

    /** The /c/ handler for a JDK HttpServer of another kind: server.createContext("/c/", httpHandler()). */
    public HttpHandler httpHandler() {
        return exchange -> {
            try {
                assortment(new StubServer.Request(exchange));
            } catch (Exception e) {
                System.err.println("product-assortment stub: " + exchange.getRequestURI() + " failed: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        };
    }

    /** Runs on a server of its own; the app's commerce API path is then getBaseUrl() + any path. */
    public synchronized ProductAssortmentStub start() throws Exception {
        if (ownServer == null) {
            ownServer = new StubServer("product-assortment");
            register(ownServer);
        }
        ownServer.start();
        return this;
    }

    public synchronized void stop() {
        if (ownServer != null) {
            ownServer.stop();
        }
    }

    public String getBaseUrl() {
        return ownServer.getBaseUrl();
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void assortment(StubServer.Request request) throws Exception {
        int status = answer(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answer(StubServer.Request request) throws Exception {
        String locale = request.query("locale");
        Connection catalogue = locale == null ? null : catalogue(locale);
        String[] parts = request.path().substring(PREFIX.length()).split("/");
        if (!"GET".equals(request.method()) || catalogue == null || parts[0].isEmpty()) {
            request.status(404);
            return 404;
        }
        String categoryUid = parts[0];
        List<String> category = RegionSeed.column(catalogue, "SELECT name FROM product_category WHERE uid = ?", categoryUid);
        if (category.isEmpty()) {
            request.status(404);
            return 404;
        }
        String categoryName = category.get(0);
        String categoryUnifiedId = RegionSeed.column(catalogue, "SELECT unified_id FROM product_category WHERE uid = ?", categoryUid).get(0);

        // Applied refinements, in path order: dimension -> values
        Map<String, Set<String>> applied = new LinkedHashMap<>();
        applied.put(COLOR, new LinkedHashSet<>());
        applied.put(SIZE, new LinkedHashSet<>());
        for (int i = 1; i < parts.length; i++) {
            int dash = parts[i].indexOf('-');
            String dimension = dash < 0 ? "" : parts[i].substring(0, dash);
            if (!applied.containsKey(dimension)) {
                request.status(404);
                return 404;
            }
            applied.get(dimension).add(parts[i].substring(dash + 1));
        }

        List<Product> products = products(catalogue, categoryUid);
        List<Product> matching = new ArrayList<>();
        for (Product product : products) {
            if (product.matches(applied, null)) {
                matching.add(product);
            }
        }

        JsonArray records = new JsonArray();
        for (Product product : matching) {
            JsonObject record = new JsonObject();
            record.add("attributes", product.attributes());
            records.add(record);
        }
        JsonObject results = new JsonObject();
        results.addProperty("totalNumRecs", matching.size());
        results.add("records", records);
        JsonObject mainContent = new JsonObject();
        mainContent.add("contents", array(results));

        // Crumbs: the category, then each applied value
        JsonArray crumbs = new JsonArray();
        JsonObject categoryCrumb = new JsonObject();
        categoryCrumb.addProperty("dimensionName", "product.category");
        categoryCrumb.addProperty("label", categoryName);
        categoryCrumb.addProperty("count", matching.size());
        JsonObject categoryProperties = new JsonObject();
        categoryProperties.addProperty("category.unifiedID", categoryUnifiedId);
        categoryCrumb.add("properties", categoryProperties);
        categoryCrumb.add("ancestors", new JsonArray());
        crumbs.add(categoryCrumb);
        for (Map.Entry<String, Set<String>> dimension : applied.entrySet()) {
            for (String value : dimension.getValue()) {
                JsonObject crumb = new JsonObject();
                crumb.addProperty("dimensionName", "product." + dimension.getKey());
                crumb.addProperty("label", label(products, dimension.getKey(), value));
                crumb.addProperty("count", count(products, applied, dimension.getKey(), value));
                JsonObject remove = new JsonObject();
                remove.addProperty("navigationState", state(categoryUid, toggled(applied, dimension.getKey(), value)));
                crumb.add("removeAction", remove);
                crumb.add("ancestors", new JsonArray());
                if (COLOR.equals(dimension.getKey())) {
                    JsonObject properties = new JsonObject();
                    properties.addProperty("colorGroup", value);
                    crumb.add("properties", properties);
                }
                crumbs.add(crumb);
            }
        }
        JsonObject breadcrumbs = new JsonObject();
        breadcrumbs.add("refinementCrumbs", crumbs);

        // Menus: every value of the category's products, counted under the other dimension's choice
        JsonArray menus = new JsonArray();
        menus.add(menu(products, applied, categoryUid, COLOR, "Colour", false));
        menus.add(menu(products, applied, categoryUid, SIZE, "Size", true));
        JsonObject navigation = new JsonObject();
        navigation.add("navigation", menus);
        JsonObject leftNav = new JsonObject();
        leftNav.add("contents", array(navigation));

        JsonArray secondary = new JsonArray();
        secondary.add(breadcrumbs);
        secondary.add(leftNav);
        JsonObject page = new JsonObject();
        page.addProperty("h1TitleTag", categoryName);
        page.add("mainContent", array(mainContent));
        page.add("secondaryContent", secondary);
        JsonObject answer = new JsonObject();
        answer.add("contents", array(page));
        request.json(200, answer.toString());
        return 200;
    }

    private JsonObject menu(List<Product> products, Map<String, Set<String>> applied, String categoryUid,
                            String dimension, String name, boolean pills) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Product product : products) {
            Map<String, String> own = COLOR.equals(dimension) ? product.colors : product.sizes;
            for (Map.Entry<String, String> value : own.entrySet()) {
                values.putIfAbsent(value.getKey(), value.getValue());
            }
        }
        JsonArray refinements = new JsonArray();
        for (Map.Entry<String, String> value : values.entrySet()) {
            JsonObject refinement = new JsonObject();
            refinement.addProperty("label", value.getValue());
            refinement.addProperty("count", count(products, applied, dimension, value.getKey()));
            refinement.addProperty("navigationState", state(categoryUid, toggled(applied, dimension, value.getKey())));
            if (COLOR.equals(dimension)) {
                JsonObject properties = new JsonObject();
                properties.addProperty("colorGroup", value.getKey());
                refinement.add("properties", properties);
            }
            refinements.add(refinement);
        }
        JsonObject menu = new JsonObject();
        menu.addProperty("@type", "RefinementMenu");
        menu.addProperty("name", name);
        menu.addProperty("dimensionName", "product." + dimension);
        menu.addProperty("multiSelect", true);
        menu.addProperty("enableVisualSizeStyling", pills);
        menu.add("refinements", refinements);
        return menu;
    }

    /** Products holding the value, among those matching the other dimensions' choices. */
    private static int count(List<Product> products, Map<String, Set<String>> applied, String dimension, String value) {
        int count = 0;
        for (Product product : products) {
            Map<String, String> own = COLOR.equals(dimension) ? product.colors : product.sizes;
            if (own.containsKey(value) && product.matches(applied, dimension)) {
                count++;
            }
        }
        return count;
    }

    private static String label(List<Product> products, String dimension, String value) {
        for (Product product : products) {
            String label = (COLOR.equals(dimension) ? product.colors : product.sizes).get(value);
            if (label != null) {
                return label;
            }
        }
        return value;
    }

    /** The refinements with the value added, or removed when it is applied. */
    private static Map<String, Set<String>> toggled(Map<String, Set<String>> applied, String dimension, String value) {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : applied.entrySet()) {
            copy.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        if (!copy.get(dimension).remove(value)) {
            copy.get(dimension).add(value);
        }
        return copy;
    }

    /** "<category>/<dimension>-<value>...?format=json", relative, as the client turns it into a path. */
    private static String state(String categoryUid, Map<String, Set<String>> refinements) {
        StringBuilder state = new StringBuilder(categoryUid);
        for (Map.Entry<String, Set<String>> dimension : refinements.entrySet()) {
            for (String value : dimension.getValue()) {
                state.append('/').append(dimension.getKey()).append('-').append(value);
            }
        }
        return state.append("?format=json").toString();
    }

    /** One product of the category with its colours and sizes (refinement value -> label). */
    private static class Product {
        final JsonObject attributes = new JsonObject();
        final Map<String, String> colors = new LinkedHashMap<>();
        final Map<String, String> sizes = new LinkedHashMap<>();

        JsonObject attributes() {
            return attributes;
        }

        /** Whether the product holds a chosen value of every dimension (but the one left out). */
        boolean matches(Map<String, Set<String>> applied, String except) {
            for (Map.Entry<String, Set<String>> dimension : applied.entrySet()) {
                if (dimension.getKey().equals(except) || dimension.getValue().isEmpty()) {
                    continue;
                }
                Map<String, String> own = COLOR.equals(dimension.getKey()) ? colors : sizes;
                boolean any = false;
                for (String value : dimension.getValue()) {
                    if (own.containsKey(value)) {
                        any = true;
                        break;
                    }
                }
                if (!any) {
                    return false;
                }
            }
            return true;
        }
    }

    private static List<Product> products(Connection catalogue, String categoryUid) throws Exception {
        List<Product> products = new ArrayList<>();
        try (PreparedStatement statement = catalogue.prepareStatement(
                "SELECT DISTINCT p.uid, p.name, p.unified_id, p.unified_category_id, p.on_sale, p.list_price_low, p.list_price_high,"
                        + " p.sale_price_low, p.sale_price_high, p.display_order FROM product AS p"
                        + " JOIN product_product_category_link AS l ON l.product_uid = p.uid"
                        + " JOIN product_category_closure AS c ON c.child_uid = l.product_category_uid"
                        + " WHERE c.parent_uid = ? ORDER BY p.display_order, p.uid")) {
            statement.setString(1, categoryUid);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Product product = new Product();
                    String uid = resultSet.getString(1);
                    JsonObject attributes = product.attributes;
                    attributes.add("product.repositoryId", array(uid));
                    attributes.addProperty("product.displayName", resultSet.getString(2));
                    attributes.addProperty("product.unifiedId", resultSet.getString(3));
                    attributes.addProperty("product.parentCategory.unifiedID", resultSet.getString(4));
                    attributes.addProperty("product.onSale", resultSet.getInt(5) != 0 ? "1" : "0");
                    attributes.add("product.listPrice", prices(resultSet, 6));
                    attributes.add("product.salePrice", prices(resultSet, 8));
                    JsonArray styleOrder = new JsonArray();
                    List<String> colors = RegionSeed.column(catalogue,
                            "SELECT color_code || '|' || name FROM product_color WHERE product_uid = ? ORDER BY display_order", uid);
                    int index = 0;
                    for (String color : colors) {
                        String code = color.substring(0, color.indexOf('|'));
                        String name = color.substring(color.indexOf('|') + 1);
                        styleOrder.add(index++ + "|style" + uid.substring(4) + "_" + code + "|" + code + "|" + name);
                        product.colors.put(name.toLowerCase(Locale.ROOT).replace(' ', '_'), name);
                    }
                    attributes.add("product.skuStyleOrder", styleOrder);
                    for (String size : RegionSeed.column(catalogue,
                            "SELECT name FROM product_size WHERE product_uid = ? ORDER BY display_order", uid)) {
                        product.sizes.put(size.toLowerCase(Locale.ROOT), size);
                    }
                    products.add(product);
                }
            }
        }
        return products;
    }

    /** [low, high] as "98.00" texts (the seed keeps amounts in ten-thousandths), or empty. */
    private static JsonArray prices(ResultSet resultSet, int column) throws Exception {
        JsonArray prices = new JsonArray();
        for (int i = column; i <= column + 1; i++) {
            long amount = resultSet.getLong(i);
            if (!resultSet.wasNull()) {
                prices.add(String.format(Locale.US, "%d.%02d", amount / 10000, (amount % 10000) / 100));
            }
        }
        return prices;
    }

    private static JsonArray array(Object element) {
        JsonArray array = new JsonArray();
        if (element instanceof JsonObject) {
            array.add((JsonObject) element);
        } else {
            array.add(String.valueOf(element));
        }
        return array;
    }

    private Connection catalogue(String locale) throws Exception {
        Connection connection = catalogues.get(locale);
        if (connection == null) {
            connection = RegionSeed.open(locale);
            if (connection != null) {
                catalogues.put(locale, connection);
            }
        }
        return connection;
    }
}
