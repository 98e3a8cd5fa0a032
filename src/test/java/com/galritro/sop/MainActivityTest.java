package com.galritro.sop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class MainActivityTest {
  /** The host's WebView has no service worker support; a phone's answers with a controller. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // The stub hands every caller null settings and drops any client it is given.
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Starts MainActivity as a launcher does, on a host that has a WebView package installed. */
  static ActivityController<MainActivity> start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    // Set before the activity is built, so anything asking ShadowWebView for the current WebView
    // package during setup finds one.
    ShadowWebView.setCurrentWebViewPackage(webView);
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.galritro.sop");
    // A launcher entry resolving elsewhere fails here; a null launch intent would throw on
    // getComponent.
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // setup() runs create, start, postCreate, resume and visible, so the bridge exists once this
    // returns.
    return Robolectric.buildActivity(MainActivity.class, launch).setup();
  }

  @Test
  public void launcherStartsTheBridgeWithBothPlugins() {
    Bridge bridge = start().get().getBridge();
    assertNotNull(bridge.getPlugin("UrcaNative"));
    assertNotNull(bridge.getPlugin("UrcaSqlite"));
    // The shadow records loads without fetching, so this checks the URL the bridge asked for, not
    // a rendered page.
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }
}
