/*
 * Shows a rating prompt dialog set up by a nested builder, then sends the user either to the store
 * listing or to a feedback form. The builder collects texts, colors, thresholds and listeners, and
 * the dialog reads them through the builder's private static accessors once its views are created.
 * Display through show() is gated by a launch counter and a "dontshowagain" flag, both kept in the
 * "apprater" shared preferences; showDialogDirect() skips that gate. A rating at or above the
 * minimum calls the positive listener, which by default opens the store URL. A lower rating calls
 * the negative listener, which by default swaps in the feedback view, whose submit button passes
 * the text to the feedback listener.
 */
package app.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.quavotec.pireminder.R;

import share.ShareHelper;

/**
 * Acts as its own rating-bar and click listener; populateViews registers it on the bar and on all
 * four buttons.
 */
public class AppRaterDialog extends AppCompatDialog implements RatingBar.OnRatingBarChangeListener, View.OnClickListener
{

    /**
     * Kept for preference access, resource lookups and starting activities, including from the
     * default listeners.
     */
    private Context context;
    private AppRaterBuilder builder;
    /**
     * Reassigned on each preference access instead of being loaded once; it holds nothing between
     * calls.
     */
    private SharedPreferences prefs;

    /**
     * Copied from the builder at construction, and ratings equal to it count as positive: with 4,
     * a rating of 4.0 goes positive and 3.5 goes negative.
     */
    private float minRating;

    private TextView negativeButton;
    private TextView positiveButton;
    private TextView submitButton;
    private TextView cancelButton;
    private TextView titleView;
    private TextView feedbackTitleView;
    private EditText feedbackInput;

    /**
     * The rating-row buttons sit in buttonsLayout and the submit/cancel pair in
     * feedbackButtonsLayout; switchToFeedbackView hides the first and shows the second.
     */
    private LinearLayout buttonsLayout;
    private LinearLayout feedbackButtonsLayout;

    private RatingBar ratingBar;

    private ImageView iconView;

    /**
     * Number of counted show() calls between displays (see shouldShowDialog); a value of 1 also
     * hides the later button.
     */
    private int launchThreshold;

    /**
     * Set on every rating change and passed to the listener as its third argument.
     */
    private boolean ratedPositive = true;

    /**
     * Only the threshold and the minimum rating are copied here; texts, colors and the icon are
     * read from the builder later, in populateViews during onCreate, and listeners on each rating
     * change.
     */
    public AppRaterDialog(Context context, AppRaterBuilder builder)
    {
        super(context);
        this.context = context;
        this.builder = builder;
        this.launchThreshold = AppRaterBuilder.getLaunchThreshold(builder);
        this.minRating = AppRaterBuilder.getMinRating(builder);
    }

    /**
     * Shows a rating dialog.
     *
     * @param context {@link Context} of the current activity.
     */
    public static void showFeedbackDialog(Context context)
    {
        // Uses minimum rating 4 and the builder's default launch threshold of 1, with a feedback
        // listener that passes the text to an email intent.
        final AppRaterDialog appRaterDialog = new AppRaterDialog.AppRaterBuilder(context)
                .setMinRating(4)
                .setFeedbackListener(new AppRaterBuilder.FeedbackListener()
                {
                    @Override
                    public void onFeedbackSubmitted(String feedback)
                    {
                        ShareHelper.sendEmailIntent(context, "Feedback", "mail@app.example", "Feedback", feedback);
                    }
                })
                .build();
        // Displays at once, so neither the launch counter nor the "dontshowagain" flag is read or
        // changed.
        appRaterDialog.showDialogDirect();
    }

    /**
     * Hides Future dialogs of rating prompts
     */
    private void suppressFutureDialogs()
    {
        // Put "Don't show again" at true on the preferences
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next shouldShowDialog already sees the flag.
        editor.apply();
    }

