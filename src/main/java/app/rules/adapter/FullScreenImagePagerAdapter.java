/*
 * Pages through a list of image paths at full screen, inflating one page per image, each with a
 * bottom bar offering share and download. Both buttons load the image again through Picasso into a
 * Target, which writes it as a PNG on a background thread. Share then opens a chooser with a
 * FileProvider URI for that file, while download only saves it. The host activity must be a
 * FullScreenImageViewActivity, which supplies the paging-lock state and the saved file name.
 */
package app.rules.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.FullScreenImageViewActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FullScreenImagePagerAdapter extends PagerAdapter {

    private LayoutInflater layoutInflater;
	private List<String> imagePaths;
    private FullScreenImageViewActivity activity;
    /**
     * Holds the bottom bars of the two most recently created pages, with the newest at index 0.
     */
    private List<View> primaryBottomBars = new ArrayList<>(2);
    private List<View> secondaryBottomBars = new ArrayList<>(2);
    private boolean bottomBarHidden = false;
    /**
     * Picasso keeps only a weak reference to a Target, so each pending save target is held here
     * until its load succeeds or fails.
     */
    private final List<Target> saveTargets = new ArrayList<>();

	public  FullScreenImagePagerAdapter(Activity activity, List<String> imagePaths) {
        this.activity = (FullScreenImageViewActivity) activity;
		this.imagePaths = imagePaths;
	}

	@Override
	public int getCount() {
		return this.imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the inflated root returned by instantiateItem, so that root must be a
		// RelativeLayout for this cast and the one in destroyItem.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = layoutInflater.inflate(R.layout.layout_fullscreen_image, container, false);
        final ImageView imageView = (ImageView) viewLayout.findViewById(R.id.imgDisplay);
        final View bottomBtnBar = viewLayout.findViewById(R.id.bottomBtnBar);
        final View btnShare = viewLayout.findViewById(R.id.btn_share);
        final View btnDownload = viewLayout.findViewById(R.id.btn_download);

        // Rotation trace: page A gives [A]; page B first adds a copy of A, giving [A, A], then
        // sets index 0 to B, giving [B, A]; page C sets index 1 to B and index 0 to C, giving [C,
        // B].
        if (primaryBottomBars.size() == 0) {
            primaryBottomBars.add(bottomBtnBar);
        } else {
            if (primaryBottomBars.size() == 1) {
                primaryBottomBars.add(primaryBottomBars.get(0));
            }
            if (primaryBottomBars.size() == 2) {
                primaryBottomBars.set(1, primaryBottomBars.get(0));
            }
            primaryBottomBars.set(0, bottomBtnBar);
        }
        final String fullPath = imagePaths.get(position);
        Picasso.get().load(fullPath).into(imageView);

        // A page created while paging is locked or the bar is hidden starts with its bottom bar
        // invisible.
        if (activity.isPagingLocked() || bottomBarHidden) {
            bottomBtnBar.setVisibility(View.INVISIBLE);
        }

        // Each listener keeps only the page position, so the image path is looked up when the
        // button is pressed.
        btnShare.setOnClickListener(new ShareDownloadClickListener(position, "SHARE_TASK"));
        btnDownload.setOnClickListener(new ShareDownloadClickListener(position, "DOWNLOAD_TASK"));

		((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

    class ShareDownloadClickListener implements View.OnClickListener {
        int position;
        String taskType;
        public ShareDownloadClickListener(int position, String taskType) {
            this.position = position;
            this.taskType = taskType;
        }

        @Override
        public void onClick(View v) {
            String imagePath = imagePaths.get(position);
            // Only download shows a start message; share gives its feedback through the chooser.
            if (taskType.equalsIgnoreCase("DOWNLOAD_TASK")) {
                Toast.makeText(activity, "Downloading started...", Toast.LENGTH_LONG).show();
            }
            // The target is stored before the load starts, so it cannot be garbage-collected while
            // the request is pending.
            Target target = createSaveTarget(taskType);
            saveTargets.add(target);
            Picasso.get().load(imagePath).into(target);
        }
    }

    private Target createSaveTarget(final String taskType) {
        return new Target() {

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // The target is released here so the list does not grow; the bitmap is then
                // written off the main thread.
                saveTargets.remove(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        File path = new File(Environment.getExternalStorageDirectory().getPath() + "/Pi Reminder/PiReminder Profile Images/");
                        try {
                            if (!path.exists()) {
                                path.mkdirs();
                            }

                            // The file name comes from the activity, so saves with the same name
                            // reuse one file; createNewFile leaves an existing file in place and
                            // the stream then overwrites it.
                            File imageFile = new File(path, "IMG_" + activity.getFileName() + ".png");
                            imageFile.createNewFile();
                            FileOutputStream out = new FileOutputStream(imageFile);
                            try {
                                // PNG is lossless, so the quality value 80 does not change the
                                // output.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);
                                out.flush();
                            } finally {
                                // Closing in finally releases the stream even when compression
                                // throws.
                                out.close();
                            }

                            if (taskType.equalsIgnoreCase("SHARE_TASK")) {
                                Uri uri = FileProvider.getUriForFile(activity, "com.appmaker.pireminder.fileprovider", imageFile);

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("image/png");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
                            }

                        } catch (IOException e) {
                            // Toasts must be shown on the main thread, so the error message is
                            // posted there from this worker thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
                                }
                            });
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {
                // A failed load only drops the target; no message is shown.
                saveTargets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable drawable) {
            }
        };
    }


	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}
}
