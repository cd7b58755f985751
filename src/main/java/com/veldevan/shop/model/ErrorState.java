/*
 * Holds one immutable error attached to a data object: a namespace, code and message, plus an
 * optional field and internal info. Static helpers work on lists of these. mergeStates replaces a
 * data object's errors for one namespace, caches the combined list on its model context, and logs
 * analytics when anything changed. saveStates writes the object's current errors to the
 * error_state table of the local database. containsCode and describe serve checks and debug
 * output.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.List;

public class ErrorState
{
    /**
     * Groups errors by source; mergeStates replaces errors one namespace at a time.
     */
    private final String namespace;
    private final String code;
    private final String message;
    private final String field;
    private final String internalInfo;

    public ErrorState(@NonNull final String namespace, @NonNull final String code, @NonNull final String message, @Nullable final String field, @Nullable final String
            internalInfo, @Nullable final String userMessage)
    {
        this.namespace = namespace;
        this.code = code;
        this.message = message;
        this.field = field;
        this.internalInfo = internalInfo;
    }

    public ErrorState(@NonNull final String namespace, @NonNull final String code, @NonNull final String message, @Nullable final String field, @Nullable final String
            internalInfo)
    {
        this.namespace = namespace;
        this.code = code;
        this.message = message;
        this.field = field;
        this.internalInfo = internalInfo;
    }

    public ErrorState(@NonNull final String namespace, @NonNull final String code, @NonNull final String message, @Nullable final String field)
    {
        this.namespace = namespace;
        this.code = code;
        this.message = message;
        this.field = field;
        this.internalInfo = null;
    }

    /**
     * Code, message and internal info are taken from the AppError's error code, localized message
     * and debug info.
     */
    public ErrorState(@NonNull final String namespace, @NonNull final AppError e, @Nullable final String field)
    {
        final String code = e.getErrorCode();
        final String message = e.getLocalizedMessage();
        final String internalInfo = e.getDebugInfo();
        this.namespace = namespace;
        this.code = code;
        this.message = message;
        this.field = field;
        this.internalInfo = internalInfo;
    }

    public static boolean containsCode(@NonNull final List<ErrorState> errorStates, @NonNull final String code)
    {
        // A linear scan that stops at the first state whose code equals the given one; an empty
        // list gives false.
        for (ErrorState state : errorStates)
        {
            if (code.equals(state.code))
            {
                return true;
            }
        }
        return false;
    }

    public static void saveStates(@NonNull final DataObject dataObject, boolean tombstone)
    {
        // Save
        final ModelContext context = dataObject.getContext();
        // Without a context, a local database or a db handle, nothing is written.
        final LocalDB localDB = context != null ? context.getLocalDB() : null;
        final SqliteDB db = localDB != null ? localDB.getDb() : null;
        if (db == null)
        {
            return;
        }

        List<ErrorState> states = new ArrayList<>(dataObject.getErrors());
        // Existing rows for this object's table and uid are deleted first, so the table ends up
        // holding just the current errors. A tombstoned object is left with none.
        db.execute("DELETE FROM error_state WHERE object_table = ? AND object_uid = ?", dataObject.getTableName(), dataObject.getUid());

        if (tombstone == false)
        {
            for (ErrorState state : states)
            {
                // Each error becomes one row tagged with the object's table name and uid.
                db.execute("REPLACE INTO error_state (" +
                                "object_table, object_uid, namespace, code, message, field, internal_info" +
                                ") VALUES (?, ?, ?, ?, ?, ?, ?)",
                        dataObject.getTableName(), dataObject.getUid(), state.namespace, state.code, state.message, state.field, state.internalInfo);
            }
        }
    }

    public static boolean mergeStates(@NonNull final DataObject dataObject, @NonNull final String namespace, @NonNull final List<ErrorState> mergingStates,
                                      @Nullable final CallingContext callingContext)
    {
        List<ErrorState> states = new ArrayList<>(mergingStates);
        List<ErrorState> existingStates = dataObject.getErrors();
        // replaced starts true whenever there are incoming states, and becomes true when any
        // existing state in the namespace is dropped. Example: with existing [A in ns1, B in ns2],
        // merging ns1 with [] gives states [B] and true. Merging ns3 with [] when no ns3 error
        // exists gives [A, B] and false.
        boolean replaced = states.size() > 0;
        for (ErrorState state : existingStates)
        {
            if (namespace.equals(state.namespace))
            {
                replaced = true;
                continue;
            }
            // Incoming states come first, followed by the kept errors of other namespaces in their
            // existing order.
            states.add(state);
        }
        ModelContext modelContext = dataObject.getContext();
        if (modelContext != null)
        {
            // The merged list is cached even when nothing was replaced.
            modelContext.cacheErrors(states, dataObject);
        }

        if(replaced)
        {
            // Analytics is called only when replaced is true.
            AnalyticsService.getInstance6().logErrorStates(states, dataObject,callingContext);
        }

        return replaced;
    }

    @NonNull
    public String getCode()
    {
        return code;
    }

    public String describe()
    {
        String describedField = "";
        if (field != null)
        {
            describedField = field;
        }
        // A null field adds nothing, and the field text follows the code with no separator. A null
        // internalInfo prints as "null". Example: namespace "net", code "E1", no field, message
        // "m" and no internal info give "net: E1 m, null)".
        return "" + namespace + ": " + code + describedField + " " + message + ", " + internalInfo + ")";
    }

    @Nullable
    public String getField()
    {
        return field;
    }

    @NonNull
    public String getMessage()
    {
        return message;
    }

    @NonNull
    public String getNamespace()
    {
        return namespace;
    }
}
