/*
 * Links an activity to MyService. The activity passes in its context, and StartCheckerService then
 * registers this receiver for the service's action and starts the service. Each broadcast adds its
 * AddedCount to currentScoreBuilt, which GetBuiltScore returns and then resets.
 */
package com.example.bgcountlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class ResponseBroadcastReceiver extends BroadcastReceiver {

    static Context myActivity;
    static ResponseBroadcastReceiver myReceiver;
    public int currentScoreBuilt = 0;

    public static void receiveActivityInstance(Context tempActivity) {
        myActivity = tempActivity;

        Log.d("CountStep", "Given the activity " + myActivity);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void StartCheckerService() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.bgcountlibrary.MyService");
        // Unregisters the earlier instance so that only the latest one receives the broadcasts.
        if (myReceiver != null) {
            myActivity.getApplicationContext().unregisterReceiver(myReceiver);
        }
        myReceiver = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a flag is required; RECEIVER_NOT_EXPORTED accepts only broadcasts from
            // this app.
            myActivity.getApplicationContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            myActivity.getApplicationContext().registerReceiver(this, filter);
        }

        Intent serviceIntent = new Intent(myActivity, MyService.class);
        myActivity.startForegroundService(serviceIntent);

        Log.d("CountStep", "Start the service");
    }

    public static void StopCheckerService(){
        Log.d("CountStep", "Intent has been received!");

        Intent serviceIntent = new Intent(myActivity, MyService.class);
        myActivity.stopService(serviceIntent);
        if (myReceiver != null) {
            myActivity.getApplicationContext().unregisterReceiver(myReceiver);
            myReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //Get the added number from the sent intent
        Log.d("CountStep", "Intent has been received!");
        // A broadcast without the extra adds 0.
        currentScoreBuilt += intent.getIntExtra("AddedCount", 0);

        Log.d("CountStep", "Current score built to " + currentScoreBuilt);
    }

    public int GetBuiltScore() {
        // Three shakes followed by a call return 3, and the next call returns 0 until more
        // broadcasts arrive.
        int tempScore = currentScoreBuilt;
        currentScoreBuilt = 0;

        return tempScore;
    }
}
