/*
 * Publishes the progress of updates to the static databases. The static methods startUpdate,
 * reportProgress, finishUpdate and reportDebug each build a status for one StaticDBType and pass
 * it to every registered listener. The constructor also stores that status as the latest one for
 * its type. An update that finishes without an error also records the time it finished. Both
 * shared maps are static and each is guarded by its own fair semaphore.
 */
package com.veldevan.shop.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Notifier;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class DBStatus {
    /*--------------------------------------------------------------------------*
     * Enums
     *--------------------------------------------------------------------------*/
    public enum StatusType {
        UPDATE_STARTED,
        UPDATE_FINISHED,
        DOWNLOAD_PROGRESS,
        DEBUG,
    }

	/*--------------------------------------------------------------------------*
	 * Static Variables
	 *--------------------------------------------------------------------------*/
	private static Semaphore statusLock = new Semaphore(1, true);
	/**
	 * Latest status for each database type, replaced by every new status for that type.
	 */
	private static Map<StaticDB.StaticDBType, DBStatus> statusByType = new HashMap<>();
	private static Semaphore dateLock = new Semaphore(1, true);
	/**
	 * Time of the most recent update that finished without an error, kept for each database type.
	 */
	private static Map<StaticDB.StaticDBType, Date> finishedDates = new HashMap<>();

	private static final Notifier<DBStatusListener> listeners = new Notifier<>();

	public static void finishUpdate(@NonNull final StaticDB.StaticDBType dbType, @Nullable final AppError error, boolean forced) {
		// A finished update always reports progress 1, whether or not it failed.
		DBStatus status = new DBStatus(dbType, StatusType.UPDATE_FINISHED, error, null, 1F, forced);
		status.notifyListeners();
	}

	private void notifyListeners() {
		// Every listener receives this same status instance.
		listeners.notifyTargets(new Notifier.NotificationRunnable() {
			@Override
			public void onNotify(@NonNull Object listener) {
				((DBStatusListener) listener).onStatusChanged(DBStatus.this);
			}
		});
	}

	public static void reportDebug(@Nullable final String message, @NonNull final StaticDB.StaticDBType dbType) {
		DBStatus status = new DBStatus(dbType, StatusType.DEBUG, null, message, 0, false);
		status.notifyListeners();
	}

	public static void reportProgress(final float progress, @NonNull final StaticDB.StaticDBType dbType) {
		DBStatus status = new DBStatus(dbType, StatusType.DOWNLOAD_PROGRESS, null, null, progress, false);
		status.notifyListeners();
	}

	public static void startUpdate(@NonNull final StaticDB.StaticDBType dbType) {
		DBStatus status = new DBStatus(dbType, StatusType.UPDATE_STARTED, null, null, 0, false);
		status.notifyListeners();
	}

	private DBStatus(@NonNull final StaticDB.StaticDBType type, @NonNull final StatusType statusType, @Nullable final AppError error, @Nullable final String message, final float progress, final boolean forced) {
		super();

		this.type = type;
        this.statusType = statusType;
		this.error = error;
		this.progress = progress;
		this.forced = forced;

		// Building a status records it, so it is the latest for its type before any listener runs.
		// If the wait for the lock is interrupted, the map keeps its old entry and the error is
		// logged.
		try{
			statusLock.acquire();
			statusByType.put(type, this);
			statusLock.release();

		} catch(InterruptedException ex) {
			Logger.e("DBStatus", ex.getMessage(), ex);
		}

		// Only an update that finishes without an error stamps the date, so a failed update keeps
		// the time of the earlier success.
		if (statusType == StatusType.UPDATE_FINISHED && error == null) {

			try{
				dateLock.acquire();
				finishedDates.put(type, new Date());
				dateLock.release();

			} catch(InterruptedException ex) {
				Logger.e("DBStatus", ex.getMessage(), ex);
			}
		}
	}

	/*--------------------------------------------------------------------------*
	 * Listeners
	 *--------------------------------------------------------------------------*/

	public static void addListener(@NonNull final DBStatusListener listener) {
		listeners.register(listener);
	}

	public static void removeListener(@NonNull final DBStatusListener listener) {
		listeners.unregister(listener);
	}

	/*--------------------------------------------------------------------------*
	 * Dynamic Properties
	 *--------------------------------------------------------------------------*/
	public final StaticDB.StaticDBType type;
    public final StatusType statusType;
    @Nullable public final AppError error;
    public final float progress;
    public final boolean forced;

	/**
	 * Implemented by anything that registers through addListener and is called once for each
	 * status.
	 */
	public interface DBStatusListener {
		void onStatusChanged(@NonNull final DBStatus status);
	}

}