    /**
     * Shows appRaterDialog once the launch threshold is reached
     *
     * @param context  activity context where you want to show dialog
     */
    public static void showRatingDialog(Context context)
    {
        // With threshold 6, show() displays this dialog on the seventh counted call on a fresh
        // install and on every sixth call after that; see shouldShowDialog.
        AppRaterDialog rateDialog = new AppRaterDialog.AppRaterBuilder(context)
                .setMinRating(4)
                .setLaunchThreshold(6)
                .setFeedbackListener(new AppRaterBuilder.FeedbackListener()
                {
                    @Override
                    public void onFeedbackSubmitted(String feedback)
                    {
                        ShareHelper.sendEmailIntent(context, "Feedback", "mail@app.example", "Feedback", feedback);
                    }
                })
                .build();
        // This is the overridden show(), which may display nothing and always advances the stored
        // launch count unless the flag is set.
        rateDialog.show();
    }

    /**
     * Advances the stored launch count and reports whether this call should display. For threshold
     * 6 with nothing stored, the count goes 0→1, 1→2 … 5→6 with false each time; at 6 it matches,
     * resets to 1 and returns true, and from 1 it takes five more false calls before the next
     * true. A count above the threshold, such as 8 after the threshold dropped to 6, becomes 2 and
     * returns false. With threshold 1, the first call stores 1 and every later call returns true.
     */
    private boolean shouldShowDialog(int dialogLaunchTimes)
    {
        prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once the flag is set no counting happens, and the stored count stays where it was.
        if (prefs.getBoolean("dontshowagain", false))
        {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();

        // Get 'run' count from SharedPreferences's database
        long lc = prefs.getLong("launch_count", 0);

        if (dialogLaunchTimes == lc)
        {
            // threshold reached: reset the count to 1, save it
            editor.putLong("launch_count", 1);
            editor.apply();
            return true;
        }
        if (dialogLaunchTimes > lc)
        {
            // increment launch no, save it
            editor.putLong("launch_count", lc + 1);
            editor.apply();
            return false;
        }

        editor.putLong("launch_count", 2);
        editor.apply();
        return false;
    }

    /**
     * Reads the counter without changing it, and returns 0 when nothing has been stored yet.
     */
    public static long getLaunchCount(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        return prefs.getLong("launch_count", 0);
    }

    /**
     * Needs the views bound in onCreate first. Builder color and background fields hold resource
     * ids, and 0 means unset, in which case the listed fallback applies or the layout's own value
     * stays.
     */
    private void populateViews()
    {
        titleView.setText(AppRaterBuilder.getMessage(builder));
        positiveButton.setText(AppRaterBuilder.getRateText(builder));
        negativeButton.setText(AppRaterBuilder.getLaterText(builder));
        feedbackTitleView.setText(AppRaterBuilder.getFeedbackTitle(builder));
        submitButton.setText(AppRaterBuilder.getSubmitText(builder));
        cancelButton.setText(AppRaterBuilder.getCancelText(builder));
        feedbackInput.setHint(AppRaterBuilder.getFeedbackHint(builder));

        // With resolveRefs true, data holds the resolved accent color int rather than a reference;
        // it becomes the default text color of the positive and submit buttons.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        int colorPrimary = typedValue.data;

        // The title and the feedback title share titleTextColor, the positive and submit buttons
        // share the positive color, and the negative and cancel buttons share the negative color.
        titleView.setTextColor(AppRaterBuilder.getTitleTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getTitleTextColor(builder)) :
                ContextCompat.getColor(context, R.color.black));

        positiveButton.setTextColor(AppRaterBuilder.getPositiveTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getPositiveTextColor(builder)) :
                colorPrimary);
        negativeButton.setTextColor(AppRaterBuilder.getNegativeTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getNegativeTextColor(builder)) :
                ContextCompat.getColor(context, R.color.grey_500));

        feedbackTitleView.setTextColor(AppRaterBuilder.getTitleTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getTitleTextColor(builder)) :
                ContextCompat.getColor(context, R.color.black));

        submitButton.setTextColor(AppRaterBuilder.getPositiveTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getPositiveTextColor(builder)) :
                colorPrimary);
        cancelButton.setTextColor(AppRaterBuilder.getNegativeTextColor(builder) != 0 ?
                ContextCompat.getColor(context, AppRaterBuilder.getNegativeTextColor(builder)) :
                ContextCompat.getColor(context, R.color.grey_500));

        // With no feedback text color set, the input keeps the color from the layout.
        if (AppRaterBuilder.getFeedbackTextColor(builder) != 0)
        {
            feedbackInput.setTextColor(ContextCompat.getColor(context, AppRaterBuilder.getFeedbackTextColor(builder)));
        }

        if (AppRaterBuilder.getPositiveBackground(builder) != 0)
        {
            positiveButton.setBackgroundResource(AppRaterBuilder.getPositiveBackground(builder));
            submitButton.setBackgroundResource(AppRaterBuilder.getPositiveBackground(builder));
        }

        if (AppRaterBuilder.getNegativeBackground(builder) != 0)
        {
            negativeButton.setBackgroundResource(AppRaterBuilder.getNegativeBackground(builder));
            cancelButton.setBackgroundResource(AppRaterBuilder.getNegativeBackground(builder));

        }

        if (AppRaterBuilder.getProgressColor(builder) != 0)
        {
            // Above KITKAT the progress drawable is cast to LayerDrawable and tinted per layer:
            // layers 2 and 1 take the progress color, layer 0 the progress background color or
            // grey_200. progressBack is a color resource id, resolved by getColor. On older levels
            // the whole drawable gets one tint.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
            {
                LayerDrawable layer = (LayerDrawable) ratingBar.getProgressDrawable();
                layer.getDrawable(2).setColorFilter(ContextCompat.getColor(context, AppRaterBuilder.getProgressColor(builder)), PorterDuff.Mode.SRC_ATOP);
                layer.getDrawable(1).setColorFilter(ContextCompat.getColor(context, AppRaterBuilder.getProgressColor(builder)), PorterDuff.Mode.SRC_ATOP);

                int progressBack = AppRaterBuilder.getProgressBackgroundColor(builder) != 0 ? AppRaterBuilder.getProgressBackgroundColor(builder) : R.color.grey_200;

                layer.getDrawable(0).setColorFilter(ContextCompat.getColor(context, progressBack), PorterDuff.Mode.SRC_ATOP);
            }
            else
            {
                DrawableCompat.setTint(ratingBar.getProgressDrawable(), ContextCompat.getColor(context, AppRaterBuilder.getProgressColor(builder)));
            }
        }

        // The application's own icon from the package manager, used when the builder holds no
        // icon.
        Drawable defaultIcon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        iconView.setImageDrawable(AppRaterBuilder.getIcon(builder) != null ? AppRaterBuilder.getIcon(builder) :
                defaultIcon);

        ratingBar.setOnRatingBarChangeListener(this);
        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The later button is hidden only when launchThreshold is 1, which is the builder default.
        if (launchThreshold == 1)
        {
            negativeButton.setVisibility(View.GONE);
        }
    }

    /**
     * True once the default positive listener has handled a 5-star rating. The flag is written
     * before the store is opened, so it stays true even when no store app could be started.
     */
    public static boolean hasOpenedPlayStore(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        return prefs.getBoolean("playstoreopened", false);
    }

    /**
     * Hides the icon, title, rating bar and rating buttons and shows the feedback title, input and
     * buttons, all inside the same open dialog.
     */
    private void switchToFeedbackView()
    {
        feedbackTitleView.setVisibility(View.VISIBLE);
        feedbackInput.setVisibility(View.VISIBLE);
        feedbackButtonsLayout.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
        ratingBar.setVisibility(View.GONE);
    }

    private void openPlayStore(Context context)
    {
        // Start PlayStore with app detail
        Uri uri = Uri.parse(AppRaterBuilder.getStoreUrl(builder));

        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(context, "Couldn't find PlayStore on this device", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The later button dismisses and sets the "dontshowagain" flag; the positive button and
        // the feedback cancel button only dismiss.
        if (v.getId() == R.id.dialog_rating_button_negative)
        {
            // Cancel button
            dismiss();
            suppressFutureDialogs();
        }
        else if (v.getId() == R.id.dialog_rating_button_positive)
        {
            // Positive rating
            dismiss();
        }
        else if (v.getId() == R.id.dialog_rating_button_feedback_submit)
        {
            // Submit button
            String message = feedbackInput.getText().toString().trim();
            // The text is trimmed first, so whitespace-only input counts as empty: the field
            // shakes and the dialog stays open.
            if (TextUtils.isEmpty(message))
            {
                Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
                feedbackInput.startAnimation(shakeAnimation);
                return;
            }
            // The listener is optional; without one the text is dropped, but the dialog still
            // closes and future prompts are still suppressed.
            if (AppRaterBuilder.getFeedbackListener(builder) != null)
            {
                AppRaterBuilder.getFeedbackListener(builder).onFeedbackSubmitted(message);
            }
            dismiss();
            suppressFutureDialogs();
        }
        else if (v.getId() == R.id.dialog_rating_button_feedback_cancel)
        {
            // Cancel button
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the framework rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background, so only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.app_rater);

        titleView = (TextView) findViewById(R.id.dialog_rating_title);
        negativeButton = (TextView) findViewById(R.id.dialog_rating_button_negative);
        positiveButton = (TextView) findViewById(R.id.dialog_rating_button_positive);
        feedbackTitleView = (TextView) findViewById(R.id.dialog_rating_feedback_title);
        submitButton = (TextView) findViewById(R.id.dialog_rating_button_feedback_submit);
        cancelButton = (TextView) findViewById(R.id.dialog_rating_button_feedback_cancel);
        ratingBar = (RatingBar) findViewById(R.id.dialog_rating_rating_bar);
        iconView = (ImageView) findViewById(R.id.dialog_rating_icon);
        feedbackInput = (EditText) findViewById(R.id.dialog_rating_feedback);
        buttonsLayout = (LinearLayout) findViewById(R.id.dialog_rating_buttons);
        feedbackButtonsLayout = (LinearLayout) findViewById(R.id.dialog_rating_feedback_buttons);

        // Runs only after every view above is found; each id must exist in app_rater, or
        // populateViews fails on a null view.
        populateViews();
    }

    /**
     * Called when rating changes
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
    {
        // Reads the bar's current rating and ignores fromUser, so a programmatic rating change
        // takes this path too.
        if (ratingBar.getRating() >= minRating)
        {
            ratedPositive = true;
            // The default listener is installed into the builder itself, so it stays registered
            // for later rating changes and for any other dialog built from the same builder.
            if (AppRaterBuilder.getPositiveListener(builder) == null)
            {
                registerPositiveListener();
            }
            AppRaterBuilder.getPositiveListener(builder).onPositiveRating(this, ratingBar.getRating(), ratedPositive);
        }
        else
        {
            ratedPositive = false;
            if (AppRaterBuilder.getNegativeListener(builder) == null)
            {
                registerNegativeListener();
            }
            AppRaterBuilder.getNegativeListener(builder).onNegativeRating(this, ratingBar.getRating(), ratedPositive);
        }

        AppRaterBuilder.getNullHandler(builder);

        // Suppress future dialogs
        suppressFutureDialogs();
    }

    @Override
    public void show()
    {
        // Each call is counted by shouldShowDialog, even when the dialog stays hidden.
        if (shouldShowDialog(launchThreshold))
        {
            super.show();
        }
    }

    /**
     * Default negative behavior: keep the dialog open and switch to the feedback form; the rating
     * and flag arguments are not used.
     */
    private void registerNegativeListener()
    {
        AppRaterBuilder.setNegativeListener(builder, new AppRaterBuilder.NegativeRatingListener()
        {
            @Override
            public void onNegativeRating(AppRaterDialog dialog, float rating, boolean retryLater)
            {
                switchToFeedbackView();
            }
        });
    }

    /**
     * Default positive behavior: for exactly 5 stars, record "playstoreopened"; then, for any
     * positive rating, open the store and dismiss. With minimum 4, a rating of 4.5 opens the store
     * without setting the flag.
     */
    private void registerPositiveListener()
    {
        AppRaterBuilder.setPositiveListener(builder, new AppRaterBuilder.PositiveRatingListener()
        {
            @Override
            public void onPositiveRating(AppRaterDialog dialog, float rating, boolean retryLater)
            {
                if (rating == 5)
                {
                    prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("playstoreopened", true);
                    editor.apply();
                }
                openPlayStore(context);
                dismiss();
            }
        });
    }

    /**
     * Holds the dialog's configuration, with defaults set in its constructor. The setters return
     * this for chaining, and the dialog reads the fields through the private static accessors
     * below, which the enclosing class is allowed to call.
     */
    public static class AppRaterBuilder
    {

        /**
         * {@link Context} for the builder
         */
        private final Context context;

        /**
         * Negative button text
         */
        private String laterText;

        /**
         * Positive button text
         */
        private String rateText;

        /**
         * Texts for the feedback view's buttons, title and input hint, all filled from string
         * resources by initStrings.
         */
        private String cancelText;

        private String submitText;

        private String feedbackTitle;

        private String feedbackHint;

        /**
         * Message to be displayed in the rating dialog. Default {@link R.string#text_apprater_message}
         */
        private String message;

        /**
         * Url of the store app
         */
        private String storeUrl;

        /**
         * Launches until the dialog shows
         */
        private int launchThreshold;

        /**
         * Minimum rating (default 1)
         */
        private float minRating;

        /**
         * Text color for title
         */
        private int titleTextColor;

        /**
         * Text color for positive button
         */
        private int positiveTextColor;

        /**
         * Text color for negative button
         */
        private int negativeTextColor;

        /**
         * Background color for progress bar
         */
        private int progressBackgroundColor;

        /**
         * Color for progress bar
         */
        private int progressColor;

        /**
         * Resource ids, where 0 leaves the layout's own text color or background.
         */
        private int feedbackTextColor;
        private int positiveBackground;
        private int negativeBackground;

        /**
         * When null, populateViews shows the application's icon instead.
         */
        private Drawable icon;

        /**
         * The positive and negative listeners may stay null until the dialog installs its defaults
         * on the first rating; a null feedback listener means submitted text is discarded.
         */
        private PositiveRatingListener positiveListener;
        private NegativeRatingListener negativeListener;
        private FeedbackListener feedbackListener;

        /**
         * Defaults are threshold 1, minimum rating 1 and a market URL built from this context's
         * package name; the texts come from string resources.
         */
        public AppRaterBuilder(Context context)
        {
            this.launchThreshold = 1;
            this.minRating = 1;
            this.storeUrl = "market://details?id=" + context.getPackageName();
            this.context = context;

            initStrings();
        }

        private void initStrings()
        {
            // The app name is formatted into the message resource as its argument.
            this.message = context.getString(R.string.text_apprater_message, context.getResources().getString(R.string.app_name));
            this.rateText = context.getString(R.string.text_apprater_button2);
            this.laterText = context.getString(R.string.text_apprater_button3);
            this.feedbackTitle = context.getString(R.string.text_feedback);
            this.submitText = context.getString(R.string.text_submit);
            this.cancelText = context.getString(R.string.text_cancel);
            this.feedbackHint = context.getString(R.string.rating_dialog_suggestions);
        }

        /**
         * The dialog calls this with itself, the bar's rating, and ratedPositive, which is true on
         * this path.
         */
        public interface PositiveRatingListener
        {
            void onPositiveRating(AppRaterDialog dialog, float rating, boolean ratePlayStore);
        }

        /**
         * The dialog calls this with itself, the bar's rating, and ratedPositive, which is false
         * on this path.
         */
        public interface NegativeRatingListener
        {
            void onNegativeRating(AppRaterDialog dialog, float rating, boolean dismissed);
        }

        public interface FeedbackListener
        {
            void onFeedbackSubmitted(String feedback);
        }

        public interface NoOpListener
        {

        }

        public AppRaterBuilder setFeedbackListener(FeedbackListener feedbackListener)
        {
            this.feedbackListener = feedbackListener;
            return this;
        }

        /**
         * With 0, the first counted call on a fresh install matches the stored 0 and displays;
         * after that the stored count exceeds 0, so every later call returns false.
         */
        public AppRaterBuilder setLaunchThreshold(int launchThreshold)
        {
            this.launchThreshold = launchThreshold;
            return this;
        }

        public AppRaterBuilder setMinRating(float minRating)
        {
            this.minRating = minRating;
            return this;
        }

        /**
         * Creates a {@link AppRaterDialog} and returns it
         *
         * @return configured {@link AppRaterDialog}
         */
        public AppRaterDialog build()
        {
            // The new dialog copies the threshold and minimum rating now; other settings are read
            // later, when its views are created or when a rating changes.
            return new AppRaterDialog(context, this);
        }

        private static String getMessage(AppRaterBuilder builder)
        {
            return builder.message;
        }

        private static String getStoreUrl(AppRaterBuilder builder)
        {
            return builder.storeUrl;
        }

        private static String getLaterText(AppRaterBuilder builder)
        {
            return builder.laterText;
        }

        private static String getRateText(AppRaterBuilder builder)
        {
            return builder.rateText;
        }

        private static String getFeedbackTitle(AppRaterBuilder builder)
        {
            return builder.feedbackTitle;
        }

        private static String getFeedbackHint(AppRaterBuilder builder)
        {
            return builder.feedbackHint;
        }

        private static String getCancelText(AppRaterBuilder builder)
        {
            return builder.cancelText;
        }

        private static String getSubmitText(AppRaterBuilder builder)
        {
            return builder.submitText;
        }

        private static int getLaunchThreshold(AppRaterBuilder builder)
        {
            return builder.launchThreshold;
        }


        private static int getTitleTextColor(AppRaterBuilder builder)
        {
            return builder.titleTextColor;
        }

        private static int getPositiveTextColor(AppRaterBuilder builder)
        {
            return builder.positiveTextColor;
        }

        private static int getNegativeTextColor(AppRaterBuilder builder)
        {
            return builder.negativeTextColor;
        }

        private static int getFeedbackTextColor(AppRaterBuilder builder)
        {
            return builder.feedbackTextColor;
        }

        private static int getPositiveBackground(AppRaterBuilder builder)
        {
            return builder.positiveBackground;
        }

        private static int getNegativeBackground(AppRaterBuilder builder)
        {
            return builder.negativeBackground;
        }

        private static int getProgressBackgroundColor(AppRaterBuilder builder)
        {
            return builder.progressBackgroundColor;
        }

        private static int getProgressColor(AppRaterBuilder builder)
        {
            return builder.progressColor;
        }

        private static float getMinRating(AppRaterBuilder builder)
        {
            return builder.minRating;
        }

        private static Drawable getIcon(AppRaterBuilder builder)
        {
            return builder.icon;
        }

        private static PositiveRatingListener getPositiveListener(AppRaterBuilder builder)
        {
            return builder.positiveListener;
        }

        private static NegativeRatingListener getNegativeListener(AppRaterBuilder builder)
        {
            return builder.negativeListener;
        }

        private static NoOpListener getNullHandler(AppRaterBuilder builder)
        {
            return null;
        }

        private static FeedbackListener getFeedbackListener(AppRaterBuilder builder)
        {
            return builder.feedbackListener;
        }

        /**
         * These two setters are private, so only the enclosing dialog sets these listeners, using
         * them to install its defaults.
         */
        private static void setPositiveListener(AppRaterBuilder builder, PositiveRatingListener positiveListener)
        {
            builder.positiveListener = positiveListener;
        }

        private static void setNegativeListener(AppRaterBuilder builder, NegativeRatingListener negativeListener)
        {
            builder.negativeListener = negativeListener;
        }
    }

    /**
     * Calls Dialog.show() through super, bypassing the overridden show(), so the launch count and
     * the "dontshowagain" flag are neither read nor changed.
     */
    public void showDialogDirect()
    {
        super.show();
    }
}
