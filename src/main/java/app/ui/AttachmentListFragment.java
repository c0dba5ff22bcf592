/*
 * Lets the user attach photos, camera shots and documents to a reminder by uploading them to the
 * user's Google Drive and showing the results in a two-column grid. Picker and camera results
 * arrive in onActivityResult. Without an access token the chosen files are parked in pendingFiles
 * and signIn starts; its result goes through handleSignIn and exchangeAuthCode before uploadFiles
 * runs. Each file is named and checked against the attachment limits in uploadFile. It is then
 * sent into one Drive folder, whose id is found (or the folder is created and shared by link) on
 * the first upload and cached in folderId. Files arriving during the folder lookup wait in
 * waitingUploads and are started one by one by uploadWaitingFiles; each successful upload is
 * appended to attachments, the list the adapter shows and getAttachmentIds reports.
 */
package app.ui;

import app.support.AnalyticsHelper;
import app.support.AppLog;
import app.support.LinkUtils;
import app.support.StringUtils;
import app.support.ThemeUtils;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.DriveFiles;
import app.rules.adapter.AttachmentAdapter;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.AddRuleActivity;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.DriveAttachment;

import app.callback.ActionCallback;
import app.dialog.ProgressDialogHelper;
import app.api.ApiResponseHandler;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown as a tab page. onTabSelected, scrollToTop and isSearchEnabled are overridden hooks, and
 * takePhoto, pickImage and pickDocument are the public entry points that start adding files.
 */
public class AttachmentListFragment extends BaseListFragment implements View.OnClickListener  {

    private static final String TAG = "AttachmentListFragment";
    /**
     * Single client for every Drive call below; its requests are chained through callbacks rather
     * than issued side by side.
     */
    private DriveFiles driveUploader = new DriveFiles();
    private GoogleSignInAccount account;
    /**
     * OAuth access token set by exchangeAuthCode. While it is null, onActivityResult queues picked
     * files into pendingFiles and signs in instead of uploading.
     */
    private String accessToken;
    /**
     * Id of the Drive folder uploads go into. It stays null until findFolderAndUpload or
     * createFolderAndUpload fills it, after which uploadFile skips the lookup.
     */
    private String folderId;
    /**
     * True while a folder lookup or creation is in flight, so further files queue instead of
     * starting a second lookup; uploadWaitingFiles clears it.
     */
    private boolean findingFolder;
    /**
     * Each entry is {file uri or path, Drive file name}, taken in arrival order by
     * uploadWaitingFiles.
     */
    private final List<String[]> waitingUploads = new ArrayList<>();
    AttachmentAdapter adapter;
    TextView noDataText;
    GridLayoutManager gridLayoutManager;
    /**
     * Path of the file createImageFile made last. The camera result and copyUrisToFiles read it
     * back, so it must be set before either uses it.
     */
    private String currentPhotoPath;
    ProgressDialogHelper progressDialog;
    RecyclerView recyclerView;
    View rootView;


    /**
     * Read from the "mode" argument (default 0) and passed to the adapter when it is built.
     */
    int mode = 0;
    /**
     * Files chosen before an access token existed; handleSignIn uploads them after the token
     * exchange. restoreState may replace this list with the one from the arguments.
     */
    List<String> pendingFiles = new ArrayList<>();
    /**
     * Backing list shared with the adapter. Code here changes it in place (clear, add) so the
     * adapter keeps seeing the same instance.
     */
    List<DriveAttachment> attachments = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        rootView = inflater.inflate(R.layout.fragment_attachment_list, container, false);

        // Arguments carry already uploaded ids, files to upload and the mode. They are read before
        // the adapter is built so it receives the restored list and mode.
        if(getArguments()!=null)
        {
            restoreState(getArguments());
        }

