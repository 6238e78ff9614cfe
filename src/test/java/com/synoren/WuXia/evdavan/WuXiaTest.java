/*
 * Starts the WuXia activity under Robolectric against the shared in-process replacement server and
 * checks three things: what its start switches on and sends, how an uncaught exception is written
 * to disk and reported, and where the traffic-packet call leads. The server and its log host
 * outlive each test. setUp therefore counts the /a and /error records already there, and each test
 * reads only the records past those counts. setUp also saves the default uncaught exception
 * handler before the activity is built, and tearDown puts it back after every test.
 */
package com.synoren.WuXia.evdavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;

import com.baidu.mobstat.StatService;
import com.evdavan.sdk.AccountManager;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.TestSupport;
import com.evdavan.sdk.ui.cooperation.CooperationActivity;
import com.tortatix.sdk.core.LibCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import replacement.LogHost;
import replacement.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WuXiaTest {

    private LogHost log;
    /**
     * Number of /a records before this test's start, so the record this start sends sits at this
     * index.
     */
    private int starts;
    private int errors;
    private WuXia game;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void setUp() {
        ReplacementServer server = ReplacementServer.ensureStarted();
        server.users().registerApp(0, "YOUR_EVDAVAN_KEY");
        log = server.log();
        starts = log.records("/a").size();
        errors = log.records("/error").size();
        // StatService keeps static fields across tests, so this is reset before the start; the
        // later check for 1 then proves that this start set it.
        StatService.on = 0;
        // the start installs CrashHandler, which the crash test needs; every test puts the JVM's back
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        game = Robolectric.buildActivity(WuXia.class).setup().get();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void startTurnsStatisticsOnBindsThePluginsAndInitialisesTheSdk() throws Exception {
        assertEquals(1, StatService.on);
        assertEquals("YOUR_BAIDU_APP_KEY", StatService.appKey);
        assertTrue(ShadowLog.getLogsForTag("WuXia").stream().anyMatch(l -> l.msg.equals("code:0;extraJson:")));
        // The /a record may arrive after setup returns, so the test waits until the count passes
        // the baseline before it reads the record.
        TestSupport.await(() -> log.records("/a").size() > starts);
        assertEquals("YOUR_EVDAVAN_KEY", AccountManager.getInstance().getAppKey());
        assertEquals("YOUR_APP_KEY", LibCore.getInstance().getInitParams().getCommonAppKey());
        // An appid of 0 matches the app registered in setUp.
        assertEquals("0", log.records("/a").get(starts).params.get("appid"));
        // the device id begins with the Wi-Fi MAC, then IMEI and Android id
        String udid = log.records("/a").get(starts).params.get("udid");
        assertTrue(udid, udid.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}.*"));
    }

    /** CrashHandler kills the process 3 s after writing; the test stops the crashed thread in that wait. */
    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionIsWrittenAndReportedToTheLogHost() throws Exception {
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("game crashed");
        });
        crashing.start();
        File dir = new File(Environment.getExternalStorageDirectory(), game.getPackageName());
        // TIMED_WAITING together with an existing directory means the handler has written its file
        // and entered its wait before the kill.
        TestSupport.await(() -> crashing.getState() == Thread.State.TIMED_WAITING && dir.exists());
        // Thread.stop is deprecated for removal, hence the suppression; on JDKs where it throws
        // UnsupportedOperationException, this test cannot end the thread.
        crashing.stop();

        File[] written = dir.listFiles();
        assertEquals(1, written.length);
        assertTrue(new String(Files.readAllBytes(written[0].toPath()), StandardCharsets.UTF_8).contains("IllegalStateException: game crashed"));
        TestSupport.await(() -> log.records("/error").size() > errors);
        // The report's info parameter is gzip output in Base64, so it is decoded and then inflated
        // before the text is searched.
        byte[] info = Base64.decode(log.records("/error").get(errors).params.get("info"), Base64.DEFAULT);
        String reported = new String(new GZIPInputStream(new ByteArrayInputStream(info)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reported, reported.contains("IllegalStateException: game crashed"));
    }

    @Test
    public void trafficPacketOpensTheUnicomPage() {
        EvdavanPlatform.getInstance().chargeTrafficPacket(game);

        // Robolectric only records a started activity, so the test builds the cooperation page
        // itself from the intent the game sent.
        CooperationActivity page = Robolectric.buildActivity(CooperationActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = TestSupport.view(page, "lib_webview");
        assertEquals("http://m.portal.example/m/jump2.html?target=05", shadowOf(web).getLastLoadedUrl());
    }
}
