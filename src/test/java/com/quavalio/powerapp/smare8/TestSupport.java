package com.quavalio.powerapp.smare8;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.quavalio.powerapp.smare8.util.AppConfig;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in server from stubs/, the app's start state, waiting on the main looper. */
final class TestSupport {

    private static Process server;

    /** Starts stubs/ShopServer.java on ports 80 and 443 (log: target/shop-server.log) once for the whole run, unless a server answers there. */
    static synchronized void startStubServer() throws Exception {
        if (server != null || answers()) {
            return;
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java", "80", "stubs/data")
                .redirectErrorStream(true).redirectOutput(new File("target/shop-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        waitFor(TestSupport::answers, 60000);
    }

    static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The settings state the app starts with. Settings loads that an earlier test started, and the
     * loads their results start, finish first: they set AppConfig's fields from the background.
     */
    static void resetAppConfig() throws Exception {
        for (int round = 0; round < 3; round++) {
            FutureTask<Object> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AppConfig.baseUrl = "https://pushapp.example/";
        AppConfig.DOMAIN_API_URL = "https://pushapp.example/api/domain_info.html";
        AppConfig.stateCode = "403";
        AppConfig.settingMap = null;
        AppConfig.responseCode = 0;
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20000);
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the app's custom dialog when it is the latest one showing, else null. */
    static String customDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.alimPush_dialog_message);
        return message == null ? null : message.getText().toString();
    }
}
