/*
 * Runs GoogleIAPPlugin inside MainActivity under Robolectric, with the billing and Unity stubs
 * playing the Play Store and the engine. Each test starts the activity and calls init as the
 * game's script does, then checks two log records. One is the "Unity" tag, where the UnityPlayer
 * stub writes every message sent to PluginManager. The other is the plug-in's own TAG, whose lines
 * are counted by substring. BillingClient.buyerPays is static and the plug-in instance outlives a
 * single call, so each test's flag and activity are reset afterwards.
 */
package com.teldarel.game.wargame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** Each job of the plug-in and of MainActivity, run as the game runs them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPPluginTest {
    /**
     * The line the UnityPlayer stub logs for a successful init, in its gameObject.method(message)
     * form.
     */
    private static final String INIT = "PluginManager.OnInit(IAP init complete!)";
    /**
     * The activity of the current test, or null once a test has destroyed it itself.
     */
    private ActivityController<MainActivity> game;

    /** Starts MainActivity and calls init as the game's script does. */
    private GoogleIAPPlugin start() {
        // setup runs create, start and resume, so the activity is live before init is called.
        game = Robolectric.buildActivity(MainActivity.class).setup();
        // The stub's queryProductDetailsAsync returns details for each of these two ids.
        GoogleIAPPlugin.getInstance().init("gem_10,gem_50");
        return GoogleIAPPlugin.getInstance();
    }

    @After
    public void destroyGame() {
        // The flag is static and outlives this test instance, so a paying buyer would leak into
        // later tests without this reset.
        BillingClient.buyerPays = false;
        // Null when start was never called, or when the test already destroyed the activity.
        if (game != null) {
            game.destroy();
        }
    }

    /** What reached PluginManager, in order. */
    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        // Only the UnitySendMessage stub logs under this tag, so the list holds exactly the
        // messages sent to the game.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(GoogleIAPPlugin.TAG)) {
            // Substring match: one log line counts once, however often the text appears in it.
            count += item.msg.contains(text) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void launcherStartsMainActivityAsUnityPlayerActivity() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Building with the launch intent proves that the manifest entry itself yields an activity
        // that the UnityPlayerActivity stub registers as current.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void initConnectsAndReportsComplete() {
        start();
        assertEquals(Collections.singletonList(INIT), sent());
        // The stub's startConnection reports code 0 (OK) once, so exactly one setup line is
        // logged.
        assertEquals(1, logged("onBillingSetupFinished: 0"));
    }

    @Test
    public void initFindsTheProductDetails() {
        assertEquals(new HashSet<>(Arrays.asList("gem_10", "gem_50")), start().skuDetails.keySet());
        assertEquals(1, logged("Found 2 SkuDetails"));
    }

    @Test
    public void ownedPurchasesArePaidOnlyWhenPurchased() {
        GoogleIAPPlugin plugin = start();
        // State 1 is PURCHASED; the second purchase below has state 2, PENDING.
        Purchase paid = new Purchase("gem_10", "token-1", 1);
        plugin.onQueryPurchasesResponse(new BillingResult(0, ""), Arrays.asList(paid, new Purchase("gem_50", "token-2", 2)));
        // Only the PURCHASED one reaches the game, carrying its JSON unchanged; the pending one
        // just gets one log line.
        assertEquals(Arrays.asList(INIT, "PluginManager.OnPay(" + paid.getOriginalJson() + ")"), sent());
        assertEquals(1, logged("未完成购买-已挂起"));
    }

    @Test
    public void payNotPaidFailsWithCancel() {
        // buyerPays is off, so the stub's launchBillingFlow answers USER_CANCELED (1) with a null
        // list, which becomes OnPayFailed(cancel).
        start().pay("gem_10", "");
        assertEquals(Arrays.asList(INIT, "PluginManager.OnPayFailed(cancel)"), sent());
        assertEquals(1, logged("onPurchasesUpdated: 1 "));
    }

    @Test
    public void payPaidIsSentAndConsumed() {
        BillingClient.buyerPays = true;
        // With buyerPays on, the stub records a purchase under a random UUID token. Consuming that
        // token then succeeds, which gives the consumed log line.
        start().pay("gem_10", "");
        String pay = sent().get(1);
        // The token is random, so only the prefix up to it is compared.
        assertTrue(pay, pay.startsWith("PluginManager.OnPay({\"productId\":\"gem_10\",\"purchaseToken\":"));
        assertEquals(1, logged("被消耗掉了"));
    }

    @Test
    public void payForUnknownProductFailsWithAlert() {
        // init asked only for gem_10 and gem_50, so skuDetails holds no entry for "nope", and the
        // plug-in fails before any billing flow starts.
        start().pay("nope", "");
        String error = "Error launching purchase flow. Another async operation in progress";
        assertEquals(Arrays.asList(INIT, "PluginManager.OnPayFailed(" + error + ")"), sent());
        assertEquals("Error: " + error + ".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void testMessageReachesPluginManager() {
        start().testMessage();
        assertEquals(Arrays.asList(INIT, "PluginManager.OnMessage(test)"), sent());
    }

    @Test
    public void activityResultIsLeftToTheActivity() {
        start();
        // Activity.RESULT_OK is -1, as the expected log text shows; the second check proves the
        // plug-in did not claim the result.
        game.get().onActivityResult(GoogleIAPPlugin.RC_REQUEST, Activity.RESULT_OK, null);
        assertEquals(1, logged("onActivityResult(88888,-1,null"));
        assertEquals(0, logged("handled by IABUtil"));
    }

    @Test
    public void destroyEndsConnectionAndDropsInstance() throws Exception {
        start();
        game.destroy();
        // Cleared so that destroyGame does not destroy the activity a second time.
        game = null;
        assertEquals(1, logged("closing connection"));
        // Reflection because _instance is a private static field; null means the next getInstance
        // builds a new plug-in.
        Field instance = GoogleIAPPlugin.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        assertNull(instance.get(null));
    }

    @Test
    public void restartSetsAlarmForLaunchIntentAndKillsProcess() {
        start();
        // The trigger time is read from the clock inside doRestart, so it is bracketed by readings
        // taken on either side. For example, before=1000 and after=1002 allow a trigger from 2500
        // to 2502.
        long before = System.currentTimeMillis();
        game.get().doRestart(1500);
        long after = System.currentTimeMillis();
        AlarmManager alarms = (AlarmManager) game.get().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 1500 && alarm.getTriggerAtMs() <= after + 1500);
        // The alarm's PendingIntent must reopen MainActivity, so the game restarts after the
        // process is killed.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(game.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void disconnectedServiceIsConnectedAgain() {
        // The stub's startConnection always succeeds, so reconnecting logs a second OK setup line.
        start().onBillingServiceDisconnected();
        assertEquals(2, logged("onBillingSetupFinished: 0"));
    }

    @Test
    public void purchasesUpdatedFailsOnCodesFiveAndSevenOnly() {
        GoogleIAPPlugin plugin = start();
        // Code 0 with a null list sends nothing and logs only. Codes 5 (DEVELOPER_ERROR) and 7
        // (ITEM_ALREADY_OWNED) each send one OnPayFailed(fail).
        plugin.onPurchasesUpdated(new BillingResult(0, ""), null);
        plugin.onPurchasesUpdated(new BillingResult(5, ""), null);
        plugin.onPurchasesUpdated(new BillingResult(7, ""), null);
        assertEquals(Arrays.asList(INIT, "PluginManager.OnPayFailed(fail)", "PluginManager.OnPayFailed(fail)"), sent());
        assertEquals(1, logged("null purchase list"));
    }

    @Test
    public void productDetailsResponseKeepsWhatWasFound() {
        GoogleIAPPlugin plugin = start();
        // The map is replaced by what was found rather than merged: one detail leaves one key, and
        // a null list empties it.
        plugin.onProductDetailsResponse(new BillingResult(0, ""), Collections.singletonList(plugin.skuDetails.get("gem_10")));
        assertEquals(Collections.singleton("gem_10"), plugin.skuDetails.keySet());
        assertEquals(1, logged("Expected 2, Found 1 SkuDetails"));
        plugin.onProductDetailsResponse(new BillingResult(0, ""), null);
        assertTrue(plugin.skuDetails.isEmpty());
        assertEquals(1, logged("Expected 2, Found null"));
    }
}
