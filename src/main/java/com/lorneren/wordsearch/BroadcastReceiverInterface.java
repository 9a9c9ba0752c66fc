/*
 * A callback that UABroadcastReceiver hands each received broadcast to, with its context and
 * intent.
 */
package com.lorneren.wordsearch;

import android.content.Context;
import android.content.Intent;

public interface BroadcastReceiverInterface {
    void  onReceive(Context context, Intent intent);
}
