/*
 * Stand-in for the app's mobile API: the service that publishes the static SQLite databases the
 * app downloads at startup (network/mobileapi/api/StaticDBUpdateAPI): the app database
 * (GET v1/application), a region database (GET v1/database/<region uid>) and a store database
 * (GET v1/store_database/<store uid>), each asked with ?current_version=<meta.version of the
 * app's copy> (and &patch_failed=true when a patch did not apply), Accept: application/x-sqlite3,
 * and signed with the HMAC the app's HmacSigner writes (x-Authorization: HMAC <base64 of
 * HmacSHA256(key, "<method> <x-Date> <lower-cased path and query>")>, x-Date).
 *
 * Answers: 204 when the app's version is the published one; 200 with the SQL patch (statements
 * ending in ";\n", as the app's SqliteDB.executeScript splits them) when the app is one version
 * behind; otherwise 303 with the Location of the full .sqlite file of the published version, which
 * this stand-in serves too. A bad signature gets 401; while set unavailable (a test's switch), 503.
 *
 * Data: seed SQL on the class path under stubs/ (stubs/data in the tree). A database "<key>" (app,
 * region_<uid>, store_<uid>) is version 1 from <key>.sql; <key>.<n>.sql is the patch from version
 * n-1 to n, and sets meta.version to n itself. Region databases are those whose uid the app
 * database's region table lists; store databases those whose uid the region databases' store tables
 * list. The .sqlite files are built with sqlite-jdbc in a temporary folder, on first ask. "{stub}" in
 * the seed SQL and patches stands for this stand-in's base URL.
 *
 * It also stands in for the image host the seed data's image URLs point at: GET
 * /images/<any path>.png answers a PNG drawn from the path (one colour per path, 400x500 or
 * ?w=&h=).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Three handlers share one instance: serveDatabase resolves the path to a database key, checking
 * region and store uids against the published app and region databases, then picks 204, a patch or
 * a 303 to serveFile by comparing current_version with getPublishedVersion. databaseFile builds
 * each version once, replaying the seed and every patch in order, checking meta.version and
 * renaming the .building file into place only after that succeeds, so a failed build leaves no
 * .sqlite behind. SQL texts are cached per resource name, misses included, so highestVersion reads
 * each resource once. sql needs the server started, since it substitutes getBaseUrl().
 */
public class MobileApiStub {

    /** The key a run sets as the app's mobile API key (through the Config override) and gives here. */
    public static final String DEFAULT_KEY = "mobile-api-stand-in-key";

    /** Path of the API under the server; the app's mobile API path is getApiPath(). */
    public static final String API_PREFIX = "/mobile-api";
    private static final String FILE_PREFIX = "/static-db/";
    private static final String IMAGE_PREFIX = "/images/";

    private final StubServer server = new StubServer("mobile-api");
    private final String key;
    private final File folder;

    /** Published version per database key; missing means the highest version the seed data has. */
    private final Map<String, Integer> published = new HashMap<>();
    /** Databases whose full file is served damaged (see setCorrupt). */
    private final Set<String> corrupt = new HashSet<>();
    /** While set, the database requests get 503 (the service is down). */
    private boolean unavailable;
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public MobileApiStub() throws IOException {
        this(DEFAULT_KEY);
    }

    public MobileApiStub(String key) throws IOException {
        this.key = key;
        this.folder = Files.createTempDirectory("mobile-api-stub").toFile();
        this.folder.deleteOnExit();
        server.handle(API_PREFIX + "/v1/", this::serveDatabase);
        server.handle(FILE_PREFIX, this::serveFile);
        server.handle(IMAGE_PREFIX, this::serveImage);
    }

