/*
 * Robolectric tests, with native graphics, drive the attachment features of the reminder editor
 * AddRuleActivity and of the full-screen viewer against a local BackendServer that StandinAccount
 * starts. The upload tests pick documents from the editor's menu and hand back the picker and
 * Google sign-in results by hand. They wait on the looper until the attachments appear, then read
 * the files and the Drive folder back over HTTP with a token exchanged at the same server. Other
 * tests check that the free plan and guest use block further attachments, that a tile's remove
 * button drops an attachment, and that the viewer shares an image as a content Uri. Every test
 * starts the providers and its own server, which tearDown stops, and Picasso is given a downloader
 * that fails every request.
 */
package app.ui;

import com.quavotec.pireminder.services.GuestFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.FullScreenImageViewActivity;
import com.quavotec.pireminder.activities.StandinAccount;
import com.quavotec.pireminder.model.Rule;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import host.PhoneHost;
import standin.BackendServer;

/** Job 21: attachments: pick a document, sign in to Google, upload it to Drive, show it; the attachment limits. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentJobTest {
    private PiReminderApp app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = (PiReminderApp) RuntimeEnvironment.getApplication();
        PhoneHost.startProviders(app);
        // A new server for each test, stopped in tearDown.
        server = StandinAccount.startServer();
        // thumbnails are not fetched from outside hosts in tests
        try {
            // Picasso accepts a singleton only once in the JVM, so later tests hit the catch and
            // keep the first instance. Its downloader throws on every request, so a thumbnail load
            // fails at once.
            Picasso.setSingletonInstance(new Picasso.Builder(app).downloader(new com.squareup.picasso.Downloader() {
                @Override
                public okhttp3.Response load(okhttp3.Request request) throws IOException {
                    throw new IOException("no network in tests");
                }

                @Override
                public void shutdown() {
                }
            }).build());
        } catch (IllegalStateException alreadySet) {
            // set by an earlier test
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Relaunches the app as a guest, whose attachment limit the offline checks hit.
     */
    private void useOffline() {
        GuestFixture.relaunchAsGuest(app);
    }

    /**
     * Builds the plan JSON, for example {"plan":"plus","status":1,"expiry":<millis>}, and hands it
     * to storePlan Base64-encoded from its UTF-8 bytes.
     */
    private void storePlan(String plan, long expiry) {
        String json = "{\"plan\":\"" + plan + "\",\"status\":1,\"expiry\":" + expiry + "}";
        PiReminderApp.storePlan(app, Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The reminder editor, as the add button opens it, with a rule carrying these Drive files. */
    private AddRuleActivity editor(String... fileIds) {
        // With no file ids, the rule starts with an empty attachment list. setup() takes the
        // activity through create, start and resume, and idling the main looper lets posted work,
        // such as the attachment fragment's, finish.
        Rule rule = new Rule();
        rule.setName("Trip");
        rule.setGDriveAttachments(Arrays.asList(fileIds));
        AddRuleActivity editor = Robolectric.buildActivity(AddRuleActivity.class,
                new Intent(app, AddRuleActivity.class).putExtra("rule", rule)).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static AttachmentListFragment attachments(AddRuleActivity editor) {
        // The attachment list is the fragment placed in the attachment container.
        return (AttachmentListFragment) editor.getSupportFragmentManager().findFragmentById(R.id.attachment_container);
    }

    /**
     * Builds the options menu into a RoboMenu, selects the first item whose title equals the given
     * string, and idles the looper so the result of the click has run. It fails with an
     * AssertionError if no item matches.
     */
    private static void menu(Activity activity, int titleRes) {
        Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(titleRes).contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    /** What Google sign-in hands back: the signed-in account with a one-time server auth code. */
    private static Intent signedIn(String authCode) throws Exception {
        // The account is built through a declared constructor made accessible by reflection. Its
        // expiry is the current time in seconds plus 3600, one hour ahead, and its one scope is
        // drive.file.
        Constructor<GoogleSignInAccount> c = GoogleSignInAccount.class.getDeclaredConstructor(int.class, String.class,
                String.class, String.class, String.class, Uri.class, String.class, long.class, String.class,
                List.class, String.class, String.class);
        c.setAccessible(true);
        GoogleSignInAccount account = c.newInstance(3, "1234", "id-token", "ann@mail.example", "Ann", null, authCode,
                System.currentTimeMillis() / 1000 + 3600, "obf", new ArrayList<>(Collections.singletonList(
                        new Scope("https://www.googleapis.com/auth/drive.file"))), "Ann", "Lee");
        // This confirms that the auth code landed in the constructor slot that getServerAuthCode
        // reads.
        assertEquals(authCode, account.getServerAuthCode());
        return new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    @Test
    public void aPickedDocumentIsUploadedToDriveAndAttached() throws Exception {
        StandinAccount.logIn(app, server, "ann@mail.example");
        AddRuleActivity editor = editor();
        final AttachmentListFragment fragment = attachments(editor);

        menu(editor, R.string.text_attach_document);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // The picked document is a small file in the cache dir, returned as a file Uri in the
        // result's data.
        File doc = new File(app.getCacheDir(), "notes.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write("%PDF-1.4 trip notes".getBytes(StandardCharsets.UTF_8));
        }
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));

        // not yet signed in to Google: the sign-in opens, then the upload runs with the exchanged token
        ShadowActivity.IntentForResult signIn = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn("auth-code-1"));
        // Polls until the upload has added one attachment to the fragment.
        StandinAccount.idleUntil(() -> fragment.attachments.size() == 1);

        assertEquals(1, fragment.getAttachmentIds().size());
        // The attachment container becomes visible once there is an attachment.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.attachment_container).getVisibility());
        // a tap on the tile shows the rule's files full screen, read from Drive (the app's folder is shared by link)
        tile(fragment).findViewById(R.id.attachment_image).performClick();
        Intent shown = shadowOf(editor).getNextStartedActivity();
        assertEquals(FullScreenImageViewActivity.class.getName(), shown.getComponent().getClassName());
        FullScreenImageViewActivity viewer = Robolectric.buildActivity(FullScreenImageViewActivity.class, shown).setup().get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
        String url = shown.getStringArrayListExtra("images").get(0);
        // The viewer's URL points at the local server on its port, and the next line reads back
        // the exact bytes written above.
        assertTrue(url.startsWith("http://127.0.0.1:" + server.port() + "/"));
        assertEquals("%PDF-1.4 trip notes", new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        // the file is on Drive under the id the rule will keep
        String token = StandinAccount.post("http://127.0.0.1:" + server.port() + "/oauth2/v4/token",
                new JSONObject().put("code", "auth-code-2").put("client_id", "x"), null).getString("access_token");
        // A second auth code is exchanged for a token, which then reads the file's Drive metadata
        // by the id the fragment holds.
        HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/drive/v3/files/" + fragment.getAttachmentIds().get(0)).openConnection();
        get.setRequestProperty("Authorization", "Bearer " + token);
        assertTrue(new JSONObject(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("name").startsWith("DOC_"));
    }

    @Test
    public void twoDocumentsPickedAtOnceGoIntoOneDriveFolder() throws Exception {
        StandinAccount.logIn(app, server, "ann@mail.example");
        AddRuleActivity editor = editor();
        final AttachmentListFragment fragment = attachments(editor);
        menu(editor, R.string.text_attach_document);
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        ClipData picked = null;
        // The first file creates the ClipData through newRawUri and the second is added as an
        // item, so the result carries two Uris in its clip data and no data Uri.
        for (String name : new String[]{"a.pdf", "b.pdf"}) {
            File doc = new File(app.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(doc)) {
                out.write("%PDF-1.4".getBytes(StandardCharsets.UTF_8));
            }
            if (picked == null) picked = ClipData.newRawUri(name, Uri.fromFile(doc));
            else picked.addItem(new ClipData.Item(Uri.fromFile(doc)));
        }
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, result);
        ShadowActivity.IntentForResult signIn = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn("auth-code-1"));
        StandinAccount.idleUntil(() -> fragment.attachments.size() == 2);
        assertEquals(2, fragment.getAttachmentIds().size());

        String token = StandinAccount.post("http://127.0.0.1:" + server.port() + "/oauth2/v4/token",
                new JSONObject().put("code", "auth-code-2").put("client_id", "x"), null).getString("access_token");
        // The query is encoded so that its spaces and quotes survive. A single folder with this
        // name means both uploads went into the same folder.
        HttpURLConnection list = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/drive/v3/files?q=" + Uri.encode("name = 'Pi Reminder Data'")).openConnection();
        list.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(1, new JSONObject(new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("files").length());
    }

    @Test
    public void attachmentsBeyondTheFreeLimitAskForAPlanOrAnAccount() throws Exception {
        StandinAccount.logIn(app, server, "ann@mail.example");
        // With two files already on the rule, the picture menu starts no picker and shows the
        // Upgrade to Plus dialog instead.
        AddRuleActivity editor = editor("f1", "f2");
        menu(editor, R.string.select_picture);
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(StandinAccount.shows(prompt.getWindow().getDecorView(), "Upgrade to Plus"));

        // A plus plan valid for one more hour lets the same menu open the chooser.
        storePlan("plus", System.currentTimeMillis() + 3600_000L);
        menu(editor, R.string.select_picture);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(editor).getNextStartedActivityForResult().intent.getAction());

        // As a guest, a rule with just one file already blocks the document picker and shows the
        // offline limit message.
        useOffline();
        AddRuleActivity offline = editor("f1");
        menu(offline, R.string.text_attach_document);
        assertNull(shadowOf(offline).getNextStartedActivityForResult());
        assertTrue(StandinAccount.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.offline_attch_limit)));
    }

    /**
     * Creates a holder for view type 0 and binds it to position 0 through the adapter directly,
     * with a throwaway FrameLayout as its parent, so no layout of the list is needed.
     */
    private static View tile(AttachmentListFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.list_view);
        RecyclerView.ViewHolder tile = list.getAdapter().createViewHolder(new FrameLayout(fragment.getActivity()), 0);
        list.getAdapter().bindViewHolder(tile, 0);
        return tile.itemView;
    }

    @Test
    public void theEditorCanRemoveAnAttachment() {
        useOffline();
        AttachmentListFragment fragment = attachments(editor("f1"));
        // A click on the tile's remove button leaves the fragment with no attachment ids.
        tile(fragment).findViewById(R.id.attachment_remove).performClick();
        assertEquals(0, fragment.getAttachmentIds().size());
    }

    @Test
    public void aSharedImageGoesOutAsALinkOtherAppsCanOpen() throws Exception {
        // A 4×4 PNG in the cache dir; its width is checked again after sharing.
        File png = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FullScreenImageViewActivity viewer = Robolectric.buildActivity(FullScreenImageViewActivity.class,
                new Intent(app, FullScreenImageViewActivity.class).setData(Uri.fromFile(png))).setup().get();
        // The share runs asynchronously, so the test idles until an activity has been started.
        viewer.findViewById(R.id.btn_share).performClick();
        StandinAccount.idleUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);

        // The started activity is a chooser, and EXTRA_INTENT holds the send Intent inside it. A
        // content scheme, not file, is what lets other apps open the stream, and a decoded width
        // of 4 proves the stream carries the same image.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // left open: closing a provider's stream fails under Robolectric on this JDK
        assertEquals(4, BitmapFactory.decodeStream(app.getContentResolver().openInputStream(stream)).getWidth());
    }
}
