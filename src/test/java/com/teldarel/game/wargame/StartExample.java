/*
 * Nothing is asserted: the run passes unless a call throws, and the printed log is its output.
 */
package com.teldarel.game.wargame;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity's part and no more. Launches MainActivity, calls the plug-in as the game's script
 * would (-Dskus=ids, -Dpay=id), and shows every log line, so what reached PluginManager is seen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() {
        // Set before setup, so the activity's own log lines are printed too.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("started: " + UnityPlayer.currentActivity);
        GoogleIAPPlugin.getInstance().init(System.getProperty("skus", "gem_10,gem_50"));
        // buyerPays is not set here, so the stub cancels this payment and the log shows
        // OnPayFailed(cancel).
        GoogleIAPPlugin.getInstance().pay(System.getProperty("pay", "gem_10"), "");
        GoogleIAPPlugin.getInstance().testMessage();
        // Destroying the activity closes the billing connection and drops the plug-in instance.
        game.destroy();
    }
}
