/*
 * Checks the network bridge calls against a fake active network set by the base class's network
 * helper. It covers the state string, the Wi-Fi settings prompt, and calls that go straight to Lua
 * on Wi-Fi but prompt first otherwise.
 */
package com.ci123.happybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;

public class NetworkTest extends HappybabyTestBase {

    @Test
    public void networkState() {
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals("wifi", Happybaby.bridge_get_network_state());
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals("mobile", Happybaby.bridge_get_network_state());
        // A connected type that is neither Wi-Fi nor mobile reports unknown.
        network(ConnectivityManager.TYPE_ETHERNET);
        assertEquals("unknown", Happybaby.bridge_get_network_state());
        network(-1);
        assertEquals("noconnect", Happybaby.bridge_get_network_state());
    }

    @Test
    public void settingDialogOpensWifiSettings() {
        Happybaby.bridge_show_network_setting();
        idle();
        assertTrue(latestDialog().isShowing());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void networkDialogCallsLuaAtOnceOnWifiElsePrompts() throws Throwable {
        network(ConnectivityManager.TYPE_WIFI);
        Happybaby.bridge_check_network_dialog(7);
        assertEquals("7()", lua().get(0));
        // On Wi-Fi the callback with id 7 runs at once and no dialog is created.
        assertNull(latestDialog());

        network(ConnectivityManager.TYPE_MOBILE);
        // Off Wi-Fi the call is made from another thread, as Lua makes it, and the prompt holds
        // the callback until the positive button is pressed.
        fromLua(() -> Happybaby.bridge_check_network_dialog(8));
        // A size still of 1 shows that nothing reached Lua before the click.
        assertEquals(1, lua().size());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("8()", lua().get(1));
    }

    @Test
    public void versionCheckWithoutNetworkAlertsInsteadOfAskingLua() {
        network(-1);
        Happybaby.bridge_check_version(1);
        idle();
        assertTrue(latestDialog().isShowing());
        // With no connection the no-network dialog shows and Lua is not asked.
        assertTrue(lua().isEmpty());

        latestDialog().dismiss();
        network(ConnectivityManager.TYPE_MOBILE);
        Happybaby.bridge_check_version(1);
        idle();
        // The dismissed earlier dialog is still the latest one, so not showing means no new dialog
        // was opened.
        assertFalse(latestDialog().isShowing());
        assertEquals("Raw_check_online_version(1)", lua().get(0));
    }

    @Test
    public void extraAppDownloadPromptsOnlyOffWifi() throws Throwable {
        network(ConnectivityManager.TYPE_MOBILE);
        fromLua(() -> Happybaby.bridge_download_extra_app("http://127.0.0.1:1/extra.apk", 3));
        assertEquals("当前使用的不是WIFI，下载将消耗流量，是否继续下载？", message(latestDialog()));

        latestDialog().dismiss();
        network(ConnectivityManager.TYPE_WIFI);
        Happybaby.bridge_download_extra_app("http://127.0.0.1:1/extra.apk", 3);
        // On Wi-Fi the download goes ahead without a new prompt, so the latest dialog is still the
        // dismissed one.
        assertFalse(latestDialog().isShowing());
    }
}
