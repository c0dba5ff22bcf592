package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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
    // Google's sign-in screen, the system's permission dialog or share sheet, started (for a result, but the sheet
    // maybe not) by the screen below it, which it pauses; the user answers it (signin, allow, deny) or goes back
    private Intent outside;
    private Activity outsideFor;
    private boolean outsideForResult;
    // screens started for a result, with the intent they were asked with; the result goes to the screen below
    private final Map<Activity, Intent> forResult = new HashMap<>();
    private TextToSpeech speech;
    private Intent heard;
    private final List<MediaPlayer> players = new ArrayList<>();
    private int toasts;
    private final List<Notification> notified = new ArrayList<>();
    // the started services that run, by class name, and the last start id handed out
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private int starts;
    private ByteBuffer clock;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startProviders(app);
        // the phone's own id, made once, as a phone makes it at its first start
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
        // the phone's media player plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shots.mkdirs();
        // view animations run as on a phone: as the frames are drawn, at the frame's time
        ShadowView.setUseRealViewAnimations(true);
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
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                if (!command(words[0], arg)) break;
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
            case "hold": touch(find(arg), 0, 0, ViewConfiguration.getLongPressTimeout() + 100); return true;
            case "swipe": {
                String[] parts = arg.split("\\s+(?=\\S+$)");
                View v = find(parts[0]);
                float dx = parts[1].equals("left") ? -0.8f : parts[1].equals("right") ? 0.8f : 0;
                if (dx == 0 && !parts[1].equals("down")) throw new IllegalArgumentException("swipe ID|TEXT left|right|down");
                touch(v, dx * v.getWidth(), dx == 0 ? v.getHeight() * 0.8f : 0, 0);
                return true;
            }
            case "type": {
                String[] parts = arg.split("\\s+", 2);
                View v = find(parts[0]);
                ((EditText) v).setText(parts.length > 1 ? parts[1] : "");
                return true;
            }
            case "back": back(); return true;
            case "menu": menu(arg); return true;
            case "row": {
                String[] parts = arg.split("\\s+");
                View r = row(find(parts[0]), Integer.parseInt(parts[1]));
                click(parts.length > 2 ? find(Collections.singletonList(r), parts[2]) : r);
                return true;
            }
            case "notification": notification(arg); return true;
            case "token": messagingService(app).onNewToken(arg); return true;
            case "link": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.getPackageName())); return true;
            case "clock": clock(Duration.parse("PT" + arg.toUpperCase())); return true;
            case "push": push(new JSONObject(arg)); return true;
            case "signin": signIn(arg); return true;
            case "allow": case "deny": answerPermissions(verb.equals("allow")); return true;
            case "say": say(arg); return true;
            case "shot": return true;
            case "quit": return false;
            default: System.out.println("! commands: tap ID|TEXT, hold ID|TEXT, swipe ID|TEXT left|right|down, type ID TEXT,"
                    + " back, menu ID|TITLE, row ID N [ID], notification TITLE [ACTION], clock 10M, push {json}, token TEXT, link URL,"
                    + " signin EMAIL [NAME], allow, deny, say WORDS, shot, quit");
                return true;
        }
    }

    /** Answers Google's sign-in screen with the account, as Google hands it back (with a one-time server code). */
    private void signIn(String arg) throws Exception {
        if (outside == null || outside.getComponent() == null) {
            throw new IllegalStateException("no Google sign-in screen is open");
        }
        String[] parts = arg.split("\\s+", 2);
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("email", parts[0])
                .put("displayName", parts.length > 1 ? parts[1] : parts[0]).put("serverAuthCode", "host-code-" + SystemClock.uptimeMillis())
                .put("obfuscatedIdentifier", parts[0]).put("expirationTime", Long.MAX_VALUE / 2000)
                .put("grantedScopes", new JSONArray()).toString());
        answer(Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    /** Answers the system's permission dialog: grants what was asked, or not, and hands the results back. */
    private void answerPermissions(boolean allow) {
        String[] names = outside == null ? null : outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (names == null) throw new IllegalStateException("no permission is asked");
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(names);
        answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** The outside screen closes with its result, which the screen below gets (if it asked for one) as it resumes. */
    private void answer(int code, Intent data) {
        if (outsideForResult) shadowOf(outsideFor).receiveResult(outside, code, data);
        outside = null;
        if (top() == outsideFor) stack.peek().resume();
    }

    /** Hands the words to the speech recognizer that listens, as the phone's recognizer does once speech ends. */
    private void say(String words) {
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listening = r == null ? null : shadowOf(r).getLastRecognizerIntent();
        if (listening == null || listening == heard || shadowOf(r).isDestroyed()) throw new IllegalStateException("nothing listens");
        heard = listening;
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(words)));
        shadowOf(r).triggerOnEndOfSpeech();
        shadowOf(r).triggerOnResults(results);
    }

    /**
     * Back goes to the topmost window that takes keys: a popup menu or a cancelable dialog closes, an action mode ends,
     * else the screen gets it. An outside screen closes without an answer (a permission dialog denies).
     */
    private void back() {
        if (outside != null) {
            if (outside.hasExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) answerPermissions(false);
            else answer(Activity.RESULT_CANCELED, null);
            return;
        }
        for (View root : roots()) {
            if ((((WindowManager.LayoutParams) root.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            long now = SystemClock.uptimeMillis();
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
            root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
            return;
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void launch(Intent intent) {
        int requestCode = requestCode(intent);
        ComponentName cn = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) || Intent.ACTION_CHOOSER.equals(intent.getAction())
                || cn != null && cn.getClassName().startsWith("com.google.android.gms.auth.api.signin.")) {
            outside = intent;
            outsideFor = top();
            outsideForResult = requestCode >= 0;
            stack.peek().pause();
            return;
        }
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                System.out.println("! nothing handles " + intent);
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            if (!stack.isEmpty() && !top().isFinishing()) stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(cls, WorkQueue.parcelled(intent).setComponent(cn)).setup());
            if (requestCode >= 0) forResult.put(top(), intent);
        } catch (ClassNotFoundException e) {
            System.out.println("! no class " + cn.getClassName());
        }
    }

    /** The request code the intent was started with (-1: not for a result), as the system keeps it. */
    private int requestCode(Intent intent) {
        ShadowActivity.IntentForResult r;
        while (!stack.isEmpty() && (r = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (r.intent == intent) return r.requestCode;
        }
        return -1;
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
                startService(WorkQueue.parcelled(next));
                moved = true;
            }
            moved |= services();
            while (!stack.isEmpty() && top().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                if (!stack.isEmpty()) {
                    stack.peek().restart();
                    Intent request = forResult.remove(done);
                    if (request != null) {
                        shadowOf(top()).receiveResult(request, shadowOf(done).getResultCode(), WorkQueue.parcelled(shadowOf(done).getResultIntent()));
                    }
                    stack.peek().resume();
                }
                moved = true;
            }
            // the status bar shows what the app notified; the phone, left idle, opens a full-screen notification's screen
            for (Notification n : shadowOf(shade()).getAllNotifications()) {
                if (notified.contains(n)) continue;
                notified.add(n);
                System.out.println("   [notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "]");
                if (n.fullScreenIntent != null) n.fullScreenIntent.send();
                moved = true;
            }
            // the phone's speech engine is ready
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != speech && shadowOf(tts).getOnInitListener() != null) {
                speech = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                moved = true;
            }
            if (moved) {
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet > 1000) {
                return;
            } else {
                // the display draws a frame at the frame's time: what moves as it is drawn (a closing drawer, a
                // released row, a view's animation, which ends and tells its listeners) moves on
                for (View root : roots()) {
                    Object attached = ReflectionHelpers.getField(root, "mAttachInfo");
                    if (attached != null) ReflectionHelpers.setField(attached, "mDrawingTime", SystemClock.uptimeMillis());
                    root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888)));
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                Thread.sleep(20);
            }
        }
    }

    /** Starts the service, or hands the start to the one that still runs (onStartCommand on the same object). */
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<?> c = running.get(name);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            if (c == null) running.put(name, c = Robolectric.buildService(cls, intent).create());
            int shown = shadowOf(c.get()).getLastForegroundNotificationId();
            c.withIntent(intent).startCommand(0, ++starts);
            // a service shows one foreground notification: one under a new id takes the old one down
            if (shown != 0 && shown != shadowOf(c.get()).getLastForegroundNotificationId()) shade().cancel(shown);
        } catch (Exception e) {
            System.out.println("! service " + intent + ": " + e);
        }
    }

    /**
     * The system's side of the running services: a stopped one (stopService, stopSelf) ends, with onDestroy, and its
     * foreground notification goes; while it is in the foreground, the app cannot cancel that notification.
     */
    private boolean services() {
        boolean moved = false;
        List<String> stopped = new ArrayList<>();
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            if (stop.getComponent() != null) stopped.add(stop.getComponent().getClassName());
        }
        for (Iterator<Map.Entry<String, ServiceController<?>>> i = running.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, ServiceController<?>> c = i.next();
            ShadowService s = shadowOf(c.getValue().get());
            boolean foreground = !s.isForegroundStopped() && s.getLastForegroundNotification() != null;
            if (s.isStoppedBySelf() || stopped.contains(c.getKey())) {
                i.remove();
                c.getValue().destroy();
                if (foreground) shade().cancel(s.getLastForegroundNotificationId());
                moved = true;
            } else if (foreground && shadowOf(shade()).getNotification(s.getLastForegroundNotificationId()) == null) {
                shade().notify(s.getLastForegroundNotificationId(), s.getLastForegroundNotification());
            }
        }
        return moved;
    }

    private NotificationManager shade() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The windows showing over the screen (its dialogs, popup menus, also those added before it), topmost first, then the screen. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (stack.isEmpty()) return roots;
        View screen = top().getWindow().getDecorView();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            Context c = windows.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (windows.get(i) != screen && c == top() && windows.get(i).isShown()) roots.add(windows.get(i));
        }
        roots.add(screen);
        return roots;
    }

    /** The windows a finger reaches: from the topmost down to the first that takes every touch (a dialog, a popup menu). */
    private List<View> touchable() {
        List<View> roots = roots();
        for (int i = 0; i < roots.size(); i++) {
            int flags = ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).flags;
            int passOn = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            if ((flags & passOn) == 0) return roots.subList(0, i + 1);
        }
        return roots;
    }

    private View find(String key) {
        return find(touchable(), key);
    }

    /** A shown view by its id name (the app's or android's), else by its text, else by its class's simple name (a list
     *  without id, such as a popup's), in the topmost window; on screen first. */
    private View find(List<View> roots, String key) {
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        int sys = app.getResources().getIdentifier(key, "id", "android");
        Predicate<View> byId = v -> v.getId() != View.NO_ID && (v.getId() == id || v.getId() == sys);
        for (View root : roots) {
            for (Predicate<View> match : Arrays.asList(byId, text(key), v -> v.getClass().getSimpleName().equals(key))) {
                // on the screen first: pages beside it hold rows too
                View found = seek(root, match, true);
                if (found == null) found = seek(root, match, false);
                if (found != null) return found;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private static Predicate<View> text(String key) {
        return v -> v instanceof TextView && key.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                || v.getContentDescription() != null && key.equalsIgnoreCase(v.getContentDescription().toString());
    }

    /** The first view that shows (on the screen, if asked) and matches, in the window's order. */
    private static View seek(View v, Predicate<View> match, boolean onScreen) {
        if (v.getVisibility() != View.VISIBLE || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = seek(g.getChildAt(i), match, onScreen);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A tap: the view, or the first clickable one around it, is clicked; a row of a list picks its item. */
    private static void click(View v) {
        while (v != null && !v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int n = list.getPositionForView(v);
                list.performItemClick(v, n, list.getItemIdAtPosition(n));
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** A finger on the view's middle: down, held for holdMs, moved by (dx, dy) and lifted. */
    private static void touch(View v, float dx, float dy, long holdMs) {
        View window = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private void menu(String key) {
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        // a popup menu that shows: the finger scrolls its list to the item and picks it
        List<View> roots = touchable();
        for (View root : roots) {
            int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
            if (type < WindowManager.LayoutParams.FIRST_SUB_WINDOW || type > WindowManager.LayoutParams.LAST_SUB_WINDOW) continue;
            AdapterView<?> list = (AdapterView<?>) seek(root, v -> v instanceof AdapterView, false);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof MenuItem && id != 0 && ((MenuItem) item).getItemId() == id || key.equalsIgnoreCase(String.valueOf(item))) {
                    click(row(list, i));
                    return;
                }
            }
            View item = seek(root, text(key), true);
            if (item != null) {
                click(item);
                return;
            }
        }
        // the menu of the screen's action bar (or of its action mode), as the bar keeps it: made once and again after
        // invalidateOptionsMenu; the finger taps the item, or opens the overflow and taps it there
        MenuItem[] hit = new MenuItem[1];
        View bar = !roots.contains(top().getWindow().getDecorView()) ? null : seek(top().getWindow().getDecorView(), v -> {
            android.view.Menu menu = v instanceof ActionMenuView ? ((ActionMenuView) v).getMenu() : null;
            for (int i = 0; menu != null && i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                boolean named = id != 0 && item.getItemId() == id || key.equalsIgnoreCase(String.valueOf(item.getTitle()));
                if (named && item.isVisible() && item.isEnabled()) hit[0] = item;
            }
            return hit[0] != null;
        }, false);
        if (bar == null) throw new IllegalArgumentException("no menu item " + key);
        ((MenuBuilder) ((ActionMenuView) bar).getMenu()).performItemAction(hit[0], 0);
    }

    /** Row N of the list, scrolled to as a finger does. */
    private static View row(View list, int n) {
        if (list instanceof RecyclerView) {
            ((RecyclerView) list).scrollToPosition(n);
        } else {
            ((AdapterView<?>) list).setSelection(n);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        RecyclerView.ViewHolder held = list instanceof RecyclerView ? ((RecyclerView) list).findViewHolderForAdapterPosition(n) : null;
        View row = held != null ? held.itemView : list instanceof RecyclerView ? null
                : ((AdapterView<?>) list).getChildAt(n - ((AdapterView<?>) list).getFirstVisiblePosition());
        if (row == null) throw new IllegalArgumentException("no row " + n);
        return row;
    }

    /** Moves the clock on, stopping at each alarm that falls due on the way to deliver it, in order. */
    private void clock(Duration d) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long end = System.currentTimeMillis() + d.toMillis();
        while (true) {
            ShadowAlarmManager.ScheduledAlarm next = null;
            long at = end;
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                long wall = a.type >= AlarmManager.ELAPSED_REALTIME_WAKEUP
                        ? a.triggerAtTime - SystemClock.elapsedRealtime() + System.currentTimeMillis() : a.triggerAtTime;
                if (wall <= at) {
                    at = wall;
                    next = a;
                }
            }
            moveTo(at);
            if (next == null) return;
            alarms.fireAlarm(next);
            settle();
        }
    }

    /**
     * Moves the phone's clocks on to the wall time: Robolectric's, which the looper runs on, and the wall clock the
     * app reads, which runs ahead by the long in the file $HOST_CLOCK (tools/wallclock.c, preloaded by tools/start.sh).
     */
    private void moveTo(long wall) throws Exception {
        long ms = wall - System.currentTimeMillis();
        if (ms <= 0) return;
        if (clock == null) {
            clock = FileChannel.open(Paths.get(System.getenv("HOST_CLOCK")), StandardOpenOption.READ, StandardOpenOption.WRITE)
                    .map(FileChannel.MapMode.READ_WRITE, 0, 8).order(ByteOrder.nativeOrder());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        clock.putLong(0, clock.getLong(0) + ms);
    }

    /**
     * A tap on a notification in the shade (the one whose title begins the words, the longest such title), or on one
     * of its action buttons named after the title: its intent is sent; a tapped auto-cancel notification goes.
     * No words: the shade is pulled down and shows its notifications with their buttons.
     */
    private void notification(String words) throws Exception {
        StatusBarNotification hit = null;
        String matched = "";
        for (StatusBarNotification s : shade().getActiveNotifications()) {
            Notification n = s.getNotification();
            String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            StringBuilder buttons = new StringBuilder();
            for (Notification.Action a : actions(n)) buttons.append(" | ").append(a.title);
            if (words.isEmpty()) {
                System.out.println("   [shade: " + title + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + buttons + "]");
            }
            if (!words.isEmpty() && title.length() >= matched.length() && (words + " ").toLowerCase().startsWith(title.toLowerCase() + " ")) {
                hit = s;
                matched = title;
            }
        }
        if (words.isEmpty()) return;
        if (hit == null) throw new IllegalArgumentException("no notification " + words);
        String action = words.substring(matched.length()).trim();
        Notification n = hit.getNotification();
        if (action.isEmpty()) {
            if (n.contentIntent != null) n.contentIntent.send();
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) shade().cancel(hit.getTag(), hit.getId());
            return;
        }
        for (Notification.Action a : actions(n)) {
            if (action.equalsIgnoreCase(String.valueOf(a.title))) {
                a.actionIntent.send();
                return;
            }
        }
        throw new IllegalArgumentException("no action " + action + " on that notification");
    }

    private static Notification.Action[] actions(Notification n) {
        return n.actions == null ? new Notification.Action[0] : n.actions;
    }

    /** Hands a data message to the app's Firebase messaging service, as Firebase would. */
    private void push(JSONObject data) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> k = data.keys(); k.hasNext(); ) {
            String key = k.next();
            map.put(key, data.getString(key));
        }
        messagingService(app).onMessageReceived(new RemoteMessage.Builder("app@fcm").setData(map).build());
    }

    /** The service the package manager resolves for Firebase's messaging action, as Firebase picks it. */
    @SuppressWarnings("unchecked")
    public static FirebaseMessagingService messagingService(Application app) throws Exception {
        Intent action = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().resolveService(action, 0).serviceInfo.name;
        return (FirebaseMessagingService) Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create().get();
    }

    private void show() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== (no screen)");
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName());
        List<View> roots = roots();
        for (int r = roots.size() - 1; r >= 0; r--) texts(roots.get(r));
        List<Toast> shown = shadowOf(app).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            System.out.println("   [toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text") + "]");
        }
        if (speech != null && shadowOf(speech).getLastSpokenText() != null) {
            System.out.println("   [speaks: " + shadowOf(speech).getLastSpokenText() + "]");
            shadowOf(speech).clearLastSpokenText();
        }
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) System.out.println("   [plays " + shadowOf(p).getSourceUri() + "]");
        }
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (r != null && !shadowOf(r).isDestroyed() && shadowOf(r).getLastRecognizerIntent() != null && shadowOf(r).getLastRecognizerIntent() != heard) {
            System.out.println("   [listening: say WORDS]");
        }
        if (outside != null) {
            String[] names = outside.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            Intent shared = outside.getParcelableExtra(Intent.EXTRA_INTENT);
            // the share sheet shows its title and what is shared
            String what = names != null ? "permission dialog: allow " + String.join(", ", names) + "? answer allow or deny"
                    : shared == null ? "Google sign-in: answer with signin EMAIL [NAME]"
                    : "share sheet: " + outside.getCharSequenceExtra(Intent.EXTRA_TITLE) + part(" | to: ", shared.getData())
                    + part(" | subject: ", shared.getCharSequenceExtra(Intent.EXTRA_SUBJECT))
                    + part(" | text: ", shared.getCharSequenceExtra(Intent.EXTRA_TEXT)) + "; back closes it";
            System.out.println(("   [" + what + "]").replace('\n', ' '));
        }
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

    private static String part(String label, Object value) {
        return value == null ? "" : label + value;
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
