/*
 * Reports network changes to one static listener, with a connected flag that isConnected reads
 * from the system's active network rather than from the broadcast intent; isConnected can also be
 * called on its own at any time.
 */
package evvito.adoniashop.ch.evvito.utils;

import evvito.adoniashop.ch.evvito.AppController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells connectivityReceiverListener, when one is set, about each network change it receives.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener serves every receiver instance; setting it replaces the previous
     * one, and null leaves broadcasts unreported.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    /**
     * True when a network is connected or connecting.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppController.sharedInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network at all gives false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