        // Shown during sign-in and every Drive request. It is not cancelable, so the user waits
        // for the callback that dismisses it.
        progressDialog = new ProgressDialogHelper(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.text_please_wait));

        noDataText = rootView.findViewById(R.id.no_data_text);

        recyclerView = rootView.findViewById(R.id.list_view);
        gridLayoutManager  = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // 10 dp spacing converted to pixels, with outer edges included; GridSpacingItemDecoration
        // splits it between neighbouring cells.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(10), true));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        adapter = new AttachmentAdapter(getActivity(), this, attachments, mode);
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Files passed in the arguments start the sign-in flow right away, and handleSignIn
        // uploads them once a token is obtained. With no network they stay pending and nothing
        // here retries.
        if(pendingFiles!=null && pendingFiles.size()>0)
        {
            if (!PiReminderApp.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.text_no_network_connection), Toast.LENGTH_SHORT).show();
                return rootView;
            }
            signIn();
        }

        return rootView;
    }

    /**
     * Gives every cell equal gaps in a grid of spanCount columns by splitting the spacing between
     * neighbours. Example with includeEdge, spanCount 2 and spacing 30: column 0 gets left 30,
     * right 15; column 1 gets left 30 - 15 = 15, right 30. The inner gap of 15 + 15 = 30 matches
     * the 30 at each outer edge.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
       private int spacing;
       private boolean includeEdge;

       public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
           // Position % spanCount gives the column, which holds only while every item spans one
           // column.
           int position = parent.getChildAdapterPosition(view);
           int column = position % spanCount;

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount;
                 outRect.right = (column + 1) * spacing / spanCount;

                // Only the first row gets a top gap; lower rows are spaced by the bottom gap of
                // the row above.
                if (position < spanCount) {
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            } else {
                 // Without edges the outer sides get 0. With spacing 30, column 0 has left 0,
                 // right 15 and column 1 has left 15, right 0; only rows after the first get a top
                 // gap.
                 outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing;
                }
            }
        }
    }

    @Override
    public void onTabSelected() {
        // Reloads the attachments from the arguments, replacing whatever the list held, then
        // redraws.
        restoreState(getArguments());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // Logs a screen view under TAG before the super call.
        AnalyticsHelper.logScreenView(getActivity(),TAG);
        super.onStart();
    }


    @Override
    public void onStop() {
        PiReminderApp.doNothing();
        super.onStop();
    }




    /**
     * Stores the signed-in account, then trades its server auth code for an access token and
     * uploads pendingFiles. A failed exchange only shows the toast from exchangeAuthCode, and the
     * files stay pending.
     */
    private void handleSignIn(GoogleSignInAccount account) {
        this.account = account;
        if (pendingFiles != null) {
            if (!PiReminderApp.isNetworkAvailable(getActivity())) {
                Toast.makeText(getActivity(), getString(R.string.text_no_network_connection), Toast.LENGTH_SHORT).show();
                return;
            }
            exchangeAuthCode(new ActionCallback() {
                @Override
                public void onSuccess() {
                    uploadFiles(pendingFiles);
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    // Decodes only the bounds; a file with positive dimensions is treated as an image.
    public static boolean isImage(String path) {
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated. Files the decoder cannot
            // parse leave the bounds at -1 and count as not images.
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bmOptions);
            return bmOptions.outWidth > 0 && bmOptions.outHeight > 0;
        } catch (Exception e) {
            AppLog.error(TAG, "isImage():" + e.getMessage());
            // Any exception counts as an image, so callers then take the image path and treat the
            // string as a file path.
            return true;
        }
    }


    // Shares the file with anyone who has the link, then uploads the file into it (the shared
    // client's headers allow one request at a time).
    private void makePublic(String id, final String fileUri, final String fileName) {
        // Permission body granting read access to anyone holding the link.
        HashMap<String, Object> map = new HashMap<>();
        map.put("role", "reader");
        map.put("type", "anyone");
        map.put("withLink", Boolean.TRUE);
        driveUploader.createPermission(id, map, accessToken, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
                        try {
                            // The returned permission id is read only so a malformed response gets
                            // logged; it is not kept.
                            responseString.getString("id");
                        } catch (JSONException e) {
                            AppLog.error(TAG, e.getMessage());
                        }

                    }

                    @Override
                    public void onFinish() {
                        // The upload is started from onFinish rather than onSuccess; the failure
                        // overrides below only log.
                        uploadFileToFolder(fileUri, fileName);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        AppLog.error(TAG, "Failed with status code: " + statusCode);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        AppLog.error(TAG, "Failed with status code: " + statusCode);
                    }
                }, getActivity());
    }


    /**
     * Checks the network and the one-more-attachment limit, picks a Drive file name, then takes
     * one of three paths. It uploads directly when the folder is known, queues while a lookup
     * runs, or starts the lookup. Images are named IMAGE_<yyyyMMdd_HHmmss>.jpg and other files
     * DOC_<stamp>_<local copy name>.<extension>. The limit check sees attachments.size() + 1,
     * because earlier files of the same batch are added only when their responses arrive.
     */
    private void uploadFile(String fileUri) {

        if (!PiReminderApp.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.text_no_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        if(!canAddMore())
            return;

        try {
            if (fileUri == null) {
                AppLog.error(TAG, "uploadFile():fileUri is null");
                return;
            }

            String fileName = "IMAGE_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";


            if (!isImage(fileUri)) {
                File newFile = new File(LinkUtils.copyFileFromUri(Uri.parse(fileUri), getActivity()));
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String extension;
                if (fileUri.startsWith("content://")) {
                    extension = mime.getExtensionFromMimeType(getActivity().getContentResolver().getType(Uri.parse(fileUri)));
                } else {
                    extension = MimeTypeMap.getFileExtensionFromUrl(fileUri);
                }
                if (StringUtils.isBlank(extension))
                    extension = "tmp";
                fileName = "DOC_" + timeStamp + "_" + newFile.getName() + "." + extension;
            }
            if (folderId != null) {
                uploadFileToFolder(fileUri, fileName);
                return;
            }
            // A lookup is in flight, so the file is queued with its chosen name and goes to the
            // same folder once the folder is known.
            if (findingFolder) {
                waitingUploads.add(new String[]{fileUri, fileName});
                return;
            }
            // Set before the request, so a second file arriving before the response is queued
            // rather than looked up again.
            findingFolder = true;
            findFolderAndUpload(fileUri, fileName);
        } catch (Exception e) {
            AppLog.error(TAG, "uploadFile():" + e.getMessage());
        }
    }

   /**
    * Limit check for adding a single file on top of the current attachments.
    */
   private boolean canAddMore() {
        int newSize = attachments.size() + 1;
        return canAddAttachments(newSize);
    }

    // Uploads the next waiting file once the one before has finished (the shared client's headers
    // allow one request at a time); without a folder the waiting files are dropped.
    private void uploadWaitingFiles() {
        // Reset first, so a later uploadFile either uses folderId or starts a fresh lookup.
        findingFolder = false;
        if (folderId == null)
            waitingUploads.clear();
        else if (!waitingUploads.isEmpty()) {
            // Only one file is started here. Its own callback calls this method again, so the
            // queue drains one request at a time.
            String[] upload = waitingUploads.remove(0);
            uploadFileToFolder(upload[0], upload[1]);
        }
    }

    /**
     * Checks a proposed total against three limits in order: offline mode allows 1, no active plan
     * allows 2, and an active plan allows 10. Example: 3 existing plus 8 chosen gives 11, which is
     * refused by the 10-item dialog under a plan or by the plan check without one. The plan check
     * is repeated with true only after the check with false has failed.
     */
    private boolean canAddAttachments(int newSize) {
        if (PiReminderApp.isOfflineMode() && newSize > 1) {
            LinkUtils.showLoginRequiredDialog(getActivity(), getResources().getString(R.string.offline_attch_limit), false, false);
            return false;
        } else if (newSize > 2 && !UpgradeActivity.hasActivePlan(getActivity(), false)) {
            UpgradeActivity.hasActivePlan(getActivity(), true);
            return false;
        } else if (newSize > 10) {
            if (UpgradeActivity.hasActivePlan(getActivity(), false)) {
                ThemeUtils.showConfirmDialog(getActivity(), "Error", "You can add maximum of 10 attachments in a reminder", "Ok", "Close", null, null);
               return false;
            }
        }
        return true;
    }
    /**
     * Checks the whole batch against the limits once, then uploads each item in turn; an exception
     * on one item is logged and the rest continue. Example: 1 attachment plus 2 chosen gives 3,
     * which needs an active plan.
     */
    private void uploadFiles(List<String> fileUri) {
        int newSize = attachments.size() + fileUri.size();
        if (!canAddAttachments(newSize))
            return;

        for (String uri : fileUri) {
            try {
                // Content-URI images are copied to a temp file and then into a new createImageFile
                // file, so uploadFileToFolder can open them by plain path.
                if (isImage(uri) && uri.startsWith("content://")) {
                    String path = LinkUtils.copyFileFromUri(Uri.parse(uri), getActivity());
                    File fileImage = new File(path);
                    File newFile = createImageFile();
                    LinkUtils.copyFile(fileImage, newFile);
                    uri = newFile.getAbsolutePath();
                }

                uploadFile(uri);
            } catch (Exception e) {
                AppLog.error(TAG, "" + e.getMessage());

            }
        }
    }

    /**
     * Shows the grid when there is at least one attachment. Otherwise it hides the grid and shows
     * msg, and an empty msg leaves the empty view without text.
     */
    private void updateEmptyView(String msg)
    {
        if(attachments!=null && attachments.size()>0)
        {
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            return;
        }

        noDataText.setText(msg);
        noDataText.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Uploads one file into folderId. When the response carries an id, the file is appended as an
     * attachment and an AddRuleActivity host is told. Each callback calls uploadWaitingFiles so
     * the next queued file starts, except a success arriving after the fragment left its activity,
     * which returns first.
     */
    private void uploadFileToFolder(String fileUri, final String fileName) {
        progressDialog.show();
        File img;
        String mimeType = null;
        // Images are opened as a file path with a fixed JPEG type. Other files are copied locally
        // and typed by the extension in fileName, falling back to the content resolver; for
        // example, a name ending in .pdf maps to application/pdf.
        if (isImage(fileUri)) {
            img = new File(fileUri);
            mimeType = "image/jpeg";
        } else {
            img = new File(LinkUtils.copyFileFromUri(Uri.parse(fileUri), getActivity()));
            String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
            if (StringUtils.hasText(extension)) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                mimeType = getActivity().getContentResolver().getType(Uri.parse(fileUri));
            }
        }
        driveUploader.uploadFile(fileName, mimeType, folderId, img, accessToken, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
                try {
                    progressDialog.dismiss();
                    if (!isAdded())
                        return;

                    if (responseString.has("id")) {
                        String id = responseString.getString("id");
                        String fileId = id;
                        // The Drive id fills both id fields, and the name is the one chosen in
                        // uploadFile.
                        DriveAttachment attachment = new DriveAttachment(fileId, fileId, fileName);
                        attachments.add(attachment);
                        updateEmptyView("");
                        if (getActivity() instanceof AddRuleActivity) {
                            ((AddRuleActivity) getActivity()).onAttachmentsChanged();
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
                }
                uploadWaitingFiles();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " response:" + (errorResponse != null ? errorResponse.toString() : ""));
            }
        }, getActivity());
    }

    /**
     * Creates the folder under a fixed name, caches its id, then shares it via makePublic, which
     * starts the upload.
     */
    private void createFolderAndUpload(final String fileUri, final String fileName) {
        progressDialog.show();
        driveUploader.createFolder("Pi Reminder Data", accessToken, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
                try {
                    progressDialog.dismiss();
                    if (!isAdded())
                        return;

                    if (responseString.has("id")) {
                        String id = responseString.getString("id");
                        folderId = id;
                        makePublic(folderId, fileUri, fileName);
                    }


                } catch (JSONException e) {
                    // A malformed response ends the lookup. With folderId still null,
                    // uploadWaitingFiles drops the queued files.
                    uploadWaitingFiles();
                    Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " response:" + (errorResponse != null ? errorResponse.toString() : ""));
            }


        }, getActivity());


    }

    /**
     * Searches Drive for the folder by name and takes the first match's id, or creates the folder
     * when there is no match. Either way the first file goes up next, and its callback drains the
     * queue.
     */
    private void findFolderAndUpload(final String fileUri, final String fileName) {
        progressDialog.show();
        driveUploader.findFolder("Pi Reminder Data", accessToken, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
                try {

                    progressDialog.dismiss();
                    if (!isAdded())
                        return;

                    // A response without a files array only dismisses the dialog.
                    if (responseString.has("files")) {
                        JSONArray items = responseString.getJSONArray("files");
                        if (items.length() > 0) {
                            JSONObject obj = items.getJSONObject(0);
                            folderId = obj.getString("id");
                            uploadFileToFolder(fileUri, fileName);
                        } else
                            createFolderAndUpload(fileUri, fileName);
                    }

                } catch (JSONException e) {
                    uploadWaitingFiles();
                    Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                    AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.dismiss();
                uploadWaitingFiles();
                Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                AppLog.error(TAG, "Failed with status code: " + statusCode + " response:" + (errorResponse != null ? errorResponse.toString() : ""));
            }


        }, getActivity());


    }

    /**
     * Reserves a new file and asks a camera app to write the full-size image into it through a
     * FileProvider URI. The result arrives as request 200, which reads the path back from
     * currentPhotoPath.
     */
    public void takePhoto() {

        if(!canAddMore())
            return;
        final int REQUEST_IMAGE_CAPTURE = 200;
        File photoFile = null;
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
            AppLog.error("mylog", "Exception while creating file: " + ex.toString());
        }
        // If the file could not be created, no camera is started.
        if (photoFile != null) {
            Uri photoURI = FileProvider.getUriForFile(getActivity(),
                    "com.appmaker.pireminder.fileprovider",
                    photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Creates an empty .jpg under a fixed folder on external storage, making the folder if needed,
     * and records its path in currentPhotoPath as a side effect.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "IMG_" + "pireminder" + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Pi Reminder/Pictures/");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // createTempFile inserts a generated suffix between the prefix and .jpg, so each call gets
        // a file that did not exist before.
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Opens a picker for one or more images. The results come back as request 101 and are copied
     * into local files before upload.
     */
    public void pickImage() {

        if(!canAddMore())
            return;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), 101);
    }

    /**
     * Same as pickImage but for any MIME type; request 333 uploads the returned URIs without the
     * local-copy step of request 101.
     */
    public void pickDocument() {

        if(!canAddMore())
            return;

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), 333);
    }

    /**
     * True when any attachment has a blank Drive id, such as one restored from an empty argument
     * string.
     */
    public boolean hasInvalidAttachment() {
        for (DriveAttachment attachment : attachments) {
            if (StringUtils.isBlank(attachment.getFileId()))
                return true;
        }

        return false;
    }

    /**
     * Converts density-independent pixels using the display metrics and rounds the result; 10 dp
     * on a 2.0 density screen gives 20 px.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Needs account from handleSignIn. Sends its server auth code with the configured client id
     * and secret to get an access token. The callback runs after any success response, even one
     * without access_token, which leaves accessToken as it was; failures show a toast and skip the
     * callback.
     */
    private void exchangeAuthCode(final ActionCallback callback) {
        driveUploader.requestAccessToken(account.getServerAuthCode(), getString(R.string.server_client_id), getString(R.string.client_secret),
                new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
                        try {
                            accessToken = responseString.getString("access_token");
                        } catch (JSONException e) {
                            AppLog.error(TAG, e.getMessage());
                        }
                        if (callback != null)
                            callback.onSuccess();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        AppLog.error(TAG, "Failed with status code: " + statusCode + " resp:" + responseString);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Toast.makeText(getActivity(), getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                        AppLog.error(TAG, "Failed with status code: " + statusCode + " response:" + (errorResponse != null ? errorResponse.toString() : ""));
                    }


                }, getActivity());
    }


    /**
     * Drive ids of the attachments in list order, skipping blank ids.
     */
    public List<String> getAttachmentIds() {

        List<String> list = new ArrayList<>();
        for (DriveAttachment attachment : attachments) {
            if (StringUtils.hasText(attachment.getFileId()))
                list.add(attachment.getFileId());
        }
        return list;
    }

    /**
     * Copies each picked URI to a local temp file and then into a fresh createImageFile file,
     * returning the new paths; URIs that fail to copy are left out of the result.
     */
    private List<String> copyUrisToFiles(List<Uri> uriList) {
        List<String> list = new ArrayList<>();
        for (Uri uri : uriList) {
            try {
                String path = LinkUtils.copyFileFromUri(uri, getActivity());
                File original = new File(path);
                File file = createImageFile();
                LinkUtils.copyFile(original, file);
                // currentPhotoPath was just set by createImageFile, so it is the path of file.
                list.add(currentPhotoPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Reads three optional keys: attachments (Drive ids, each turned into an entry named "File
     * <id>"), files (paths or URIs to upload) and mode (default 0). A null bundle or a missing
     * list key leaves that state untouched.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
             List<String> ids = savedInstanceState.getStringArrayList("attachments");
            if (ids != null) {
                // Cleared in place rather than replaced, so the adapter, which holds this list,
                // sees the new entries.
                attachments.clear();
                for (String id : ids) {
                    DriveAttachment attachment = new DriveAttachment();
                    attachment.setFileId(id);
                    attachment.setName("File " + id);
                    attachments.add(attachment);
                }
            }
            ArrayList<String> fileNames = savedInstanceState.getStringArrayList("files");
            if (fileNames != null)
                pendingFiles = fileNames;

            mode = savedInstanceState.getInt("mode", 0);

        }
    }

    /**
     * Routes results by request code: 111 is the sign-in started by signIn, 200 the camera, 333
     * and 334 documents, 100 and 101 images. Each file result uploads straight away when a token
     * exists, and otherwise stores the files in pendingFiles and signs in. A result that is not
     * OK, or one arriving while detached, only dismisses the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final int PICK_IMAGE = 100;
        final int PICK_IMAGE_MULTIPLE = 101;
        if (resultCode == Activity.RESULT_OK && isAdded()) {
            switch (requestCode) {
                case 111:
                    progressDialog.dismiss();
                    Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                    // An unsuccessful task leaves the files pending without a message.
                    if (task.isSuccessful()) {
                        handleSignIn(task.getResult());
                    }

                    break;

                // The camera wrote into the file from takePhoto, whose path is still in
                // currentPhotoPath.
                case 200:
                    if (accessToken != null)
                        uploadFile(currentPhotoPath);
                    else {
                        pendingFiles.add(currentPhotoPath);
                        signIn();
                    }
                    break;

                case 333:
                case 334:
                    List<String> imageEncodedList = new ArrayList<>();
                    // A single pick comes back in getData; multiple picks arrive as ClipData items
                    // instead.
                    if (data != null && data.getData() != null) {
                        try {
                            Uri mImageUri = data.getData();
                            imageEncodedList.add(mImageUri.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                imageEncodedList.add(uri.toString());
                            }
                        }

                    }
                    // Replaces any earlier pending list with this pick, so only the latest choice
                    // is uploaded after sign-in.
                    if (accessToken == null) {
                        pendingFiles.clear();
                        pendingFiles.addAll(imageEncodedList);
                        signIn();
                    } else
                        uploadFiles(imageEncodedList);

                    break;

                case PICK_IMAGE:
                case PICK_IMAGE_MULTIPLE:
                    List<Uri> imageUriList = new ArrayList<>();
                    if (data != null && data.getData() != null) {
                        try {
                            Uri mImageUri = data.getData();
                            imageUriList.add(mImageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                ClipData.Item item = clipData.getItemAt(i);
                                Uri uri = item.getUri();
                                imageUriList.add(uri);
                            }
                        }
                    }

                    // Images are copied into local files first, so the pending list holds file
                    // paths rather than content URIs.
                    List<String> files = copyUrisToFiles(imageUriList);
                    if (accessToken == null) {
                        pendingFiles.clear();
                        pendingFiles.addAll(files);
                        signIn();
                    } else
                        uploadFiles(files);

            }
        }else
            progressDialog.dismiss();
    }

    /**
     * Starts interactive Google Sign-In asking for an ID token, a server auth code for the same
     * client id, the email and two Drive scopes. The result comes back as request 111, and the
     * progress dialog shown here is dismissed in onActivityResult.
     */
    protected void signIn() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        // Required scopes for Drive API.
        requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.file"));
        requiredScopes.add(new Scope("https://www.googleapis.com/auth/drive.appdata"));
        GoogleSignIn.getLastSignedInAccount(getActivity());
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestServerAuthCode(getString(R.string.server_client_id))
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .build();

        GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), signInOptions);
        Intent intent = client.getSignInIntent();
        startActivityForResult(intent, 111);
        progressDialog.show();

    }

    @Override
    public boolean isSearchEnabled() {
        // Scrolls the grid to the top as a side effect and reports search as enabled.
        scrollToTop();
        return true;
    }

}
