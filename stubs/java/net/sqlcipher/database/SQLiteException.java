/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException: an SQL error,
 * whose message ends with "(error code N)", N being SQLite's result code.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {
    public SQLiteException(String message) {
        super(message);
    }
}
