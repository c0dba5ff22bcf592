package com.quavotec.pireminder;

import host.WorkQueue;
import static org.junit.Assert.fail;



import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.TaskBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.ServerApi;
import standin.BackendServer;

/**
 * Test support, not a test: the stand-in backend in-process with the app pointed at it, users logged in on it, rules
 * stored on the phone and on the server, and waiting for the app's answers (loopj answers through the main looper,
 * merges run on their own threads).
 */
public final class OnlineFixture {
    public final BackendServer server;
    // what killed a thread of the app: on a phone, the end of its process
    private final List<Throwable> crashes = new ArrayList<>();
    private final Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

    public OnlineFixture() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
        });
        server = BackendServer.start(0);
        System.setProperty("pireminder.api.base", base());
        System.setProperty("pireminder.google.base", "http://127.0.0.1:" + server.port());
        WorkQueue.take();
    }

    public String base() {
        return "http://127.0.0.1:" + server.port() + "/v1/index.php";
    }

    /** Stops the stand-in; fails when a thread of the app died meanwhile. */
    public void stop() {
        server.stop();
        System.clearProperty("pireminder.api.base");
        System.clearProperty("pireminder.google.base");
        Thread.setDefaultUncaughtExceptionHandler(before);
        synchronized (crashes) {
            if (!crashes.isEmpty()) throw new AssertionError("a thread of the app crashed", crashes.get(0));
        }
    }

    /** Idles the main looper and runs the queued work until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            WorkQueue.runAll();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** A call straight to the stand-in (not through the app), answering its JSON. */
    public JSONObject call(String method, String path, String apiKey, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        c.setRequestMethod(method);
        if (apiKey != null) c.setRequestProperty("Authorization", apiKey);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Logs the address in on the stand-in by a mailed code and answers the login JSON (apiKey, serverId, ...). */
    public JSONObject serverLogin(String email) throws Exception {
        return serverLogin(email, "Ann");
    }

    public JSONObject serverLogin(String email, String firstName) throws Exception {
        call("POST", "/users/otp", null, new JSONObject().put("email", email));
        return call("POST", "/users/login/otp", null,
                new JSONObject().put("email", email).put("code", server.lastCodeFor(email)).put("first_name", firstName));
    }

    /** The app as after an online login of the address: its user and an online session. */
    public User appLogin(android.content.Context app, String email) throws Exception {
        return appLogin(app, email, "Ann");
    }

    public User appLogin(android.content.Context app, String email, String firstName) throws Exception {
        JSONObject login = serverLogin(email, firstName);
        User user = new User();
        user.setEmail(email);
        user.setUsername(email);
        user.setFirstName(firstName);
        user.setApiKey(login.getString("apiKey"));
        user.setServerId(login.getLong("serverId"));
        PiReminderApp.setCurrentUser(app, user);
        PiReminderApp.session = new ServerApi();
        return user;
    }

    /** A reminder stored on the phone the way the DAOs store one; serverId null = never uploaded. */
    public static Rule localRule(String name, String by, String forEmail, long when, Long serverId, long lastUpdated) {
        EventBase event = EventBase.getInstance("datetime");
        event.setName("time");
        event.setValue(when);
        PiReminderApp.eventDao.saveEvent(event);
        TaskBase task = new TaskBase();
        task.setName("alarm");
        task.setType("alarm");
        task.setValue(name);
        PiReminderApp.taskDao.insertTask(task);
        Rule rule = new Rule(name, forEmail, by);
        rule.setEvent(event);
        rule.setTask(task);
        rule.setServerId(serverId);
        rule.setLastUpdated(lastUpdated);
        PiReminderApp.ruleDao.insertRule(rule);
        return rule;
    }

    /** A reminder created on the stand-in by the user with the key; answers its server id. */
    public long serverRule(String apiKey, String name, String by, String forEmail, long when) throws Exception {
        JSONObject rule = new JSONObject().put("name", name).put("user_by", by).put("user_for", forEmail)
                .put("event_name", "time").put("event_type", "datetime").put("event_value", String.valueOf(when))
                .put("task_name", "alarm").put("task_type", "alarm").put("task_value", name);
        JSONObject a = call("POST", "/rules/bulk", apiKey, new JSONObject().put("rules", new JSONArray().put(rule)));
        return a.getJSONArray("data").getJSONObject(0).getLong("rule_id");
    }
}