    public MobileApiStub start() throws IOException {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String getBaseUrl() {
        return server.getBaseUrl();
    }

    /** What the app's mobile API path is set to: the client appends "/v1/...". */
    public String getApiPath() {
        return server.getBaseUrl() + API_PREFIX;
    }

    public String getKey() {
        return key;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** Publishes a version of a database ("app", "region_en_US", "store_1001"). */
    public synchronized void publish(String dbKey, int version) throws IOException {
        if (version < 1 || version > highestVersion(dbKey)) {
            throw new IllegalArgumentException("no version " + version + " of " + dbKey);
        }
        published.put(dbKey, version);
    }

    public synchronized int getPublishedVersion(String dbKey) throws IOException {
        Integer version = published.get(dbKey);
        return version != null ? version : highestVersion(dbKey);
    }

    /** While set, the full file of the database is served damaged (its quick_check fails). */
    public synchronized void setCorrupt(String dbKey, boolean isCorrupt) {
        if (isCorrupt) {
            corrupt.add(dbKey);
        } else {
            corrupt.remove(dbKey);
        }
    }

    /** While set, the service is down: every database request answers 503. */
    public synchronized void setUnavailable(boolean isUnavailable) {
        unavailable = isUnavailable;
    }

    /** The built file of a version of a database (seed and patches applied), built on first ask. */
    public synchronized File databaseFile(String dbKey, int version) throws IOException, SQLException {
        File file = new File(folder, dbKey + "-" + version + ".sqlite");
        if (file.exists()) {
            return file;
        }
        File building = new File(folder, dbKey + "-" + version + ".building");
        building.delete();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + building.getPath())) {
            executeScript(connection, sql(dbKey, 1));
            for (int n = 2; n <= version; n++) {
                executeScript(connection, sql(dbKey, n));
            }
            String metaVersion = queryString(connection, "SELECT version FROM meta LIMIT 1");
            if (!String.valueOf(version).equals(metaVersion)) {
                throw new IllegalStateException(dbKey + " version " + version + " has meta.version " + metaVersion);
            }
        }
        if (!building.renameTo(file)) {
            throw new IOException("cannot rename " + building);
        }
        file.deleteOnExit();
        return file;
    }

    /** Region uids the published app database lists. */
    public synchronized List<String> regionUids() throws IOException, SQLException {
        return queryColumn(databaseFile("app", getPublishedVersion("app")), "SELECT uid FROM region ORDER BY uid");
    }

