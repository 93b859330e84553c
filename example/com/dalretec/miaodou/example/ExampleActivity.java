/*
 * Runs a two-step door opening through the SDK and records its progress so a caller can poll it.
 * onCreate registers the listener, builds one key from each intent extra, sets both as the agent's
 * key list and opens the BLE key first. When the BLE key completes, the listener asks for
 * promotions and opens the classic key. isDone turns true once two completions and the promotions
 * callback have both arrived.
 */
package com.dalretec.miaodou.example;

import android.app.Activity;
import android.os.Bundle;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Arrays;
import java.util.List;

/**
 * A host app's Activity using the SDK: it opens the door with a BLE key, asks for promotions,
 * then opens with a classic key. Its key strings come from the app's own server, here as extras.
 */
public class ExampleActivity extends Activity {
    /**
     * These are the extra names under which the launching Intent passes each key string to
     * makeVirtualKey.
     */
    public static final String EXTRA_BLE_KEY = "bleKey";
    public static final String EXTRA_CLASSIC_KEY = "classicKey";

    private MDVirtualKey bleKey;
    private MDVirtualKey classicKey;
    /**
     * The listener writes these and isDone reads them. completed counts every onComplete, whatever
     * the key.
     */
    private volatile int completed;
    private volatile boolean promotionsShown;

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    private final MDActionListener listener = new MDActionListener() {
        @Override
        public void scaningDevices() {
            print("scaningDevices");
        }

        @Override
        public void findAvaliableKey(MDVirtualKey key) {
            print("findAvaliableKey " + key.name);
        }

        @Override
        public void onComplete(int action, MDVirtualKey key) {
            print("onComplete " + action + " " + key.name + " (" + key.address + ")");
            completed++;
            // This is a reference comparison, so the chain goes on only when the callback hands
            // back the very object built in onCreate. The classic key's own completion is only
            // counted.
            if (key == bleKey) {
                // The third argument is the current time in milliseconds, as a decimal string.
                MiaodouKeyAgent.getSurprise(key.userId, key.community, String.valueOf(System.currentTimeMillis()));
                MiaodouKeyAgent.openDoor(classicKey);
            }
        }

        @Override
        public void onError(int action, int errorCode) {
            print("onError " + action + " " + errorCode);
        }

        @Override
        public void onError(int action, int errorCode, MDVirtualKey key) {
        }

        @Override
        public void onOpendoorGetSurpirsed(List<BigSurprise> promotions) {
            if (promotions != null) {
                for (BigSurprise promotion : promotions) {
                    print("promotion: " + promotion.title + " - " + promotion.content + " " + promotion.url);
                }
            }
            // A null list prints none but still sets promotionsShown, so isDone does not wait for
            // actual promotions.
            print("onOpendoorGetSurpirsed " + (promotions == null ? "none" : promotions.size()));
            promotionsShown = true;
        }

        @Override
        public void onDisconnect() {
            print("onDisconnect");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MiaodouKeyAgent.init(this);
        // The listener is set before the first openDoor, so no callback from that call is missed.
        MiaodouKeyAgent.setMDActionListener(listener);
        MiaodouKeyAgent.registerBluetooth(this);

        bleKey = MiaodouKeyAgent.makeVirtualKey(this, "user-1", "Front gate", "c1",
                getIntent().getStringExtra(EXTRA_BLE_KEY));
        classicKey = MiaodouKeyAgent.makeVirtualKey(this, "user-1", "Garage", "c1",
                getIntent().getStringExtra(EXTRA_CLASSIC_KEY));
        MiaodouKeyAgent.keyList = Arrays.asList(bleKey, classicKey);

        MiaodouKeyAgent.openDoor(bleKey, true);
    }

    public boolean isDone() {
        // This needs exactly two completions; a third would keep it false.
        return completed == 2 && promotionsShown;
    }

    @Override
    protected void onDestroy() {
        // The agent is unregistered before the Activity's own teardown runs.
        MiaodouKeyAgent.unregisterMiaodouAgent();
        super.onDestroy();
    }
}
