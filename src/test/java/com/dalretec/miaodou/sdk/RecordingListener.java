/*
 * Implements MDActionListener for the tests by turning each callback into one string in events, so
 * a test can check the whole sequence with a single assertEquals. startAgent does the setup the
 * tests share. It points HTTP at the given ServerStandIn and prepares the device and app key. Then
 * it calls init, registerBluetooth and setMDActionListener in that order and returns the listener
 * it installed.
 */
package com.dalretec.miaodou.sdk;

import android.app.Activity;

import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.stubs.HostApp;
import com.dalretec.miaodou.stubs.ServerStandIn;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host app's listener: each callback as a line, e.g. "onError 1008 -2018". */
public class RecordingListener implements MDActionListener {
    /** Starts the SDK as a host app's Activity does, on a device set up by the host part. */
    public static RecordingListener startAgent(ServerStandIn server, String appKey) {
        // The proxy, device and meta-data are set before init and registerBluetooth, the first SDK
        // calls, so anything those calls read or send already finds them.
        HostApp.useServer(server);
        HostApp.setUpDevice();
        HostApp.setAppKey(appKey);
        MiaodouKeyAgent.init(HostApp.app());
        MiaodouKeyAgent.registerBluetooth(Robolectric.buildActivity(Activity.class).setup().get());
        RecordingListener listener = new RecordingListener();
        MiaodouKeyAgent.setMDActionListener(listener);
        return listener;
    }

    /**
     * A CopyOnWriteArrayList lets a test read or clear the list inside runUntil while callbacks,
     * on whatever thread the SDK uses, add to it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile List<BigSurprise> surprises;

    @Override public void scaningDevices() { events.add("scaningDevices"); }
    @Override public void findAvaliableKey(MDVirtualKey key) { events.add("findAvaliableKey " + key.address); }
    @Override public void onComplete(int action, MDVirtualKey key) { events.add("onComplete " + action + " " + key.address); }
    @Override public void onError(int action, int errorCode) { events.add("onError " + action + " " + errorCode); }
    /**
     * Records nothing, so an error reported together with its key never appears in events; only
     * the two-argument onError does.
     */
    @Override public void onError(int action, int errorCode, MDVirtualKey key) { }
    @Override public void onDisconnect() { events.add("onDisconnect"); }

    @Override
    public void onOpendoorGetSurpirsed(List<BigSurprise> list) {
        surprises = list;
        events.add("onOpendoorGetSurpirsed " + (list == null ? "null" : list.size()));
    }
}
