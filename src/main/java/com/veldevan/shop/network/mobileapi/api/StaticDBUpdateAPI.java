/*
 * Brings a local static SQLite database (the application, a region or a store database) up to date
 * from the mobile API. update either runs a simulated pass or calls requestUpdate, which sends the
 * current version; the server answers with an SQL change script (200), nothing to do (204) or a
 * 303 redirect to a full .sqlite file. applyUpdate runs a script against a copy of the current
 * revision file, while downloadRedirect fetches a redirect straight into the next revision file.
 * Both paths end in activateDatabase, which checks integrity, runs a bundled inject script,
 * compares the meta version and records the published revision. A script that fails to execute
 * triggers a second request flagged patch_failed.
 */
package com.veldevan.shop.network.mobileapi.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.FileUtil;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DBStatus;
import com.veldevan.shop.model.Model;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.StaticDB;
import com.veldevan.shop.model.StaticDBInfo;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.mobileapi.MobileAPIAuthority;
import com.veldevan.shop.network.mobileapi.action.StaticDBUpdateAction;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.util.HmacSigner;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StaticDBUpdateAPI {
    /**
     * Keys are the previous configuration key joined with an inject script name; the list lives
     * for the whole process and is only ever added to, so each key fails at most one update.
     */
    private static List<String> failedInjectionKeys = new ArrayList();

    // Stops following a 303 redirect that points to an SQLite file, so it can be downloaded separately.
    static class SqliteRedirectHandler implements HttpRequest.RedirectHandler {
        SqliteRedirectHandler() {
        }

        @Override
        public boolean onRedirect(@NonNull HttpRequest httpRequest, @NonNull HttpURLConnection httpURLConnection) throws IOException {
            // Returning false stops only a 303 whose Location mentions .sqlite; requestUpdate then
            // sees the 303 itself and reads Location, while every other response is followed as
            // usual.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                String headerField = httpURLConnection.getHeaderField("Location");
                if (headerField != null && headerField.contains(".sqlite")) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The simulated pass skips the network: applyUpdate reverses text columns in a copy of the
     * current revision and ignores its script argument. A null result leaves the reporting to
     * applyUpdate and the calls it made.
     */
    public static void update(@NonNull StaticDBUpdateAction staticDBUpdateAction) {
        if (staticDBUpdateAction.isSimulated()) {
            String applyUpdate = applyUpdate("", staticDBUpdateAction);
            if (applyUpdate != null) {
                staticDBUpdateAction.succeedWithMessage("simulated db update " + applyUpdate);
                return;
            }
            return;
        }
        requestUpdate(staticDBUpdateAction, false);
    }

    /**
     * patchFailed is true only when applyUpdate retries after a change script failed to execute.
     */
    private static void requestUpdate(@NonNull StaticDBUpdateAction staticDBUpdateAction, boolean patchFailed) {
        Authority authority = staticDBUpdateAction.getAuthority();
        if (authority instanceof MobileAPIAuthority) {
            String currentVersion;
            StaticDBInfo dbInfo = staticDBUpdateAction.getDbInfo();
            // A null version is sent as 0, and the same 0 appears in the success messages.
            if (staticDBUpdateAction.getVersion() == null) {
                currentVersion = "0";
            } else {
                currentVersion = staticDBUpdateAction.getVersion();
            }
            StringBuilder path;
            // The endpoint follows the type's ordinal, in the same order as the inject-script
            // switch in activateDatabase: 0 application, 1 database/<name>, 2
            // store_database/<name>. Example: ordinal 1, name eu, version 12 and patchFailed give
            // v1/database/eu?current_version=12&patch_failed=true.
            switch (dbInfo.getType().ordinal()) {
                case 0:
                    path = new StringBuilder("v1/application");
                    path.append("?current_version=");
                    path.append(currentVersion);
                    break;
                case 1:
                    path = new StringBuilder("v1/database/");
                    path.append(dbInfo.getName());
                    path.append("?current_version=");
                    path.append(currentVersion);
                    break;
                case 2:
                    path = new StringBuilder("v1/store_database/");
                    path.append(dbInfo.getName());
                    path.append("?current_version=");
                    path.append(currentVersion);
                    break;
                default:
                    path = new StringBuilder();
                    break;
            }
            if (patchFailed) {
                path.append("&patch_failed=true");
            }
            URL buildApiUrl = ((MobileAPIAuthority) authority).buildApiUrl(path.toString());
            if (buildApiUrl == null) {
                staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "invalid_url", path.toString(), true));
                return;
            }
            // DBStatus is told an update started for this type before the request;
            // downloadRedirect later reports progress for the same type.
            DBStatus.startUpdate(dbInfo.getType());
            HttpRequest httpRequest = new HttpRequest(buildApiUrl);
            authority.addHeaders(httpRequest, staticDBUpdateAction);
            httpRequest.setHeader("Accept", "application/x-sqlite3");
            // The request is signed with the mobile API key, and the redirect handler is set and
            // the request sent only when signing returns true.
            if (HmacSigner.INSTANCE.signRequest(staticDBUpdateAction, httpRequest, Config.getInstance().getMobileAPIKey(), true)) {
                httpRequest.setRedirectHandler(new SqliteRedirectHandler());
                httpRequest.send();
                switch (httpRequest.getResponseCode()) {
                    // Code 0 is treated as no connection: when the request URL has a host the
                    // database type is marked pending in Model, then the action fails with the
                    // localized no-internet message.
                    case 0:
                        String host = null;
                        if (httpRequest.getUrl() != null) {
                            host = httpRequest.getUrl().getHost();
                        }
                        if (host != null) {
                            Model.getInstance().markPendingDb(dbInfo.getType());
                        }
                        staticDBUpdateAction.failWithError(new AppError(Controller.getInstance().getString(R.string.error_no_internet), "no_internet", httpRequest));
                        return;
                    case HttpURLConnection.HTTP_OK:
                        // A 200 body is an SQL change script for the current revision; the message
                        // reads, for example, change list version 12 to 13. A null from
                        // applyUpdate leaves the outcome to it.
                        String responseString = httpRequest.getResponseString();
                        if (responseString != null) {
                            Logger.d("StaticDBUpdateAPI", responseString);
                            String newVersion = applyUpdate(responseString, staticDBUpdateAction);
                            if (newVersion != null) {
                                staticDBUpdateAction.succeedWithMessage("change list version " + currentVersion + " to " + newVersion);
                                return;
                            }
                            return;
                        }
                        staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "missing_sql_in_response", httpRequest));
                        return;
                    // 204 means the server has nothing newer, so the action succeeds without
                    // touching any file.
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        Logger.d("StaticDBUpdateAPI", "the backend says the current database is up to date");
                        staticDBUpdateAction.succeedWithMessage("no changes version " + currentVersion);
                        return;
                    // A 303 arrives here only when SqliteRedirectHandler stopped it, so Location
                    // points at a .sqlite file that downloadRedirect fetches as a full
                    // replacement.
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        String redirectUrl = httpRequest.getResponseHeader("Location");
                        if (redirectUrl != null) {
                            try {
                                downloadRedirect(new URL(redirectUrl), staticDBUpdateAction);
                                return;
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), null, "invalid_redirect_header", null, httpRequest));
                        return;
                    default:
                        // Any other status goes to the authority's generic handler.
                        authority.handleUnexpectedResponse(staticDBUpdateAction, httpRequest);
                        return;
                }
            }
            return;
        }
        staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "wrong_authority"));
    }

    /**
     * Fetches a whole database file from the redirect URL into the next revision path and
     * activates it; the current revision file is neither read nor changed. A cancelled action
     * fails before any download starts.
     */
    private static void downloadRedirect(@NonNull URL url, @NonNull final StaticDBUpdateAction staticDBUpdateAction) {
        if (staticDBUpdateAction.isCancelled()) {
            staticDBUpdateAction.fail();
            return;
        }
        final StaticDBInfo dbInfo = staticDBUpdateAction.getDbInfo();
        DBStatus.reportDebug("Got download redirect from server", dbInfo.getType());
        Authority authority = staticDBUpdateAction.getAuthority();
        if (authority instanceof MobileAPIAuthority) {
            // The next revision number names the file the download is written to; without one the
            // action fails with missing_db_next_revision, naming the region and current revision
            // in its detail.
            Integer nextRevision = StaticDB.findNextRevision(dbInfo, staticDBUpdateAction.getRevision());
            if (nextRevision == null) {
                staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "missing_db_next_revision", "Could not find path for region " + dbInfo.getName() + ", revision: " + staticDBUpdateAction.getRevision(), true));
                return;
            }
            String nextPath = StaticDB.getRevisionPath(dbInfo, nextRevision);
            HttpRequest httpRequest = new HttpRequest(url);
            authority.addHeaders(httpRequest, staticDBUpdateAction);
            httpRequest.setHeader("Accept", "application/x-sqlite3");
            // setFilePath sends the body to nextPath, and the progress handler forwards each
            // fraction to DBStatus for this type.
            httpRequest.setFilePath(nextPath);
            httpRequest.setProgressHandler(new HttpRequest.ProgressHandler() {
                @Override
                public void onProgress(@NonNull HttpRequest httpRequest, float progress) {
                    DBStatus.reportProgress(progress, dbInfo.getType());
                }
            });
            httpRequest.send();
            switch (httpRequest.getResponseCode()) {
                // Code 0 is handled as in requestUpdate: a pending mark when the URL has a host,
                // then a no-internet failure, here without the request attached.
                case 0:
                    String host;
                    if (httpRequest.getUrl() == null) {
                        host = null;
                    } else {
                        host = httpRequest.getUrl().getHost();
                    }
                    if (host != null) {
                        Model.getInstance().markPendingDb(dbInfo.getType());
                    }
                    staticDBUpdateAction.failWithError(new AppError(Controller.getInstance().getString(R.string.error_no_internet), "no_internet"));
                    return;
                case HttpURLConnection.HTTP_OK:
                    // On 200 the downloaded file is checked and activated, and its meta version is
                    // reported, e.g. full replacement version 12 to 14, with a null current
                    // version shown as 0.
                    String activateDatabase = activateDatabase(nextRevision.intValue(), nextPath, staticDBUpdateAction);
                    if (activateDatabase != null) {
                        String version = staticDBUpdateAction.getVersion();
                        if (version == null) {
                            version = "0";
                        }
                        staticDBUpdateAction.succeedWithMessage("full replacement version " + version + " to " + activateDatabase);
                        return;
                    }
                    return;
                default:
                    authority.handleUnexpectedResponse(staticDBUpdateAction, httpRequest);
                    return;
            }
        }
        staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "wrong_authority"));
    }

    /**
     * Applies a change script, or the simulated edit, to a copy of the current revision and
     * returns the activated version, or null when the action was failed, re-requested or left to
     * activateDatabase. Copying first keeps the current revision file unchanged if anything below
     * fails.
     */
    @Nullable
    private static String applyUpdate(@NonNull String sql, @NonNull StaticDBUpdateAction staticDBUpdateAction) {
        StaticDBInfo dbInfo = staticDBUpdateAction.getDbInfo();
        StaticDB.StaticDBType type = dbInfo.getType();
        Integer nextRevision = StaticDB.findNextRevision(dbInfo, staticDBUpdateAction.getRevision());
        if (nextRevision == null) {
            staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "missing_db_next_revision"));
            return null;
        }
        String currentPath = StaticDB.getRevisionPath(dbInfo, staticDBUpdateAction.getRevision());
        String nextPath = StaticDB.getRevisionPath(dbInfo, nextRevision);
        try {
            FileUtil.copy(new File(currentPath), new File(nextPath));
        } catch (Exception e) {
            staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "cant_copy_db", e.getLocalizedMessage(), true));
            return null;
        }
        // The copy is opened under the type's database name and all edits run in one transaction,
        // so the copy only keeps them when the commit succeeds.
        SqliteDB sqliteDB = new SqliteDB(type.getDbName(), new File(nextPath), null);
        sqliteDB.open();
        try {
            sqliteDB.beginTransaction();
        } catch (Exception e) {
            sqliteDB.close();
            staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "cant_begin_db_transaction"));
            return null;
        }
        if (staticDBUpdateAction.isSimulated()) {
            // A simulated update reverses the text columns of every table except the skipped ones.
            List skippedTables = new ArrayList();
            skippedTables.add("store_ability");
            // Table names come from sqlite_master, and each candidate column is checked with
            // hasColumn per table, so a table lacking a column is skipped for that column only.
            String[] queryStringArray = sqliteDB.queryStringArray("SELECT name FROM sqlite_master WHERE type = ?", "table");
            for (String tableName : queryStringArray) {
                if (!skippedTables.contains(tableName)) {
                    StringBuilder statement;
                    if (sqliteDB.hasColumn("name", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET name = REVERSE(name)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("title", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET title = REVERSE(title)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("subtitle", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET subtitle = REVERSE(subtitle)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("call_to_action", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET call_to_action = REVERSE(call_to_action)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("description", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET description = REVERSE(description)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("text", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET text = REVERSE(text)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("city", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET city = REVERSE(city)");
                        sqliteDB.execute(statement.toString());
                    }
                    if (sqliteDB.hasColumn("wwmt", tableName)) {
                        statement = new StringBuilder();
                        statement.append("UPDATE ");
                        statement.append(tableName);
                        statement.append(" SET wwmt = REVERSE(wwmt)");
                        sqliteDB.execute(statement.toString());
                    }
                }
            }
        } else {
            try {
                // When the script throws, the transaction is ended without a commit and the copy
                // closed, then requestUpdate runs again with patchFailed=true; null is returned so
                // the callers here report nothing further.
                sqliteDB.executeScript(sql);
            } catch (Exception e) {
                sqliteDB.endTransactionOrThrow();
                sqliteDB.close();
                requestUpdate(staticDBUpdateAction, true);
                return null;
            }
        }
        try {
            // A failed commit ends the transaction and fails the action with
            // cant_commit_db_transaction.
            sqliteDB.commitTransaction();
        } catch (Exception e) {
            sqliteDB.endTransactionOrThrow();
            sqliteDB.close();
            staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "cant_commit_db_transaction"));
            return null;
        }
        // The copy is closed before activateDatabase reopens the same file for its checks.
        sqliteDB.close();
        return activateDatabase(nextRevision.intValue(), nextPath, staticDBUpdateAction);
    }

    /**
     * Verifies the file at path, runs the bundled inject script, and publishes revision when the
     * meta version differs from the action's version. Returns the new version, or null after
     * concluding the action itself.
     */
    @Nullable
    private static String activateDatabase(int revision, @NonNull String path, @NonNull StaticDBUpdateAction staticDBUpdateAction) {
        StaticDBInfo dbInfo = staticDBUpdateAction.getDbInfo();
        SqliteDB sqliteDB = new SqliteDB(dbInfo.getType().getDbName(), new File(path), null);
        sqliteDB.open();
        // quickCheck returns null when the file passes; any other text is the problem it found and
        // becomes the db_not_integrous detail.
        String quickCheck = sqliteDB.quickCheck();
        if (quickCheck == null) {
            boolean injected = true;
            StaticDBInfo currentInfo = staticDBUpdateAction.getDbInfo();
            // The inject step runs unless the debug service is enabled with injection turned off;
            // with the debug service disabled it always runs.
            if (!(DebugService.shared.isEnabled() && !DebugService.shared.isInjectEnabled())) {
                try {
                    String injectName;
                    // Script names follow the type ordinal: app_inject, region_inject or
                    // store_inject, read from the resource <name>.sql. When the resource can't be
                    // read the step is skipped and injected stays true.
                    switch (currentInfo.getType().ordinal()) {
                        case 0:
                            injectName = "app_inject";
                            break;
                        case 1:
                            injectName = "region_inject";
                            break;
                        case 2:
                            injectName = "store_inject";
                            break;
                        default:
                            injectName = "";
                            break;
                    }
                    byte[] readResource = FileUtil.readResource(injectName + ".sql");
                    if (readResource != null) {
                        String injectSql = new String(readResource, StandardCharsets.UTF_8);
                        // The inject script runs in its own transaction and is committed only when
                        // the whole script executes.
                        sqliteDB.beginTransaction();
                        try {
                            sqliteDB.executeScript(injectSql);
                            sqliteDB.commitTransaction();
                        } catch (Exception e) {
                            sqliteDB.endTransactionOrThrow();
                            String injectionKey = Prefs.getInstance().getPreviousConfigurationKey() + injectName;
                            // only the first failure for a configuration fails the update; later ones are logged
                            if (failedInjectionKeys.contains(injectionKey)) {
                                Logger.e("StaticDBUpdateAPI", "Database injection failed", e);
                            } else {
                                failedInjectionKeys.add(injectionKey);
                                injected = false;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any other exception in this step, such as one from reading the resource or
                    // opening the transaction, is logged with the method name and fails the update
                    // through injected = false.
                    StringBuilder message = new StringBuilder();
                    message.append(Logger.currentMethodName());
                    message.append(" debug inject");
                    Logger.e("StaticDBUpdateAPI", message.toString(), e);
                    injected = false;
                }
            }
            if (injected) {
                // Example: action version 12 and meta version 13 publish revision and return 13;
                // meta 12 is logged, the action succeeds with the ignore message and the published
                // revision stays as it was. A simulated run always publishes.
                String queryString = sqliteDB.queryString("SELECT version FROM meta LIMIT 1");
                if (!Objects.equals(queryString, staticDBUpdateAction.getVersion()) || staticDBUpdateAction.isSimulated()) {
                    Prefs.getInstance().setPublishedRevision(revision, dbInfo);
                    sqliteDB.close();
                    return queryString;
                }
                StringBuilder ignoreMessage = new StringBuilder();
                ignoreMessage.append("Ignoring ");
                ignoreMessage.append(dbInfo.getType().getValue());
                ignoreMessage.append(" db download with the same version ");
                ignoreMessage.append(queryString);
                ignoreMessage.append(" as current");
                Logger.d("StaticDBUpdateAPI", ignoreMessage.toString());
                sqliteDB.close();
                staticDBUpdateAction.succeedWithMessage(ignoreMessage.toString());
                return null;
            }
            // An inject failure counted against this configuration fails the update with
            // cant_inject_sql, and the new revision is not published.
            staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "cant_inject_sql"));
            sqliteDB.close();
            return null;
        }
        staticDBUpdateAction.failWithError(new AppError(staticDBUpdateAction.getSessionKey(), "db_not_integrous", quickCheck, true));
        sqliteDB.close();
        return null;
    }
}
