package com.welrilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a device does and calls the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected VaultNativeBridge bridge;
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (VaultNativeBridge) shadowOf(webView).getJavascriptInterface("VaultNative");
    }

    @After
    public void stopBridgeThread() {
        bridgeThread.shutdownNow();
    }

    /** Runs a bridge call on the bridge thread, as the page does, idling the UI thread meanwhile. */
    protected <T> T onBridgeThread(Callable<T> call) throws Exception {
        Future<T> future = bridgeThread.submit(call);
        while (!future.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return future.get();
    }

    protected JSONObject call(Callable<String> call) throws Exception {
        return new JSONObject(onBridgeThread(call));
    }
}
