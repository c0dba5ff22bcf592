package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The phone for the start command (tools/start.sh): starts the app under Robolectric with its real manifest and
 * Application, from the launcher or a deep link, then reads commands from standard input as a person uses a phone
 * and shows each screen it reaches (its visible texts on standard output, a PNG screenshot).
 * Not a test: surefire does not pick it up; tools/start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneHost {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File shots = new File(System.getProperty("host.shots", "target/screens"));
    private int shotCount;
    private Application app;
    // Google's sign-in screen, started for a result by the activity below it; the signin command answers it
    private Intent signIn;
    private Activity signInFor;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startProviders(app);
        shots.mkdirs();
        String link = System.getProperty("host.link", "");
        Intent start = link.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        launch(start);
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            try {
                if (!command(w[0], arg)) break;
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
        for (ActivityController<? extends Activity> c : stack) c.pause().stop().destroy();
    }

    /** Creates the manifest's content providers, as the process start of a phone does. */
    @SuppressWarnings("unchecked")
    public static void startProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo p : info.providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(p.name)).create(p);
        }
    }

    /** Runs one command; false ends the session. */
    private boolean command(String verb, String arg) throws Exception {
        switch (verb) {
            case "tap": click(find(arg)); return true;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                View v = find(p[0]);
                ((EditText) v).setText(p.length > 1 ? p[1] : "");
                return true;
            }
            case "back": top().onBackPressed(); return true;
            case "menu": menu(arg); return true;
            case "row": {
                String[] p = arg.split("\\s+");
                row(find(p[0]), Integer.parseInt(p[1]));
                return true;
            }
            case "clock": clock(Duration.parse("PT" + arg.toUpperCase())); return true;
            case "push": push(new JSONObject(arg)); return true;
            case "signin": signIn(arg); return true;
            case "shot": return true;
            case "quit": return false;
            default: System.out.println("! commands: tap ID|TEXT, type ID TEXT, back, menu ID|TITLE, row ID N,"
                    + " clock 10M, push {json}, signin EMAIL [NAME], shot, quit");
                return true;
        }
    }

    /** Answers Google's sign-in screen with the account, as Google hands it back (with a one-time server code). */
    private void signIn(String arg) throws Exception {
        if (signIn == null) throw new IllegalStateException("no Google sign-in screen is open");
        String[] p = arg.split("\\s+", 2);
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("email", p[0])
                .put("displayName", p.length > 1 ? p[1] : p[0]).put("serverAuthCode", "host-code-" + SystemClock.uptimeMillis())
                .put("obfuscatedIdentifier", p[0]).put("expirationTime", Long.MAX_VALUE / 2000)
                .put("grantedScopes", new JSONArray()).toString());
        shadowOf(signInFor).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        signIn = null;
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                System.out.println("! nothing handles " + intent);
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            intent.setComponent(cn);
        }
        if (cn.getClassName().startsWith("com.google.android.gms.auth.api.signin.")) {
            signIn = intent;
            signInFor = top();
            System.out.println("[Google sign-in: answer with signin EMAIL [NAME]]");
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("! no class " + cn.getClassName());
        }
    }

    /** Delivers what the app posted, started or finished until nothing moves. */
    private void settle() throws Exception {
        // answers from the server come on the network's threads: it settles once nothing moved for a second
        long end = System.currentTimeMillis() + 15_000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            WorkQueue.runAll();
            boolean moved = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
                moved = true;
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                startService(next);
                moved = true;
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
                moved = true;
            }
            if (moved) {
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet > 1000) {
                return;
            } else {
                Thread.sleep(20);
            }
        }
    }

    private void startService(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (Exception e) {
            System.out.println("! service " + intent + ": " + e);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
        if (!stack.isEmpty()) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A view by its id name, or the first shown view whose text or description is the given one. */
    private View find(String key) {
        for (View root : roots()) {
            int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
            if (id == 0) id = app.getResources().getIdentifier(key, "id", "android");
            View v = id != 0 ? root.findViewById(id) : null;
            if (v != null) return v;
            v = byText(root, key);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private static View byText(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v.getContentDescription() != null && key.equalsIgnoreCase(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byText(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static void click(View v) {
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private void menu(String key) {
        Activity a = top();
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        // the menu the screen makes, as the action bar or the overflow button has it made
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == id || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                a.onOptionsItemSelected(item);
                return;
            }
        }
        if (id != 0) {
            shadowOf(a).clickMenuItem(id);
            return;
        }
        throw new IllegalArgumentException("no menu item " + key);
    }

    private static void row(View list, int n) {
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            rv.scrollToPosition(n);
            ShadowLooper.idleMainLooper();
            click(rv.findViewHolderForAdapterPosition(n).itemView);
        } else {
            AdapterView<?> av = (AdapterView<?>) list;
            av.performItemClick(av.getChildAt(n - av.getFirstVisiblePosition()), n, av.getItemIdAtPosition(n));
        }
    }

    /** Moves the clock on and fires the alarms that fall due, in order. */
    private void clock(Duration d) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shadowOf(Looper.getMainLooper()).idleFor(d);
        ShadowAlarmManager.ScheduledAlarm a;
        while ((a = alarms.peekNextScheduledAlarm()) != null && a.triggerAtTime <= (a.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP
                ? SystemClock.elapsedRealtime() : System.currentTimeMillis())) {
            alarms.getNextScheduledAlarm();
            if (a.operation != null) a.operation.send();
            settle();
        }
    }

    /** Hands a data message to the app's Firebase messaging service, as Firebase would. */
    private void push(JSONObject data) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            map.put(key, data.getString(key));
        }
        Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().resolveService(i, 0);
        @SuppressWarnings("unchecked")
        Class<? extends com.google.firebase.messaging.FirebaseMessagingService> cls =
                (Class<? extends com.google.firebase.messaging.FirebaseMessagingService>) Class.forName(ri.serviceInfo.name);
        Robolectric.buildService(cls).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(map).build());
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== (no screen)");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName());
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) texts(roots.get(r));
        // the screen, with a shown dialog drawn over its middle
        View screen = roots.get(roots.size() - 1);
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        screen.draw(canvas);
        if (roots.size() > 1) {
            View dialog = roots.get(0);
            canvas.drawColor(0x80000000);
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File f = new File(shots, String.format("%02d-%s.png", ++shotCount, top().getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   [screenshot " + f.getPath() + "]");
    }

    private static void texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) System.out.println("   " + t.toString().replace('\n', ' '));
            else if (v instanceof EditText && hint != null) System.out.println("   [" + hint + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i));
        }
    }
}
