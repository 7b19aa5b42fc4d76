/*
 * Unity's host activity. It passes activity results and its own destruction to the shared billing
 * plugin, and it can restart the app after a delay.
 */
package com.teldarel.game.wargame;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The plugin always returns false, so the superclass handles every result.
        if (!GoogleIAPPlugin.getInstance().onActivityResult(requestCode, resultCode, data)) {
            // not handled by the plugin, so let the activity handle it
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(GoogleIAPPlugin.TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection and drops the plugin singleton when the activity goes away.
        GoogleIAPPlugin.getInstance().onDestroy();

    }

    /**
     * The alarm must be set before the process is killed. For example, doRestart(2000) relaunches
     * the app's launch activity about two seconds after this call. An RTC alarm does not wake the
     * device, so it fires once the device is next awake.
     */
    public void doRestart(int delayMillis) {
        Log.d("Unity","========restart "+delayMillis);
        //create a pending intent so the application is restarted after the process is killed
        PendingIntent mPendingIntent = PendingIntent
                .getActivity(this, 0, getPackageManager().getLaunchIntentForPackage(getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, mPendingIntent);
        //kill the application
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
