/*
 * Stand-in for the app's Canada Post address lookup proxy (network/canadapost): GET <proxy path>/find
 * ?Country=&LanguagePreference=&MaxResults=&MaxSuggestions=&SearchTerm= and GET <proxy path>/retrieve
 * ?Id=, signed with the HMAC the app's HmacSigner writes (x-Authorization, x-Date). The app sends the
 * search term's spaces as "+".
 *
 * find answers {Items: [{Id, Text, Highlight, Cursor, Description, Next: Retrieve}]}, the addresses
 * of the asked country whose street line, city, province and postal code hold every word of the
 * search term (case- and accent-insensitive), at most MaxResults of them. retrieve answers
 * {Items: [the address, Language ENG]}. A missing search term or id, or an id that names no address,
 * answers a single error item {Error, Description, Cause, Resolution}, as the service does. A bad
 * signature gets 401.
 *
 * Data: stubs/data/canada_post_addresses.json (on the class path under stubs/).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CanadaPostStub {

    public static final String DEFAULT_KEY = "canada-post-stand-in-key";
    public static final String PREFIX = "/canada-post";

    private final StubServer server = new StubServer("canada-post");
    private final String key;
    private final List<JsonObject> addresses = new ArrayList<>();
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public CanadaPostStub() throws Exception {
        this(DEFAULT_KEY);
    }

    public CanadaPostStub(String key) throws Exception {
        this.key = key;
        JsonObject seed = JsonParser.parseString(StubServer.readResourceString("canada_post_addresses.json")).getAsJsonObject();
        for (JsonElement address : seed.getAsJsonArray("addresses")) {
            addresses.add(address.getAsJsonObject());
        }
        server.handle(PREFIX + "/find", request -> answer(request, true));
        server.handle(PREFIX + "/retrieve", request -> answer(request, false));
    }

    public CanadaPostStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The app's Canada Post proxy path. */
    public String getProxyPath() {
        return server.getBaseUrl() + PREFIX;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void answer(StubServer.Request request, boolean find) throws Exception {
        int status = find ? find(request) : retrieve(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int find(StubServer.Request request) throws Exception {
        if (!"GET".equals(request.method()) || !request.path().equals(PREFIX + "/find")) {
            request.status(404);
            return 404;
        }
        if (!HmacCheck.isSigned(request, key, true)) {
            request.status(401);
            return 401;
        }
        String term = request.query("SearchTerm");
        if (term == null || term.replace('+', ' ').isBlank()) {
            return error(request, "1001", "Search Term Required", "The SearchTerm parameter was not supplied.",
                    "Please check that you have supplied the SearchTerm parameter and try again.");
        }
        String country = request.query("Country");
        int maxResults = parseInt(request.query("MaxResults"), 10);
        List<String> words = new ArrayList<>();
        for (String word : fold(term.replace('+', ' ')).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject address : addresses) {
            if (items.size() >= maxResults) {
                break;
            }
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(text(address, "CountryIso2"))) {
                continue;
            }
            String line = streetLine(address);
            String description = text(address, "City") + ", " + text(address, "ProvinceCode") + " " + text(address, "PostalCode");
            String haystack = fold(line + " " + description + " " + text(address, "ProvinceName"));
            boolean all = true;
            for (String word : words) {
                if (!haystack.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (!all) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("Id", text(address, "Id"));
            item.addProperty("Text", line);
            // Highlight is always empty and Cursor always 0, while the real Find marks in
            // Highlight the ranges of Text that match the search term.
            item.addProperty("Highlight", "");
            item.addProperty("Cursor", 0);
            item.addProperty("Description", description);
            // Next is always Retrieve, while the real service answers Find, with a container Id,
            // for entries that group several addresses, such as a street or a building.
            item.addProperty("Next", "Retrieve");
            items.add(item);
        }
        return items(request, items);
    }

    private int retrieve(StubServer.Request request) throws Exception {
        if (!"GET".equals(request.method()) || !request.path().equals(PREFIX + "/retrieve")) {
            request.status(404);
            return 404;
        }
        if (!HmacCheck.isSigned(request, key, true)) {
            request.status(401);
            return 401;
        }
        String id = request.query("Id");
        if (id == null || id.isEmpty()) {
            return error(request, "1001", "Id Required", "The Id parameter was not supplied.",
                    "Please check that you have supplied the Id parameter and try again.");
        }
        for (JsonObject address : addresses) {
            if (id.equals(text(address, "Id"))) {
                JsonObject item = address.deepCopy();
                // Language is fixed at ENG because neither handler reads LanguagePreference, while
                // the real service answers in the language that parameter asks for.
                item.addProperty("Language", "ENG");
                item.addProperty("Label", streetLine(address) + "\n" + text(address, "City") + " "
                        + text(address, "ProvinceCode") + "  " + text(address, "PostalCode") + "\n" + text(address, "CountryName").toUpperCase(Locale.ROOT));
                JsonArray items = new JsonArray();
                items.add(item);
                return items(request, items);
            }
        }
        return error(request, "1002", "Id Invalid", "The Id parameter supplied was invalid.",
                "Please check that the Id parameter comes from a Find result and try again.");
    }

    private static int items(StubServer.Request request, JsonArray items) throws Exception {
        JsonObject answer = new JsonObject();
        answer.add("Items", items);
        request.json(200, answer.toString());
        return 200;
    }

    private static int error(StubServer.Request request, String code, String description, String cause, String resolution) throws Exception {
        JsonObject item = new JsonObject();
        item.addProperty("Error", code);
        item.addProperty("Description", description);
        item.addProperty("Cause", cause);
        item.addProperty("Resolution", resolution);
        JsonArray items = new JsonArray();
        items.add(item);
        return items(request, items);
    }

    private static String streetLine(JsonObject address) {
        String line2 = text(address, "Line2");
        return text(address, "Line1") + (line2.isEmpty() ? "" : ", " + line2);
    }

    private static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Lower case without accents, so "montreal" finds "Montréal". */
    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Math.max(1, Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
