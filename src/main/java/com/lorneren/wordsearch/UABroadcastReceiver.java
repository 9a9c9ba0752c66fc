/*
 * Forwards each received broadcast to a static callback after a 300 ms delay posted on a Handler.
 * The callback is set through setReceiver. It is checked before posting and again when the delayed
 * task runs, so clearing it in between drops the event.
 */
package com.lorneren.wordsearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class UABroadcastReceiver extends BroadcastReceiver {
    public static BroadcastReceiverInterface anInterface;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if(anInterface != null){

            new Handler().postDelayed(new Runnable(){
                public void run() {
                    if(anInterface != null){
                        anInterface.onReceive(context,intent);
                    }

                }
            }, 300);


        }
    }

    public static void setReceiver(BroadcastReceiverInterface _anInterface){
        anInterface = _anInterface;
    }
}
