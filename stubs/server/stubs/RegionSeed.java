/*
 * Stand-in servers, shared part: not a stand-in for any outside server. Opens a region's or a
 * store's seed data (region_<uid>.sql or store_<uid>.sql on the class path under stubs/, stubs/data
 * in the tree, with their patches <name>.<n>.sql applied in order: the published version) as an
 * in-memory SQLite database, for the stand-ins that answer from the catalogue and the stores'
 * stock (search, inventory).
 */
package stubs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

public final class RegionSeed {

    private RegionSeed() {
    }

    /** The region's seed database, or null when the seed data has no region of that uid. */
    public static Connection open(String regionUid) throws Exception {
        return openDatabase("region_", regionUid);
    }

    /** A store's seed database (store_<uid>.sql and its patches), or null when there is none. */
    public static Connection openStore(String storeUid) throws Exception {
        return openDatabase("store_", storeUid);
    }

    private static Connection openDatabase(String prefix, String uid) throws Exception {
        if (uid == null || !uid.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        String script = StubServer.readResourceString(prefix + uid + ".sql");
        if (script == null) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        MobileApiStub.executeScript(connection, script.replace("{stub}", ""));
        for (int version = 2; ; version++) {
            String patch = StubServer.readResourceString(prefix + uid + "." + version + ".sql");
            if (patch == null) {
                break;
            }
            MobileApiStub.executeScript(connection, patch.replace("{stub}", ""));
        }
        return connection;
    }

    /** Uids of the regions the app database's seed lists. */
    public static List<String> regionUids() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            MobileApiStub.executeScript(connection, StubServer.readResourceString("app.sql").replace("{stub}", ""));
            return column(connection, "SELECT uid FROM region ORDER BY uid");
        }
    }

    /** The first column of every row of a query. */
    public static List<String> column(Connection connection, String sql, Object... parameters) throws Exception {
        List<String> values = new ArrayList<>();
        try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (java.sql.ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(resultSet.getString(1));
                }
            }
        }
        return values;
    }
}
