/*
 * Sends Unity messages to a GameObject named PluginManager, each to its matching method:
 * OnMessage, OnPay, OnPayFailed and OnInit. The scene must contain that object with those methods
 * for any message to arrive.
 */
package com.teldarel.game.wargame;

import com.unity3d.player.UnityPlayer;

public class UnityHelper {
    public static void AndroidToUnityOnMessage(String msg){
        UnityPlayer.UnitySendMessage("PluginManager", "OnMessage", msg);
    }
    public static void AndroidToUnityOnPay(String originalJson){
        UnityPlayer.UnitySendMessage("PluginManager", "OnPay", originalJson);
    }
    public static void AndroidToUnityOnPayFailed(String msg){

        UnityPlayer.UnitySendMessage("PluginManager", "OnPayFailed", msg);
    }
    public static void AndroidToUnityOnInit(String msg){

        UnityPlayer.UnitySendMessage("PluginManager", "OnInit", msg);
    }
}
