/*
 * Tracks whether the device has a connection and broadcasts changes to listeners held in one
 * static Notifier. A connectivity broadcast receiver is registered with the application context
 * when the first listener is added and unregistered when the last one is removed; each
 * connectivity broadcast reads the active network and calls updateStatus. updateStatus keeps the
 * last connected state in an AtomicReference and notifies only when that state flips, passing
 * every listener one NetworkStatus snapshot of the connected and WiFi flags.
 */
package com.veldevan.shop.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Notifier;
import com.veldevan.shop.Controller;

import java.util.concurrent.atomic.AtomicReference;

/**
 Wrapper class to hold status and manage notifications.
 */
public class NetworkStatus {
    /** Status listener; registered with the listeners notifier. **/
    public interface Listener {
        void onNetworkStatusChanged(@NonNull NetworkStatus status);
    }

    /** Whether connection is available; part of NetworkStatus. */
    private boolean connected;

    /** Whether device appears to be connected to WiFi; part of NetworkStatus. */
    private boolean onWifi;

    /**
     * Counts an active WiFi network as connected even when isNetworkAvailable returns false, and
     * ignores intents with any other action.
     */
    private static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                boolean onWiFi = isWifiConnected();
                updateStatus(onWiFi || isNetworkAvailable(), onWiFi);
            }
        }
    };

    /**
     * Unknown is the starting value, so the first updateStatus call always differs from it and
     * notifies, whichever state it reports.
     */
    private enum ConnectionStatus {
        Unknown,
        Connected,
        Disconnected
    }
    private static final AtomicReference<ConnectionStatus> connectionStatus =
            new AtomicReference<>(ConnectionStatus.Unknown);

    private static final Notifier<Listener> listeners = new Notifier<>();

    private NetworkStatus(boolean isConnected, boolean isOnWifi) {
        connected = isConnected;
        onWifi = isOnWifi;
    }

    /**
     * Check if network is available or not.
     * @return true is network available, false otherwise
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)Controller.getInstance().getApplicationContext()
                .getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // getActiveNetworkInfo gives null when there is no default network, and
        // isConnectedOrConnecting also counts a link that is still being set up as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Check if Wifi connected or not.
     * @return true is wifi connected, false otherwise
     */
    public static boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager)Controller.getInstance().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        // Checks only the type of the active network, not whether that network is connected.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @SuppressWarnings("WeakerAccess")
    public static void updateStatus(boolean isConnected, final boolean isOnWifi) {
        final ConnectionStatus newConnectionStatus = isConnected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected;
        // Compares only the connected state: moving from mobile data to WiFi while staying
        // connected sends no notification, since both map to Connected.
        if (connectionStatus.get() == newConnectionStatus) {
            // Do nothing
            return;
        }

        connectionStatus.set(newConnectionStatus);
        // Built after the new state is stored, and final so the runnable hands this one snapshot
        // to every listener.
        final NetworkStatus status = new NetworkStatus(isConnected, isOnWifi);
        Logger.d("NetworkStatus", status.toString());
        listeners.notifyTargets(new Notifier.NotificationRunnable() {
            @Override
            public void onNotify(@NonNull Object listenerObj) {
                ((Listener) listenerObj).onNetworkStatusChanged(status);
            }
        });
    }

    public static void addListener(@NonNull Listener listener) {
        listeners.register(listener);
        // The check runs after the listener is added, so the count is 1 only for the first
        // listener, and the receiver is registered once however many listeners follow.
        if (listeners.countTargets() == 1) { // This is the first listener, register the network listener.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Controller.getInstance().getApplicationContext().registerReceiver(connectivityReceiver, filter);
        }
    }

    public static void removeListener(@NonNull Listener listener) {
        listeners.unregister(listener);
        // Unregisters the receiver once the count reaches zero; the next addListener registers it
        // again.
        if (listeners.countTargets() == 0) { // This is the last listener, unregister the network listener.
            Controller.getInstance().getApplicationContext().unregisterReceiver(connectivityReceiver);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public String toString() {
        // The default Object text is followed directly by the state, with no separator, and " on
        // WiFi" is added when on WiFi.
        StringBuilder stringBuilder = TextUtils2.newBuilderWithString(super.toString()).append(connected ? "Connected" : "Disconnected");
        return onWifi ? stringBuilder.append(" on WiFi").toString() : stringBuilder.toString();
    }
}
