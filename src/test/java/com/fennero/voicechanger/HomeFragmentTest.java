/*
 * Robolectric tests of the home screen's drawer, header buttons and promoted-app slots, run
 * against MainActivity. Before each test a local HTTP server on a free port serves APPS and
 * AppPaths.APPS_URL is pointed at it, so the promo list comes from a fixed body; after each test
 * the activity is taken through destroy and the server is stopped.
 */
package com.fennero.voicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.elsavik.promo.CrossAppDialog;
import com.gallanex.util.AppPaths;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import sgr.sghysdv.msdgr.R;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Five lines, one not JSON, with prios 2, 9, 1 and 5 out of order, so that sorting rather than
     * line order decides the slots.
     */
    private static final String APPS = "{\"prio\": 2, \"title\": \"Two\", \"id\": \"app.two\", \"icon_url\": \"\"}\n"
            + "{\"prio\": 9, \"title\": \"Nine\", \"id\": \"app.nine\", \"icon_url\": \"\"}\n"
            + "not json\n"
            + "{\"prio\": 1, \"title\": \"One\", \"id\": \"app.one\", \"icon_url\": \"\"}\n"
            + "{\"prio\": 5, \"title\": \"Five\", \"id\": \"app.five\", \"icon_url\": \"\"}\n";
    private HttpServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void serveApps() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apps", exchange -> {
            // The body is ASCII, so its char count equals the byte count the header declares.
            exchange.sendResponseHeaders(200, APPS.length());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APPS.getBytes());
            }
        });
        server.start();
        AppPaths.APPS_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/apps";
        TestApp.storage();
    }

    @After
    public void close() {
        // Finishing the lifecycle runs MainActivity.onDestroy, which clears the shared
        // interstitial before the next test.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        // Returns the intent the click started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerAndHeaderActionsDoWhatTheySay() throws Exception {
        controller = TestApp.launch();
        activity = controller.get();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // The drawer starts opening (its animation does not run here).
        click(R.id.ivNavi);
        // The field is private to the support library, so it is read by reflection.
        int openState = ReflectionHelpers.getField(drawer.getChildAt(1).getLayoutParams(), "openState");
        assertEquals(2, openState);

        // Both the star and the rate row open the store page of the app's own package.
        assertEquals("market://details?id=sgr.sghysdv.msdgr", click(R.id.ivStar).getDataString());
        assertEquals("market://details?id=sgr.sghysdv.msdgr", click(R.id.viewRate).getDataString());
        Intent feedback = click(R.id.viewFeedback);
        assertEquals("mailto:feedback@gallanex.example", feedback.getDataString());
        assertEquals("Voice Changer", feedback.getStringExtra(Intent.EXTRA_SUBJECT));

        click(R.id.viewInfo);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version: 1.3.8", ((TextView) about.findViewById(android.R.id.message)).getText().toString());

        click(R.id.viewLocationOfRecord);
        assertEquals(AppPaths.recordingDir, ShadowToast.getTextOfLatestToast());

        // The more-apps dialog is found by the tag showMoreApps gives it; unlike the exit dialog
        // it can be dismissed.
        click(R.id.viewTryMoreApp);
        TestApp.idleUntil(() -> true);
        CrossAppDialog moreApps = (CrossAppDialog) activity.getSupportFragmentManager().findFragmentByTag("more_apps");
        assertTrue(moreApps.isCancelable());
        assertEquals(View.GONE, moreApps.getView().findViewById(R.id.text_msg).getVisibility());

        // No ad is served here: the banner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void promoSlotsShowTheTopThreeByPrio() throws Exception {
        controller = TestApp.launch();
        activity = controller.get();
        // Waits until the first slot has text, since the list arrives after launch.
        TestApp.idleUntil(() -> !text(R.id.tvApp1).isEmpty());
        // Worked order: prios 9, 5 and 2 fill the slots and 1 is left out; Five comes after the
        // bad line, so that line is skipped rather than ending the read.
        assertEquals("Nine", text(R.id.tvApp1));
        assertEquals("Five", text(R.id.tvApp2));
        assertEquals("Two", text(R.id.tvApp3));
        // The second slot's click opens the store page for the id of the app shown there.
        assertEquals("market://details?id=app.five", click(R.id.viewApp2).getDataString());
    }

    @Test
    public void promoSlotsStayAsTheyAreOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is reported to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller = TestApp.launch();
        activity = controller.get();
        // Gives any background work time to run, so an empty slot below means nothing was loaded
        // rather than not yet.
        Thread.sleep(500);
        TestApp.idleUntil(() -> true);
        assertEquals("", text(R.id.tvApp1));
        click(R.id.viewApp1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
