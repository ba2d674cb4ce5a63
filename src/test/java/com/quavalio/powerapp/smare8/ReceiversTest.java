/*
 * Sends the push-received and restart broadcasts through the Robolectric application and checks
 * the receivers' effects: the badge count and preferences, the push-stats form that the stub
 * server appends to its log, click logs under the PushStatsTracker tag, and which screen starts. A
 * faked process list decides whether the app counts as in front. With push history in front it is
 * finished and reopened; in the other cases shown, the intro screen starts. setUp resets static
 * state that tests share.
 */
package com.quavalio.powerapp.smare8;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.quavalio.powerapp.smare8.smart.SmartActivity;
import com.quavalio.powerapp.smare8.util.AppConfig;
import com.quavalio.powerapp.smare8.util.Constants;
import com.quavalio.powerapp.smare8.util.PrefManager;
import com.quavalio.powerapp.smare8.util.SessionHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** A push arrives (NotificationReceiver); the restart broadcast (SmartService). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * A relative path, resolved against the test run's working directory; the stub server appends
     * one line per recorded stats form.
     */
    private static final File STATS_LOG = new File("stubs/data/push_stats.log");
    private static final int NEW_TASK_CLEAR_TOP = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    /**
     * A single instance per test, shared by the preference reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager prefs = new PrefManager(app);

    @Before
    public void setUp() throws Exception {
        // Clears the stats flag, shop id, push-history visibility and the history instance, so
        // that earlier tests cannot leave them set.
        TestSupport.resetAppConfig();
        Constants.statsInitialized = false;
        Constants.shopId = AppConfig.ADMIN_ID;
        SessionHolder.getInstance().setPushHistoryVisible(false);
        PushHistoryActivity.instance = null;
    }

    /**
     * The looper is idled after sending, so the receiver has run before the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The key goes in the push_key extra of the push-received action.
     */
    private void push(String key) {
        send(new Intent("com.quavalio.powerapp.smare8.noti.RECEIVED").putExtra("push_key", key));
    }

    /** The process ActivityManager lists first. */
    private void front(String process, int importance) {
        // The list holds only this process, so it is both first and the only one checked;
        // importance decides whether it counts as being in front.
        RunningAppProcessInfo info = new RunningAppProcessInfo(process, 1, new String[] {process});
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The intro intent must carry exactly these two flags, direct_link Y and a noticlick value of
     * fourteen digits.
     */
    private static void assertIntro(Intent in) {
        assertEquals(IntroActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(NEW_TASK_CLEAR_TOP, in.getFlags());
        assertEquals("Y", in.getStringExtra("direct_link"));
        assertTrue(in.getStringExtra("noticlick").matches("\\d{14}"));
    }

    /**
     * File.length() gives 0 when the log does not exist yet, so the first recorded line still
     * counts as new.
     */
    private static long logLength() {
        return STATS_LOG.length();
    }

    /**
     * Decodes only the bytes appended after offset; the int casts assume a log smaller than 2 GB.
     */
    private static String logSince(long offset) throws Exception {
        byte[] all = Files.readAllBytes(STATS_LOG.toPath());
        return new String(all, (int) offset, all.length - (int) offset, StandardCharsets.UTF_8);
    }

    private List<String> trackerLogs(String prefix) {
        return ShadowLog.getLogsForTag("PushStatsTracker").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Reads the count from the newest badge broadcast; it is -1 if the extra is missing, and the
     * call throws when no badge broadcast was sent.
     */
    private int lastBadge() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).collect(Collectors.toList());
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    /**
     * Puts the app's own process in front and then opens push history, so that a push counts as
     * arriving while it is shown.
     */
    private PushHistoryActivity pushHistoryInFront() {
        front(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        return Robolectric.buildActivity(PushHistoryActivity.class).setup().get();
    }

    @Test
    public void pushLowersBadgeRecordsKeySendsPendingStatsAndOpensIntro() throws Exception {
        TestSupport.startStubServer();
        long before = logLength();
        // Worked example: a count of 3 with pending log "12" becomes 2 after one push.
        prefs.put("PREF_BADGE_COUNT", 3);
        prefs.put("PREF_BADGE_PUSH_LOG", "12");
        front(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // The part of the key before the pipe, 12, is stored as the one-time key together with its
        // input time.
        push("12|makepowerapp");
        assertEquals(2, prefs.get("PREF_BADGE_COUNT", -1));
        assertEquals(2, lastBadge());
        assertEquals("12", prefs.get("PREF_ONETIME_RKEY_VALUE", null));
        assertTrue(prefs.get("PREF__ONETIME__RKEY_INPUT_TIME", "").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertIntro(started());

        // The pending log empties only after the stats request succeeds; the new log line then
        // holds the shop, key and platform fields.
        TestSupport.waitFor(() -> prefs.get("PREF_BADGE_PUSH_LOG", null).isEmpty());
        String line = logSince(before);
        for (String field : Arrays.asList("shop_id=smare8", "skey=12", "os=ANDROID")) {
            assertTrue(STATS_LOG.getAbsolutePath() + " got: " + line, line.contains(field));
        }

        // refused (an unknown shop): the log stays pending for the next push
        Constants.shopId = "closedshop";
        prefs.put("PREF_BADGE_PUSH_LOG", "14");
        push("14");
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("smare8").stream().filter(l -> l.msg.startsWith("result :")).count() == 2);
        assertEquals("14", prefs.get("PREF_BADGE_PUSH_LOG", null));
    }

    @Test
    public void withNothingPendingTheBadgeStaysAtZeroAndNoStatsAreSent() throws Exception {
        TestSupport.startStubServer();
        long before = logLength();
        // At zero the badge does not go below zero, and with nothing pending the stats call logs
        // result :false and writes nothing.
        prefs.put("PREF_BADGE_COUNT", 0);

        push("13");
        assertEquals(0, prefs.get("PREF_BADGE_COUNT", -1));
        assertEquals(0, lastBadge());
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("smare8").stream().anyMatch(l -> l.msg.startsWith("result :")));
        assertTrue(ShadowLog.getLogsForTag("smare8").stream().anyMatch(l -> l.msg.equals("result :false")));
        assertEquals(before, logLength());
    }

    @Test
    public void appNotInFrontOpensIntroEvenOverPushHistory() {
        // Three cases count as not in front: no processes, the own process only cached, or another
        // app in the foreground; each starts intro and leaves the history screen open.
        PushHistoryActivity history = pushHistoryInFront();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        push("00");
        assertIntro(started());

        front(app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED);
        push("00");
        assertIntro(started());

        front("com.other.app", RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        push("00");
        assertIntro(started());
        assertFalse(history.isFinishing());
    }

    @Test
    public void onPushHistoryTheClickIsLoggedAndTheScreenReopened() {
        PushHistoryActivity old = pushHistoryInFront();

        // In front, the open history screen is finished and reopened with NEW_TASK only, and the
        // first tracked push marks stats as initialized.
        push("12|makepowerapp");
        assertTrue(old.isFinishing());
        Intent in = started();
        assertEquals(PushHistoryActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, in.getFlags());
        assertTrue(Constants.statsInitialized);

        // Across two pushes the tracker is initialized only once, while each click is logged with
        // its key.
        push("7");
        assertEquals(1, trackerLogs("initialize shop=smare8").size());
        List<String> clicks = trackerLogs("click push=");
        assertEquals(2, clicks.size());
        assertTrue(clicks.get(0).startsWith("click push=12 shop=smare8"));
        assertTrue(clicks.get(1).startsWith("click push=7 "));
    }

    @Test
    public void zeroZeroAndLocationPushesRecordNoStats() {
        pushHistoryInFront();
        // Keys 00 and location|makepowerapp still reopen push history but store no key and log
        // nothing to the tracker.
        for (String key : Arrays.asList("00", "location|makepowerapp")) {
            push(key);
            assertEquals(PushHistoryActivity.class.getName(), started().getComponent().getClassName());
        }
        assertNull(prefs.get("PREF_ONETIME_RKEY_VALUE", null));
        assertTrue(ShadowLog.getLogsForTag("PushStatsTracker").isEmpty());
        assertFalse(Constants.statsInitialized);
    }

    @Test
    public void restartWithTheScreenOffOpensSmartActivityAndWithItOnNothing() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // With the screen off, the restart broadcast starts SmartActivity with single-top plus
        // new-task and clear-top; with the screen on, it starts nothing.
        shadowOf(pm).setIsInteractive(false);
        send(new Intent("ACTION.RESTART.Smart"));
        Intent in = started();
        assertEquals(SmartActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | NEW_TASK_CLEAR_TOP, in.getFlags());

        shadowOf(pm).setIsInteractive(true);
        send(new Intent("ACTION.RESTART.Smart"));
        assertNull(started());
    }
}
