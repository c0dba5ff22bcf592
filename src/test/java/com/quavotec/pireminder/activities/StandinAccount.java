package com.quavotec.pireminder.activities;

import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.model.User;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/**
 * For the job tests: the stand-in backend in this process, an account logged in on it by e-mail code (as a user
 * would), stored as the app's user, and a wait that lets the app's requests answer on the main looper.
 */
public final class StandinAccount {
    private StandinAccount() {
    }

    public static BackendServer startServer() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("pireminder.api.base", "http://127.0.0.1:" + server.port() + "/v1/index.php");
        System.setProperty("pireminder.google.base", "http://127.0.0.1:" + server.port());
        return server;
    }

    /** Logs the address in on the stand-in and makes it the app's user with an online session. */
    public static User logIn(PiReminderApp app, BackendServer server, String email) throws Exception {
        String base = "http://127.0.0.1:" + server.port() + "/v1/index.php";
        post(base + "/users/otp", new JSONObject().put("email", email), null);
        JSONObject answer = post(base + "/users/login/otp",
                new JSONObject().put("email", email).put("code", server.lastCodeFor(email)).put("first_name", "Ann"), null);
        User user = new User();
        user.setEmail(email);
        user.setUsername(email);
        user.setFirstName("Ann");
        user.setApiKey(answer.getString("apiKey"));
        user.setServerId(answer.getLong("serverId"));
        PiReminderApp.saveUserPrefs(app, user);
        app.onCreate();
        PiReminderApp.storePlan(app, answer.getString("plan"));
        return user;
    }

    public static JSONObject post(String url, JSONObject body, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (auth != null) c.setRequestProperty("Authorization", auth);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return new JSONObject(bytes.toString(StandardCharsets.UTF_8));
    }

    /** True when the view or one inside it shows the text. */
    public static boolean shows(android.view.View v, String text) {
        if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return true;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (shows(g.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (answers of the app's requests arrive there). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }
}
