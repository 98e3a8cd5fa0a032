/*
 * Declares a Capacitor plugin named UrcaNative that adds no methods to the Plugin base.
 */
package com.galritro.sop;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "UrcaNative")
public class UrcaNativePlugin extends Plugin {}
