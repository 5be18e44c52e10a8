/*
 * Hands every broadcast it receives to the listener given at construction, without reading the
 * intent or context.
 */
package com.pelvotix.androidstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Play's "purchases updated" broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener from the constructor makes each broadcast throw NullPointerException
        // here.
        listener.receivedBroadcast();
    }
}
