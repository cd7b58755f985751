/*
 * Carries the inputs for one static database update: which database, the version and revision it
 * currently has, and whether the run is simulated. StaticDBUpdateAPI reads them to build the
 * request path, pick the next revision file and word its messages.
 */
package com.veldevan.shop.network.mobileapi.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.StaticDBInfo;
import com.veldevan.shop.network.AuthAction;

public class StaticDBUpdateAction extends AuthAction {

    /**
     * A null version is sent to the server as 0 and compared with the meta version after
     * activation.
     */
    private String version;

    @Nullable
    public String getVersion() {
        return version;
    }

    /**
     * The revision the local file currently has; the next revision and both file paths are derived
     * from it.
     */
    private int revision;

    public int getRevision() {
        return revision;
    }

    private boolean simulated;

    public boolean isSimulated() {
        return simulated;
    }

    private StaticDBInfo dbInfo;

    @NonNull
    public StaticDBInfo getDbInfo() {
        return dbInfo;
    }

    public StaticDBUpdateAction(@NonNull StaticDBInfo dbInfo, @Nullable String version, int revision, boolean simulated, @Nullable DataObject dataObject, @Nullable AuthAction.Callback callback) {
        super(AuthActionType.DbUpdate, dataObject, null, null, null, callback);
        this.dbInfo = dbInfo;
        this.version = version;
        this.revision = revision;
        this.simulated = simulated;
    }

    /**
     * This overload never simulates and passes no callback, using a different super constructor
     * with two extra false flags.
     */
    public StaticDBUpdateAction(@NonNull StaticDBInfo dbInfo, @Nullable String version, int revision, @Nullable DataObject dataObject) {
        super(AuthActionType.DbUpdate, dataObject, null, null, null, false, false, null);
        this.dbInfo = dbInfo;
        this.version = version;
        this.revision = revision;
        this.simulated = false;
    }
}
