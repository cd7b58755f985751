/*
 * Stand-in for the app's CMS content delivery and preview APIs (network/cms, CMSContentUpdateAPI):
 * GET <API path>/spaces/<space>/environments/<environment>/entries?locale=&include=&content_type=
 * &fields.slug[in]=a,b&fields.tags.sys.id=<tag entry id>, and GET .../entries/<id>, with
 * Authorization: Bearer <token>. The delivery path (getApiPath) takes the content source's API token,
 * the preview path (getPreviewApiPath) its preview token.
 *
 * Answers: a collection {sys: {type: Array}, total, skip, limit, items, includes: {Entry}} of the
 * entries passing every filter given (content type, slug among the listed ones, a tags link to the
 * given entry), in seed order; includes holds the entries the items link to (field values that are
 * entry links, alone or in lists), followed link by link up to "include" levels (default 1, at most
 * 10), each once and none that is already an item. An entry by id answers the entry itself. Unknown
 * entries and spaces get 404, a missing or wrong token 401, both with the CMS's error shape
 * {sys: {type: Error, id: NotFound | AccessTokenInvalid}}.
 *
 * Data: stubs/data/cms_entries.json (on the class path under stubs/): the spaces and the entries.
 * "{stub}" in a text field stands for the image host (this stand-in's base URL unless set).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CmsApiStub {

    /** The tokens of the seed data's content source (cms_content_source "membership-uid", the uid the tile screens look up). */
    public static final String DEFAULT_TOKEN = "cms-stand-in-token";
    public static final String DEFAULT_PREVIEW_TOKEN = "cms-stand-in-preview-token";

    public static final String API_PREFIX = "/cms";
    public static final String PREVIEW_PREFIX = "/cms-preview";

    private final StubServer server = new StubServer("cms");
    private final String token;
    private final String previewToken;
    private final Set<String> spaces = new LinkedHashSet<>();
    /** Seed entries by id, in seed order, as stored (sys.contentType is the id). */
    private final Map<String, JsonObject> entries = new LinkedHashMap<>();
    private String imageHost;
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public CmsApiStub() throws Exception {
        this(DEFAULT_TOKEN, DEFAULT_PREVIEW_TOKEN);
    }

    public CmsApiStub(String token, String previewToken) throws Exception {
        this.token = token;
        this.previewToken = previewToken;
        JsonObject seed = JsonParser.parseString(StubServer.readResourceString("cms_entries.json")).getAsJsonObject();
        for (JsonElement space : seed.getAsJsonArray("spaces")) {
            spaces.add(space.getAsString());
        }
        for (JsonElement element : seed.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            entries.put(entry.getAsJsonObject("sys").get("id").getAsString(), entry);
        }
        server.handle(API_PREFIX + "/spaces/", request -> answer(request, false));
        server.handle(PREVIEW_PREFIX + "/spaces/", request -> answer(request, true));
    }

    public CmsApiStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /** The content delivery API path (the app's CMS API path). */
    public String getApiPath() {
        return server.getBaseUrl() + API_PREFIX;
    }

    /** The preview API path (the app's CMS preview API path). */
    public String getPreviewApiPath() {
        return server.getBaseUrl() + PREVIEW_PREFIX;
    }

    /** Where "{stub}" in the content points, e.g. the mobile API stand-in that serves /images/. */
    public synchronized void setImageHost(String baseUrl) {
        this.imageHost = baseUrl;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void answer(StubServer.Request request, boolean preview) throws Exception {
        int status = respond(request, preview);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int respond(StubServer.Request request, boolean preview) throws Exception {
        String expected = "Bearer " + (preview ? previewToken : token);
        if (!expected.equals(request.header("Authorization"))) {
            return error(request, 401, "AccessTokenInvalid", "The access token you sent could not be found or is invalid.");
        }
        // /<prefix>/spaces/<space>/environments/<environment>/entries[/<id>]
        String prefix = preview ? PREVIEW_PREFIX : API_PREFIX;
        List<String> parts = Arrays.asList(request.path().substring(prefix.length() + 1).split("/"));
        if (!"GET".equals(request.method()) || parts.size() < 5 || parts.size() > 6
                || !"spaces".equals(parts.get(0)) || !"environments".equals(parts.get(2)) || !"entries".equals(parts.get(4))) {
            return error(request, 404, "NotFound", "The resource could not be found.");
        }
        // Only the space is checked, so any environment name in the path answers, while the CMS's
        // real API gives 404 NotFound for an unknown environment.
        if (!spaces.contains(parts.get(1))) {
            return error(request, 404, "NotFound", "The resource could not be found.");
        }
        if (parts.size() == 6) {
            JsonObject entry = entries.get(parts.get(5));
            if (entry == null) {
                return error(request, 404, "NotFound", "The resource could not be found.");
            }
            request.json(200, delivered(entry).toString());
            return 200;
        }

        // The locale parameter is never read, so fields always come back as stored, while the real
        // API picks each field's value in the asked locale.
        String contentType = request.query("content_type");
        String slugs = request.query("fields.slug[in]");
        String tag = request.query("fields.tags.sys.id");
        int include = Math.min(10, Math.max(0, parseInt(request.query("include"), 1)));
        int skip = Math.max(0, parseInt(request.query("skip"), 0));
        int limit = Math.max(0, Math.min(1000, parseInt(request.query("limit"), 100)));
        Set<String> slugSet = slugs == null ? null : new LinkedHashSet<>(Arrays.asList(slugs.split(",")));

        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject entry : entries.values()) {
            JsonObject fields = entry.getAsJsonObject("fields");
            if (contentType != null && !contentType.equals(contentTypeOf(entry))) {
                continue;
            }
            if (slugSet != null && !(fields.has("slug") && slugSet.contains(fields.get("slug").getAsString()))) {
                continue;
            }
            if (tag != null && !linkedIds(fields.get("tags")).contains(tag)) {
                continue;
            }
            matches.add(entry);
        }
        List<JsonObject> page = matches.subList(Math.min(skip, matches.size()), Math.min(skip + limit, matches.size()));

        // Linked entries, level by level, each once and none that is an item.
        Set<String> seen = new LinkedHashSet<>();
        for (JsonObject item : page) {
            seen.add(idOf(item));
        }
        // Only entry links are followed and listed, and a link to an id with no seed entry is
        // dropped without a trace; the real API also resolves asset links into includes.Asset and
        // reports unresolvable links under errors as notResolvable.
        JsonArray included = new JsonArray();
        List<JsonObject> level = page;
        for (int depth = 0; depth < include && !level.isEmpty(); depth++) {
            List<JsonObject> next = new ArrayList<>();
            for (JsonObject entry : level) {
                for (Map.Entry<String, JsonElement> field : entry.getAsJsonObject("fields").entrySet()) {
                    for (String id : linkedIds(field.getValue())) {
                        JsonObject linked = entries.get(id);
                        if (linked != null && seen.add(id)) {
                            included.add(delivered(linked));
                            next.add(linked);
                        }
                    }
                }
            }
            level = next;
        }

        JsonObject answer = new JsonObject();
        JsonObject sys = new JsonObject();
        sys.addProperty("type", "Array");
        answer.add("sys", sys);
        answer.addProperty("total", matches.size());
        answer.addProperty("skip", skip);
        answer.addProperty("limit", limit);
        JsonArray items = new JsonArray();
        for (JsonObject item : page) {
            items.add(delivered(item));
        }
        answer.add("items", items);
        JsonObject includes = new JsonObject();
        includes.add("Entry", included);
        answer.add("includes", includes);
        request.json(200, answer.toString());
        return 200;
    }

    /** The entry as the CMS delivers it: sys with type and a content type link, "{stub}" filled in. */
    private JsonObject delivered(JsonObject entry) {
        JsonObject stored = entry.getAsJsonObject("sys");
        // This sys keeps only the id, type, timestamps and content type link, while the real API
        // also sends space, environment, revision and locale.
        JsonObject sys = new JsonObject();
        sys.addProperty("id", stored.get("id").getAsString());
        sys.addProperty("type", "Entry");
        sys.addProperty("createdAt", stored.get("createdAt").getAsString());
        sys.addProperty("updatedAt", stored.get("updatedAt").getAsString());
        JsonObject link = new JsonObject();
        link.addProperty("type", "Link");
        link.addProperty("linkType", "ContentType");
        link.addProperty("id", stored.get("contentType").getAsString());
        JsonObject contentType = new JsonObject();
        contentType.add("sys", link);
        sys.add("contentType", contentType);
        JsonObject out = new JsonObject();
        out.add("sys", sys);
        String host = imageHost != null ? imageHost : server.getBaseUrl();
        out.add("fields", JsonParser.parseString(entry.getAsJsonObject("fields").toString().replace("{stub}", host)));
        return out;
    }

    /** Ids of the entry links in a field value: one link, or a list holding links. */
    private static List<String> linkedIds(JsonElement value) {
        List<String> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        if (value.isJsonArray()) {
            for (JsonElement element : value.getAsJsonArray()) {
                ids.addAll(linkedIds(element));
            }
        } else if (value.isJsonObject() && value.getAsJsonObject().has("sys")) {
            JsonObject sys = value.getAsJsonObject().getAsJsonObject("sys");
            if (sys.has("linkType") && "Entry".equals(sys.get("linkType").getAsString()) && sys.has("id")) {
                ids.add(sys.get("id").getAsString());
            }
        }
        return ids;
    }

    private static String idOf(JsonObject entry) {
        return entry.getAsJsonObject("sys").get("id").getAsString();
    }

    private static String contentTypeOf(JsonObject entry) {
        return entry.getAsJsonObject("sys").get("contentType").getAsString();
    }

    private static int error(StubServer.Request request, int status, String id, String message) throws Exception {
        JsonObject sys = new JsonObject();
        sys.addProperty("type", "Error");
        sys.addProperty("id", id);
        JsonObject body = new JsonObject();
        body.add("sys", sys);
        body.addProperty("message", message);
        request.json(status, body.toString());
        return status;
    }

    private static int parseInt(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
