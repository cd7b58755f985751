/*
 * Keeps static data as versioned SQLite files, with one folder per StaticDBInfo under a cache
 * folder and one "<revision>.sqlite" file per revision. Paths are built from the cache folder, the
 * info's name and a revision number, usually the published revision stored in Prefs.
 * readLatestVersion opens the published file only long enough to read its meta version, then
 * closes it. findNextRevision picks an unused revision number for a new file.
 * deleteStaleRevisions, which can also run on a background thread, removes files with lower
 * revision numbers, and clearCache empties the whole cache folder.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.FileUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.shop.service.DebugService;

import java.io.File;

public class StaticDB extends SqliteDB {

  /**
   * Each constant's raw value names its database, and getDbName appends "_db", so REGION gives
   * "region_db".
   */
  public enum StaticDBType {

    APP("app"),
    REGION("region"),
    STORE("store");

    private String rawValue;

    StaticDBType(String rawValue) {
      this.rawValue = rawValue;
    }

    @NonNull
    public String getDbName() {
      final StringBuilder builder = new StringBuilder();
      return builder.append(rawValue).append("_db").toString();
    }

    @NonNull
    public String getValue() {
      return rawValue;
    }
  }

  public StaticDB(@NonNull String tag, @NonNull File sqliteFile, @Nullable String passphrase) {
    super(tag, sqliteFile, null);
  }

  /*
   * Synchronously deletes the cached revisions that are lower than the given revision.
   */
  static void deleteStaleRevisions(StaticDBInfo info, int revision) {
    File cacheFolder = new File(getInfoFolderPath(info));
    boolean exists = cacheFolder.exists();
    boolean directory = cacheFolder.isDirectory();

    // A missing info folder, or a path that is not a directory, means there is nothing to delete.
    if (!exists || !directory) {
      return;
    }

    for (File cachedFile : cacheFolder.listFiles()) {
      String name = cachedFile.getName();

      if (!name.endsWith(".sqlite")) {
        continue;
      }

      try {
        // The revision is the text before the first dot, taken after the last underscore if there
        // is one. "12.sqlite" gives 12 and "app_7.sqlite" gives 7, so with revision 15 both are
        // deleted while 15.sqlite and higher are kept.
        String revisionString = name.substring(0, name.indexOf("."));
        int lastIndex = revisionString.lastIndexOf("_");

        if (lastIndex > -1) {
          revisionString = revisionString.substring(lastIndex + 1);
        }

        int cachedRevision = Integer.valueOf(revisionString);

        if (cachedRevision >= revision) {
          continue;
        }

        // A failed delete is logged for that file only, and the loop goes on with the remaining
        // files.
        try {
          FileUtil.delete(cachedFile);
        } catch (Exception e) {
          Logger.e(
              StaticDB.class.getSimpleName(),
              "Error deleting "
                  + cacheFolder
                  + "/"
                  + name
                  + ": "
                  + e.getMessage(),
              e);
        }
      } catch (NumberFormatException | IndexOutOfBoundsException e) {
        // A name whose revision part is not an integer is logged and skipped without being
        // deleted; for example "a.b.sqlite" yields "a".
        Logger.e(StaticDB.class.getSimpleName(), e.getMessage(), e);
      }
    }
  }

  /**
   * Runs the same deletion on a new thread that is never joined, so the caller returns before any
   * file is removed.
   */
  static void deleteStaleRevisionsAsync(@NonNull final StaticDBInfo info, final int revision) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        deleteStaleRevisions(info, revision);
      }
    }).start();
  }

  @Nullable
  private static String ensureCacheFolder() {
    try {

      // Under unit tests the relative folder "static" is used; otherwise FileUtil.getCacheFile
      // supplies the path. Any exception is logged and gives null.
      if (DebugService.instance.isRunningUnitTests()) {
        FileUtil.ensureDirectory("static");

        return "static";
      } else {
        return FileUtil.getCacheFile("static");
      }

    } catch (Exception e) {
      Logger.e(StaticDB.class.getSimpleName(), "Failed to create cache folder:", e);
    }

    return null;
  }

  @NonNull
  public static String getInfoFolderPath(@NonNull StaticDBInfo info) {
    // Calls ensureCacheFolder every time, so the cache folder is created as a side effect, and the
    // result has the form "<cache>/<info name>".
    String cacheFolder = ensureCacheFolder();
    return cacheFolder + "/" + info.getName();
  }

  @Nullable
  public static String readLatestVersion(@NonNull StaticDBInfo info) {
    // Uses the revision published in Prefs. If that file does not exist, null is returned and no
    // database is opened.
    int revision = Prefs.getInstance().getPublishedRevision(info);
    String revisionPath = getRevisionPath(info, revision);
    File dbFile = new File(revisionPath);
    String handleVersion = null;

    if (dbFile.exists()) {
      // The type's db name serves as the tag. The database is closed right after getPassphrase
      // reads its meta version.
      StaticDB staticDB = new StaticDB(info.getType().getDbName(), dbFile, null);
      staticDB.open();
      handleVersion = staticDB.getPassphrase();
      staticDB.close();
    }

    return handleVersion;
  }

  @Nullable
  static String getCurrentDbPath(@NonNull StaticDBInfo info) {
    int currentRevision = Prefs.getInstance().getPublishedRevision(info);
    String dbPath = null;

    // A published revision of 0 is treated as nothing published, so null is returned instead of a
    // path.
    if (currentRevision != 0) {
      dbPath = getRevisionPath(info, currentRevision);
    }

    return dbPath;
  }

  /*
   * Finds the next revision after startFrom that has no database file yet.
   */
  @Nullable
  public static Integer findNextRevision(@NonNull StaticDBInfo info, int startFrom) {
    // Creates the info folder if it is absent; a failed mkdirs or an exception logs an error and
    // returns null.
    File cacheFolder = new File(ensureCacheFolder(), info.getName());

    if (!cacheFolder.exists()) {
      try {
        if (!cacheFolder.mkdirs()) {
          Logger.e(StaticDB.class.getSimpleName(), "Failed to create directory");
          return null;
        }
      } catch (Exception e) {
        Logger.e(StaticDB.class.getSimpleName(), "Failed to create directory", e);
        return null;
      }
    }

    int rev = 0;

    // Tries startFrom+1 through startFrom+99. With startFrom 5 it checks 6.sqlite up to 104.sqlite
    // and returns the first that does not exist, or null if all 99 exist.
    for (int i = 1; i < 100; i++) {
      rev = startFrom + i;
      File dbFile = new File(cacheFolder, String.valueOf(rev) + ".sqlite");

      if (!dbFile.exists()) {
        return rev;
      }

    }

    Logger.e(
        StaticDB.class.getSimpleName(),
        "Could not find an empty revision after " + String.valueOf(startFrom));
    return null;
  }

  @NonNull
  public static String getRevisionPath(@NonNull StaticDBInfo info, int revision) {
    // Produces the same "<cache>/<name>/<revision>.sqlite" layout that deleteStaleRevisions parses
    // back into numbers.
    return getInfoFolderPath(info) + "/" + String.valueOf(revision) + ".sqlite";
  }

  /*
   * Attempts to clear the cache folder
   */
  static void clearCache() {
    try {
      String cacheFolder = ensureCacheFolder();
      if (cacheFolder != null) {
        // Deletes what is inside the cache folder, including every info folder. Errors are only
        // logged.
        FileUtil.deleteContents(new File(cacheFolder));
      }
    } catch (Exception e) {
      Logger.e(StaticDB.class.getSimpleName(), Logger.currentMethodName(), e);
    }
  }

  @Override
  public String getPassphrase() {
    // The database must be opened before this is called, as readLatestVersion does. The result is
    // the version value from the first row of the meta table.
    if (!opened) {
      Logger.e(
          StaticDB.class.getSimpleName(),
          "SQLite DB is not open. requires to be explicitly opened first."
      );
      return null;
    }

    return queryString("SELECT version FROM meta LIMIT 1");
  }
}
