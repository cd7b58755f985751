/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase, whose native
 * library is built for Android devices and cannot load in the JVM. It hands each call on to
 * SQLite through sqlite-jdbc (org.xerial), which runs on this machine's Arm and x86 alike.
 * No encryption here: keys are accepted and ignored, and ATTACH's KEY clause is dropped.
 * Only the members the app calls, plus createFunction (SQLite's sqlite3_create_function), through
 * which the app's SQL functions library registers its functions; they are added to a connection
 * when it runs SELECT load_extension(library, entry point), as with the native library.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.SQLiteErrorCode;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = 0x00000000;
    public static final int CREATE_IF_NECESSARY = 0x10000000;

    private static final Pattern LOAD_EXTENSION = Pattern.compile("(?is)^\\s*SELECT\\s+load_extension\\s*\\(.*");
    private static final Pattern ATTACH_KEY = Pattern.compile("(?is)^(\\s*ATTACH\\b.*?)\\s+KEY\\s+\\?\\s*;?\\s*$");

    /** Functions by name, each with its number of arguments. */
    private static final Map<String, Map.Entry<Integer, Function<String[], Object>>> functions = new LinkedHashMap<>();

    private Connection connection;
    private int transactionDepth;
    private boolean transactionSuccessful;
    private boolean transactionFailed;

    private SQLiteDatabase(Connection connection) {
        this.connection = connection;
    }

    /**
     * Only checks that the sqlite-jdbc driver class is present, and reports its absence as
     * UnsatisfiedLinkError, the error SQLCipher's loadLibs gives when its native libraries fail to
     * load.
     */
    public static void loadLibs(Context context) {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError(e.getMessage());
        }
    }

    /** Registers a scalar SQL function for the connections that load the extension. */
    public static void createFunction(String name, int argumentCount, Function<String[], Object> function) {
        synchronized (functions) {
            functions.put(name, Map.entry(argumentCount, function));
        }
    }

    /**
     * The factory argument is ignored, whereas SQLCipher uses it to make later cursors; only the
     * CREATE_IF_NECESSARY bit of flags is read, and without it a missing file fails with code 14,
     * SQLite's cannot-open code.
     */
    public static SQLiteDatabase openDatabase(String path, String password, Object factory, int flags, SQLiteDatabaseHook hook) {
        if ((flags & CREATE_IF_NECESSARY) == 0 && !new File(path).exists()) {
            throw new SQLiteException("unable to open database file: " + path + " (error code 14)");
        }
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(DriverManager.getConnection("jdbc:sqlite:" + path));
        } catch (SQLException e) {
            throw translate(e);
        }
        // Both hook calls run back to back with no keying between them, since the password is
        // ignored; SQLCipher keys the database between preKey and postKey.
        if (hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        // keying reads the file's header, which fails on a file that is not a database
        database.rawQuery("SELECT count(*) FROM sqlite_master", null).close();
        return database;
    }

    public synchronized boolean isOpen() {
        return connection != null;
    }

    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            throw translate(e);
        } finally {
            connection = null;
        }
    }

    public synchronized void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public synchronized void execSQL(String sql, Object[] args) {
        Matcher attach = ATTACH_KEY.matcher(sql);
        if (attach.matches() && args != null && args.length > 0) {
            sql = attach.group(1);
            Object[] shorter = new Object[args.length - 1];
            System.arraycopy(args, 0, shorter, 0, shorter.length);
            args = shorter;
        }
        try {
            if (args == null || args.length == 0) {
                try (Statement statement = open().createStatement()) {
                    statement.execute(sql);
                }
            } else {
                try (PreparedStatement statement = open().prepareStatement(sql)) {
                    bind(statement, args);
                    statement.execute();
                }
            }
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    /**
     * Reads every row into memory before returning, unlike SQLCipher's cursors, which fill a
     * window as they are read; a statement without a result set gives a cursor with no columns.
     */
    public synchronized Cursor rawQuery(String sql, String[] args) {
        if (LOAD_EXTENSION.matcher(sql).matches()) {
            return loadExtension();
        }
        try (PreparedStatement statement = open().prepareStatement(sql)) {
            bind(statement, args);
            if (!statement.execute()) {
                return new MatrixCursor(new String[0]);
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                while (resultSet.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        Object value = resultSet.getObject(i + 1);
                        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                            value = ((Number) value).longValue();
                        } else if (value instanceof Float) {
                            value = ((Float) value).doubleValue();
                        }
                        row[i] = value;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw translate(e);
        }
    }

    public synchronized void beginTransaction() {
        if (transactionDepth == 0) {
            execSQL("BEGIN EXCLUSIVE");
            transactionFailed = false;
        }
        transactionDepth++;
        transactionSuccessful = false;
    }

    public synchronized void setTransactionSuccessful() {
        if (transactionDepth == 0) {
            throw new IllegalStateException("no transaction pending");
        }
        transactionSuccessful = true;
    }

    public synchronized boolean inTransaction() {
        return transactionDepth > 0;
    }

    public synchronized void endTransaction() {
        if (transactionDepth == 0) {
            throw new IllegalStateException("no transaction pending");
        }
        if (!transactionSuccessful) {
            transactionFailed = true;
        }
        transactionSuccessful = false;
        if (--transactionDepth == 0) {
            execSQL(transactionFailed ? "ROLLBACK" : "COMMIT");
        }
    }

    /** Adds the registered functions to this connection; answers one row, as SQLite does. */
    private Cursor loadExtension() {
        synchronized (functions) {
            for (Map.Entry<String, Map.Entry<Integer, Function<String[], Object>>> entry : functions.entrySet()) {
                Function<String[], Object> function = entry.getValue().getValue();
                try {
                    org.sqlite.Function.create(open(), entry.getKey(), new org.sqlite.Function() {
                        @Override
                        protected void xFunc() throws SQLException {
                            String[] values = new String[args()];
                            for (int i = 0; i < values.length; i++) {
                                values[i] = value_text(i);
                            }
                            Object value = function.apply(values);
                            if (value == null) {
                                result();
                            } else if (value instanceof Integer || value instanceof Long) {
                                result(((Number) value).longValue());
                            } else if (value instanceof Number) {
                                result(((Number) value).doubleValue());
                            } else {
                                result(value.toString());
                            }
                        }
                    }, entry.getValue().getKey(), org.sqlite.Function.FLAG_DETERMINISTIC);
                } catch (SQLException e) {
                    throw translate(e);
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(new String[] {"load_extension"});
        cursor.addRow(new Object[] {null});
        return cursor;
    }

    private Connection open() {
        if (connection == null) {
            throw new IllegalStateException("database not open");
        }
        return connection;
    }

    private static void bind(PreparedStatement statement, Object[] args) throws SQLException {
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                statement.setNull(i + 1, java.sql.Types.NULL);
            } else if (args[i] instanceof byte[]) {
                statement.setBytes(i + 1, (byte[]) args[i]);
            } else if (args[i] instanceof Number) {
                statement.setObject(i + 1, args[i]);
            } else {
                statement.setString(i + 1, args[i].toString());
            }
        }
    }

    /**
     * Every failure becomes a plain SQLiteException, while SQLCipher throws subclasses such as
     * SQLiteConstraintException; the mask keeps the primary result code, so extended code 2067
     * becomes 19.
     */
    private static SQLiteException translate(SQLException e) {
        int code = e.getErrorCode() & 0xff;
        String message = e.getMessage();
        if (code == SQLiteErrorCode.SQLITE_NOTADB.code) {
            message = "file is encrypted or is not a database: " + message;
        }
        return new SQLiteException(message + " (error code " + code + ")");
    }
}
