package app.calendar;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import host.WorkQueue;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import com.quavotec.pireminder.model.User;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.quavotec.pireminder.OnlineFixture;
import standin.BackendServer;

/**
 * The parts of a phone the job tests need: the system running JobIntentService work (Robolectric's job
 * scheduler keeps the work items and runs nothing), and the Contacts and Calendar providers with rows a
 * test sets.
 */
public final class DeviceFake {
    private DeviceFake() {
    }

    public static void reset() {
        WorkQueue.take();
        FakeProvider.rows.clear();
    }

    /** The work enqueued so far for one service, oldest first, without running it. */
    public static List<Intent> pending(Class<?> service) {
        return WorkQueue.pending(service);
    }

    /** Runs the enqueued work as the system would, each item by its service's onHandleWork. */
    public static void runWork() throws Exception {
        WorkQueue.runAll();
    }

    /** Runs work and the main looper until the condition holds (background threads included), at most 15 s. */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            runWork();
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** Lets background work settle: runs work and the looper for a while. */
    public static void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            runWork();
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }

    /** Registers a provider for the authority (e.g. com.android.contacts) answering from {@link #rows}. */
    public static void provider(String authority) {
        Robolectric.buildContentProvider(FakeProvider.class).create(authority);
    }

    /** The table a query on content://authority/firstPathSegment... answers; add rows to it. */
    public static List<Object[]> rows(String authorityAndSegment, String... columns) {
        FakeProvider.columns.put(authorityAndSegment, columns);
        List<Object[]> r = new ArrayList<>();
        FakeProvider.rows.put(authorityAndSegment, r);
        return r;
    }

    public static class FakeProvider extends ContentProvider {
        static final Map<String, List<Object[]>> rows = new HashMap<>();
        static final Map<String, String[]> columns = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String key = uri.getAuthority() + "/" + uri.getPathSegments().get(0);
            // as on a phone, the calendar answers only an app that holds its read permission
            if (key.startsWith("com.android.calendar/") && getContext().checkCallingOrSelfPermission(
                    Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) throw new SecurityException(key);
            MatrixCursor c = new MatrixCursor(columns.containsKey(key) ? columns.get(key) : new String[]{"_id"});
            if (rows.containsKey(key)) {
                for (Object[] row : rows.get(key)) c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the stand-in backend (stubs/standin) in-process, on 127.0.0.1, as OnlineFixture runs it ----
    public static BackendServer server;
    private static OnlineFixture online;

    public static BackendServer startServer() throws Exception {
        online = new OnlineFixture();
        return server = online.server;
    }

    public static void stopServer() {
        try {
            if (online != null) online.stop();
        } catch (RuntimeException e) {
            // stopped already by the test
        }
        online = null;
        server = null;
    }

    /** A call straight to the stand-in as the holder of apiKey (another phone), answering its JSON. */
    public static JSONObject call(String method, String path, String apiKey, JSONObject body) throws Exception {
        return online.call(method, path, apiKey, body);
    }

    /** Signs the address in on the stand-in with a mailed code; answers apiKey, serverId, ... */
    public static JSONObject serverLogin(String email, String firstName) throws Exception {
        return online.serverLogin(email, firstName);
    }

    /** The app as after an online login of the address (its user, an online session). */
    public static User appLogin(android.content.Context app, String email, String firstName) throws Exception {
        return online.appLogin(app, email, firstName);
    }
}
