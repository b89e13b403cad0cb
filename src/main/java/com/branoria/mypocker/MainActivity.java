/*
 * Starts the Capacitor bridge, registering MypockerLjud before super.onCreate so the bridge
 * includes it.
 */
package com.branoria.mypocker;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle sparat) {
        registerPlugin(MypockerLjud.class);
        super.onCreate(sparat);
    }
}
