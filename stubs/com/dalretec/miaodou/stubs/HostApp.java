/*
 * The host part, which the Android system and a host app would do on a device; the tests and
 * the example share it. Robolectric is the host: this puts MIAODOU_APP_KEY into the app's
 * meta-data and points the system's HTTP proxy setting at the server stand-in on 127.0.0.1.
 * The SDK's own classes do all the rest.
 */
package com.dalretec.miaodou.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

public final class HostApp {
    public static final String APP_KEY = "app-key-0001";

    private HostApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host app's manifest meta-data MIAODOU_APP_KEY; null leaves it out. */
    public static void setAppKey(String appKey) {
        Bundle metaData = new Bundle();
        if (appKey != null) {
            metaData.putString("MIAODOU_APP_KEY", appKey);
        }
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** The system's proxy setting, which HttpRequester follows, pointed at the stand-in. */
    public static void useServer(ServerStandIn server) {
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getPort()));
        }
    }

    /** Runs the main looper until the condition holds or 10 s have passed; true if it holds. */
    public static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        ShadowLooper.idleMainLooper();
        return true;
    }
}