    /** Store uids the published region databases list. */
    public synchronized List<String> storeUids() throws IOException, SQLException {
        List<String> uids = new ArrayList<>();
        for (String region : regionUids()) {
            String dbKey = "region_" + region;
            if (rawSql(dbKey, 1) == null) {
                continue;
            }
            for (String uid : queryColumn(databaseFile(dbKey, getPublishedVersion(dbKey)), "SELECT uid FROM store ORDER BY uid")) {
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
        }
        return uids;
    }

    /*--------------------------------------------------------------------------*
     * Endpoints
     *--------------------------------------------------------------------------*/

    private void serveDatabase(StubServer.Request request) throws Exception {
        String path = request.path().substring((API_PREFIX + "/v1/").length());
        String dbKey;
        if (path.equals("application")) {
            dbKey = "app";
        } else if (path.startsWith("database/") && regionUids().contains(path.substring("database/".length()))) {
            dbKey = "region_" + path.substring("database/".length());
        } else if (path.startsWith("store_database/") && storeUids().contains(path.substring("store_database/".length()))) {
            dbKey = "store_" + path.substring("store_database/".length());
        } else {
            answer(request, 404, null);
            return;
        }
        if (!"GET".equals(request.method())) {
            answer(request, 405, null);
            return;
        }
        boolean down;
        synchronized (this) {
            down = unavailable;
        }
        if (down) {
            answer(request, 503, null);
            return;
        }
        if (!isSigned(request)) {
            answer(request, 401, "{\"error\":\"invalid_signature\"}");
            return;
        }
        if (rawSql(dbKey, 1) == null) {
            answer(request, 404, null);
            return;
        }

        int version = getPublishedVersion(dbKey);
        String current = request.query("current_version");
        boolean patchFailed = "true".equals(request.query("patch_failed"));
        if (String.valueOf(version).equals(current)) {
            answer(request, 204, null);
        } else if (!patchFailed && version > 1 && String.valueOf(version - 1).equals(current)) {
            synchronized (this) {
                log.add(request.method() + " " + request.rawPathAndQuery() + " -> 200");
            }
            request.bytes(200, "application/sql; charset=utf-8", sql(dbKey, version).getBytes(StandardCharsets.UTF_8));
        } else {
            databaseFile(dbKey, version);
            String location = getBaseUrl() + FILE_PREFIX + dbKey + "/" + version + ".sqlite";
            synchronized (this) {
                log.add(request.method() + " " + request.rawPathAndQuery() + " -> 303 " + location);
            }
            request.redirect(303, location);
        }
    }

    /** GET /static-db/<db key>/<version>.sqlite */
    private void serveFile(StubServer.Request request) throws Exception {
        String[] parts = request.path().substring(FILE_PREFIX.length()).split("/");
        if (parts.length != 2 || !parts[1].matches("[0-9]+\\.sqlite")) {
            answer(request, 404, null);
            return;
        }
        String dbKey = parts[0];
        int version = Integer.parseInt(parts[1].substring(0, parts[1].indexOf('.')));
        if (!isKnown(dbKey) || version < 1 || version > highestVersion(dbKey)) {
            answer(request, 404, null);
            return;
        }
        byte[] bytes = Files.readAllBytes(databaseFile(dbKey, version).toPath());
        boolean isCorrupt;
        synchronized (this) {
            isCorrupt = corrupt.contains(dbKey);
            log.add(request.method() + " " + request.rawPathAndQuery() + " -> 200" + (isCorrupt ? " corrupt" : ""));
        }
        if (isCorrupt) {
            // Same length and a valid first page (header and schema), but every later page, where
            // the tables' rows are, is overwritten: the file opens and PRAGMA quick_check fails.
            int pageSize = ((bytes[16] & 0xff) << 8) | (bytes[17] & 0xff);
            for (int i = pageSize == 1 ? 65536 : pageSize; i < bytes.length; i++) {
                bytes[i] = (byte) (i * 31 + 7);
            }
        }
        request.bytes(200, "application/x-sqlite3", bytes);
    }

    private boolean isKnown(String dbKey) throws IOException, SQLException {
        if (dbKey.equals("app")) {
            return true;
        } else if (dbKey.startsWith("region_")) {
            return regionUids().contains(dbKey.substring("region_".length()));
        } else if (dbKey.startsWith("store_")) {
            return storeUids().contains(dbKey.substring("store_".length()));
        }
        return false;
    }

    private void answer(StubServer.Request request, int status, String json) throws IOException {
        synchronized (this) {
            log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
        }
        if (json != null) {
            request.json(status, json);
        } else {
            request.status(status);
        }
    }

    /** Checks the x-Authorization header as the app's HmacSigner writes it (cost-centre form). */
    private boolean isSigned(StubServer.Request request) throws Exception {
        String authorization = request.header("x-Authorization");
        String date = request.header("x-Date");
        if (authorization == null || date == null || !authorization.startsWith("HMAC ")) {
            return false;
        }
        String signed = request.method() + " " + date + " " + request.rawPathAndQuery().toLowerCase();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal(signed.getBytes(StandardCharsets.UTF_8));
        byte[] given;
        try {
            given = Base64.getDecoder().decode(authorization.substring("HMAC ".length()).trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        return MessageDigest.isEqual(expected, given);
    }

    /** GET /images/<path>.png[?w=&h=]: a PNG of one colour picked from the path. */
    private void serveImage(StubServer.Request request) throws Exception {
        String path = request.path();
        if (!"GET".equals(request.method()) || !path.endsWith(".png") || path.length() <= IMAGE_PREFIX.length() + 4) {
            request.status(404);
            return;
        }
        int width = parseSize(request.query("w"), 400);
        int height = parseSize(request.query("h"), 500);
        int hash = path.hashCode();
        Color color = Color.getHSBColor((hash & 0xffff) / 65536f, 0.35f, path.contains("_back") ? 0.55f : 0.8f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        request.bytes(200, "image/png", out.toByteArray());
    }

    private static int parseSize(String value, int fallback) {
        try {
            int size = value == null ? fallback : Integer.parseInt(value);
            return size > 0 && size <= 2000 ? size : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /*--------------------------------------------------------------------------*
     * Seed data
     *--------------------------------------------------------------------------*/

    private final Map<String, String> sqlCache = new LinkedHashMap<>();

    /**
     * The seed (version 1) or the patch to a version, with "{stub}" replaced by the base URL, or
     * null when the data has none. Needs the server started.
     */
    private String sql(String dbKey, int version) throws IOException {
        String sql = rawSql(dbKey, version);
        return sql == null ? null : sql.replace("{stub}", getBaseUrl());
    }

    private synchronized String rawSql(String dbKey, int version) throws IOException {
        String name = version == 1 ? dbKey + ".sql" : dbKey + "." + version + ".sql";
        if (!sqlCache.containsKey(name)) {
            sqlCache.put(name, StubServer.readResourceString(name));
        }
        return sqlCache.get(name);
    }

    private synchronized int highestVersion(String dbKey) throws IOException {
        if (rawSql(dbKey, 1) == null) {
            return 0;
        }
        int version = 1;
        while (rawSql(dbKey, version + 1) != null) {
            version++;
        }
        return version;
    }

    /** Runs a script split as the app splits it: statements end with ";" and a newline. */
    static void executeScript(Connection connection, String script) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            for (String query : script.replace("\r\n", "\n").split(";\n")) {
                String trimmed = query.trim();
                while (trimmed.startsWith("--")) {
                    int newline = trimmed.indexOf('\n');
                    trimmed = newline < 0 ? "" : trimmed.substring(newline + 1).trim();
                }
                if (!trimmed.isEmpty()) {
                    try {
                        statement.executeUpdate(trimmed);
                    } catch (SQLException e) {
                        throw new SQLException(e.getMessage() + " in: " + trimmed, e);
                    }
                }
            }
        }
    }

    private static String queryString(Connection connection, String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    private static List<String> queryColumn(File file, String sql) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                values.add(resultSet.getString(1));
            }
        }
        return values;
    }
}
