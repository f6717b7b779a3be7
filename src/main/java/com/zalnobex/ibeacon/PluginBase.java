package com.zalnobex.ibeacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class PluginBase {

    protected boolean logging;

    // Remember whether the plugin should log
    protected void init(boolean showLog)
    {
        logging = showLog;
    }

    // The game's activity, which Unity hands to its plugins
    protected Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    // Bytes as "0x" and two hex digits a byte, which Beacon.Builder parses back into the same bytes
    protected String byteArrayToString(byte[] bytes)
    {
        StringBuilder hex = new StringBuilder("0x");

        // %02x turns a negative byte into its unsigned value, so {0x2f, -66} gives "0x2fbe"; an
        // empty array gives "0x".
        for (byte b : bytes)
            hex.append(String.format("%02x", b));

        return hex.toString();
    }
}
