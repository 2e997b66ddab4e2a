package com.kochava.measurement.base;

import android.content.Context;

import app.consent.PayloadType;

import com.kochava.server.KochavaServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * Points the SDK at a fresh server stand-in for each test and shuts the SDK down after it. The main
 * looper runs on its own thread, as on a device, for the Play services tasks that complete there.
 */
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class ServerTestBase
{
    protected KochavaServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception
    {
        server = new KochavaServer();
        System.setProperty(PayloadType.SERVER_PROPERTY, server.url());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer()
    {
        Measurement.getInstance().shutdown(context, true);
        server.stop();
        System.clearProperty(PayloadType.SERVER_PROPERTY);
    }
}
