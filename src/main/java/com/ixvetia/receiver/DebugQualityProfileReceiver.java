/*
 * Broadcast receiver that forwards every received intent unchanged to the activity's
 * requestDebugQualityProfile, using the activity passed at construction.
 */
package com.ixvetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DebugQualityProfileReceiver extends BroadcastReceiver {

    final MainActivity activity;

    DebugQualityProfileReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.requestDebugQualityProfile(intent);
    }
}
