/*
 * Launches the Capacitor bridge activity, registering both native plugins before super.onCreate so
 * the bridge is built with them.
 */
package com.galritro.sop;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(UrcaNativePlugin.class);
    registerPlugin(UrcaSqlitePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
