/*
 * Wraps an Android Cursor from one query, together with its SQL text and arguments, and offers
 * bounds-checked column reads that return 0, false or null when the cursor is gone or an index is
 * out of range. The owning database is held weakly. close() releases the cursor, asks the database
 * to drop this result set and completes the query event. next() counts each row read on the event
 * and times the first step. A corrupt-database error during next() is handed to the database and
 * reported as the end of the rows, and getUrl and toString render the query for logging.
 */
package com.veldevan.kernel;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.StringProvider;
import com.veldevan.shop.profiler.DatabaseQueryEvent;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SqliteResultSet implements StringProvider {
    @Nullable
    private Cursor cursor;
    private final WeakReference<SqliteDB> databaseRef;
    @Nullable
    private final DatabaseQueryEvent event;
    private final String sql;
    private final String[] args;

    /**
     * Empty result set: every getter returns its default, next() returns false, close() returns at
     * once, and toString returns null.
     */
    public SqliteResultSet() {
        databaseRef = null;
        event = null;
        cursor = null;
        sql = null;
        args = null;
    }

    @NonNull
    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder("sql: ").append(sql);
        // Arguments are appended only when the debug service allows it, and a null array yields
        // nothing after "args: ".
        if (KernelSingletons.getDebugService().shouldLogQueryArgs())
            sb.append(", args: ").append(null == args ? "" : TextUtils.join(", ", args));

        return sb.toString();
    }

    public boolean getBoolean(int columnIndex) {
        // Any nonzero value, negatives included, reads as true, and a missing column or closed
        // cursor gives 0 and so false.
        return 0 != getInt(columnIndex);
    }

    public void close() {
        if (null == cursor)
            return;

        // A failure while closing is logged rather than thrown, so the cleanup below still runs.
        try {
            cursor.close();
        } catch (Exception e) {
            Logger.e("SqliteResultSet", Logger.currentMethodName(), e);
        }
        // With the cursor nulled, a second close() returns at the top without notifying the
        // database or the event again.
        cursor = null;
        // The database may already have been collected, since only a weak reference is held.
        if (null != databaseRef) {
            SqliteDB database = databaseRef.get();
            if (null != database)
                database.removeResultSet(this);
        }
        if (null != event)
            event.complete();
    }

    // This method returns -1 if a cursor is not open for this result set.
    public int getColumnIndex(@Nullable String columnName) {
        if (null == cursor || TextUtils.isEmpty(columnName))
            return -1;
        int columnIndex = cursor.getColumnIndex(columnName);
        if (-1 == columnIndex)
            Logger.e("SqliteResultSet", Logger.currentMethodName() + " could not find " + columnName);
        return columnIndex;
    }

    public boolean isNull(int columnIndex) {
        return null == cursor || 0 > columnIndex || columnIndex >= cursor.getColumnCount()
                || cursor.isNull(columnIndex);
    }

    @Nullable
    public Currency getCurrency(int columnIndex) {
        // SQL NULL gives null here, where getInt would give 0.
        return null == cursor || 0 > columnIndex || columnIndex >= cursor.getColumnCount()
                || cursor.isNull(columnIndex) ? null
                : new Currency(cursor.getInt(columnIndex));
    }

    @Nullable
    public Date getDate(int columnIndex) {
        // Goes through getString, so a closed cursor, a bad index or SQL NULL passes null to
        // DateUtil.parseDate.
        return DateUtil.parseDate(getString(columnIndex));
    }

    public double getDouble(int columnIndex) {
        // SQL NULL is not checked here, so the cursor's own conversion decides what such a column
        // returns.
        return null == cursor || 0 > columnIndex || columnIndex >= cursor.getColumnCount() ? 0 : cursor.getDouble(columnIndex);
    }

    public int getInt(int columnIndex) {
        return null == cursor || 0 > columnIndex || columnIndex >= cursor.getColumnCount() ? 0 : cursor.getInt(columnIndex);
    }

    public boolean next() {
        // Only the first move of the cursor is timed.
        long startMs = null != cursor && cursor.isBeforeFirst()
                ? Logger.timeUnitsNow() : 0;
        try {
            boolean result = null != cursor && cursor.moveToNext();
            // When the first step was timed, Logger.t gets the start time and a limit of 100; if
            // it returns false and debug logging is on, the query is logged through getUrl.
            if (startMs > 0 && !Logger.t("SqliteResultSet", this, startMs, 100L) && Logger.willLog(Logger.Level.DEBUG)) {
                Logger.d("SqliteResultSet", getUrl());
            }
            // Only successful moves are counted, so the event sees the number of rows actually
            // read.
            if (result && null != event)
                event.incrementNexts();
            return result;
        } catch (SQLiteDatabaseCorruptException e) {
            SqliteDB database = null == databaseRef ? null : databaseRef.get();
            if (null != database)
                database.handleCorruptDatabase();
            // Returning false ends the caller's row loop once the database has been told about the
            // corruption.
            return false;
        }
    }

    @Nullable
    public String getString(int columnIndex) {
        return null == cursor || 0 > columnIndex || columnIndex >= cursor.getColumnCount() || cursor.isNull(columnIndex) ? null
                : cursor.getString(columnIndex);
    }

    @Nullable
    @Override
    public String toString() {
        String logString = null;
// If there is no 'sql', there is nothing to show.
        if (null != sql) {
            // split drops trailing empty strings, so a trailing "?" would leave one piece short.
            // Appending "; " keeps it: "a=? and b=?" becomes "a=? and b=?; ", which splits into
            // "a=", " and b=" and "; ".
            String the_sql = sql.endsWith("?") ? sql + "; " : sql;
// Verify that the number of '?' is equal to arg count plus 1.
            String[] split = the_sql.split("\\?");
            int size = split.length;
            int argsLength = null == args ? 0 : args.length;
            if (size == argsLength + 1) {
                StringBuilder sql = new StringBuilder(split[0]);
                for (int i = 1; i < split.length; i++) {
                    String arg = args[i - 1];
                    // Each piece after the first follows one placeholder, so those three pieces
                    // with the args x and y render "a=x and b=y; ", and a null arg prints as NULL.
                    sql.append(null == arg ? "NULL" : arg).append(split[i]);
                }
                logString = sql.toString();
            } else {
                // Here sql is the field again, because the builder of the same name exists only
                // inside the branch above.
                logString = new StringBuilder("Invalid number of arguments for query ").append(sql).toString();
                Logger.e("SqliteResultSet", Logger.currentMethodName() + " " + logString);
            }
        }
        return logString;
    }

    /**
     * The weak reference means this result set does not keep the database alive.
     */
    public SqliteResultSet(@Nullable DatabaseQueryEvent event,
                           @NonNull SqliteDB database,
                           @Nullable Cursor cursor,
                           @NonNull String sql,
                           @Nullable String[] args) {
        this.event = event;
        databaseRef = new WeakReference<>(database);
        this.cursor = cursor;
        this.sql = sql;
        this.args = args;
    }
}
