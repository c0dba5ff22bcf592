/*
 * Shows a reminder rule as a full-screen dialog, either ringing as an alarm or opened just for
 * viewing, and turns taps, key presses, voice commands, proximity readings and broadcasts into
 * dismiss, snooze, done, edit and share operations. onCreate reads the rule from the intent,
 * completes it through loadRuleDetails and builds the screen with populateViews. It then starts
 * text-to-speech, whose init or utterance callbacks decide when speech recognition and the alarm
 * sound begin. The screen timeout and auto snooze are posted to two Handlers, which
 * cancelPendingCallbacks, onPause and onDestroy tear down. The static openRuleIds set and the
 * registered RuleUpdateReceiver tie this screen to the rest of the app: the id added in onCreate
 * is removed again in onStop and onDestroy.
 */
package com.quavotec.pireminder.activities;

import app.rules.adapter.RuleListAdapter2;
import app.support.AnalyticsHelper;
import app.support.AppLog;
import app.support.AppPrefs;
import app.support.AvatarLoader;
import app.support.LinkUtils;
import app.support.RuleUpdater;
import app.support.RuleActions;
import app.support.StringUtils;
import app.ui.AttachmentListFragment;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.quavotec.pireminder.PiReminderApp;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.model.Label;
import com.quavotec.pireminder.model.Rule;
import com.quavotec.pireminder.model.User;
import com.quavotec.pireminder.model.events.DateTimeEvent;
import com.quavotec.pireminder.model.events.EventBase;
import com.quavotec.pireminder.model.tasks.AlarmTask;
import com.quavotec.pireminder.model.tasks.TaskBase;
import com.quavotec.pireminder.services.AlarmForegroundService;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.firebase.appindexing.FirebaseUserActions;

import app.callback.ActionCallback;

import alarm.AlarmSoundController;

import app.api.ApiResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import share.ShareHelper;

import app.ui.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AlarmDialogActivity extends BaseActivity implements SensorEventListener, View.OnTouchListener, View.OnClickListener {
    private static final String logTag = AlarmDialogActivity.class.getName();
    /**
     * Ids of rules whose dialog is showing; it is public and static, so it is visible app-wide.
     * onCreate adds the id only after the rule has been validated, and both onStop and onDestroy
     * remove it.
     */
    public static Set<Long> openRuleIds = new HashSet<>();
    private Rule rule;
    /**
     * True when the dialog was launched as a ringing alarm, which is also the default when the
     * intent extra is missing. False means the rule is only being viewed: the back icon stays and
     * there is no sound, wake lock, timeout or auto snooze.
     */
    private boolean isAlarm;
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Set to false after the first proximity event; onSensorChanged acts only on readings that
     * arrive after that one.
     */
    private boolean firstSensorEvent = true;
    /**
     * Milliseconds until the runnable from scheduleTimeout clears the window flags and silences
     * the sound. For alarms, onCreate replaces the 60000 default with a value in seconds converted
     * to milliseconds, plus 5000.
     */
    private int alarmTimeoutMs = 60000;
    private Handler timeoutHandler;
    /**
     * Holds the runnable that reopens the alarm after auto snooze. cancelPendingCallbacks clears
     * it, so any interaction that silences the alarm also stops the dialog from coming back.
     */
    private Handler autoSnoozeHandler;
    private boolean autoSnoozeActive = true;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Drawn once per setupRemoteConfig call from LinkUtils.randomInt(0, 100). setupAds compares it
     * with the remote ad frequency.
     */
    private int randomBucket;
    SpeechRecognizer speechRecognizer;
    RuleUpdateReceiver actionReceiver;
    TextToSpeech tts;
    /**
     * Window focus captured in onPause. onStop silences the alarm and cancels auto snooze only
     * when the dialog had focus at that moment.
     */
    boolean wasFocused;
    /**
     * Set by key releases, by the first touch on the dialog views and by near proximity readings.
     * Once it is true, resetWindowFlags keeps the lock-screen, dismiss-keyguard and turn-screen-on
     * flags, so a handled alarm stays visible over the keyguard.
     */
    boolean userInteracted;

    /**
     * Saved alarm-stream level. onStop writes it back to STREAM_ALARM only when it is above -1,
     * the value that means nothing was saved.
     */
    private int originalVolume = -1;

    private AttachmentListFragment attachmentsFragment;

    /**
     * Applies the bundled defaults, starts a fetch with a 3600-second cache age and activates the
     * result only if the fetch succeeds. Because the fetch is asynchronous, values read straight
     * afterwards in setupAds may still be the defaults or earlier activated values. randomBucket
     * is drawn here, before setupAds reads it.
     */
    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetch(3600).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });
        randomBucket = LinkUtils.randomInt(0, 100);
    }

    /**
     * Builds the whole dialog from the current rule and binds every control. It runs from onCreate
     * and again after a copy succeeds or after a RULE_CHANGED_CLIENT broadcast swaps in a new
     * rule, so it must work both on a fresh layout and on one that is already filled in.
     */
    private void populateViews() {
        // setupRemoteConfig must run first, because setupAds reads both remoteConfig and
        // randomBucket.
        setupRemoteConfig();
        setupAds();

        dialogLayout = findViewById(R.id.alarm_dialog_layout);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
        Typeface typefaceMed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");


        TextView textRuleName = findViewById(R.id.rule_name);
        textRuleName.setTypeface(typefaceMed);
        textRuleName.setText(rule.getTokenizedName(this));
		
		// Done tasks get a strike-through. The else branch clears the flag explicitly, because a
		// repeated call may find it already set from an earlier state.
		if (rule.isTaskDone()) {
			textRuleName.setPaintFlags(textRuleName.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		} else {
			textRuleName.setPaintFlags(textRuleName.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		}

        populateLabels();

        taskValueView = findViewById(R.id.task_value);
        taskValueView.setText(rule.getTask().getTokenizedValue(this, rule.getEvent().getLongValue()).toString());
        taskValueView.setTypeface(typeface);

        // Hides the value line when it equals the rule name, so the same text is not shown twice.
        if (rule.getName().equals(rule.getTask().getTokenizedValue(this, rule.getEvent().getLongValue()))) {
            taskValueView.setVisibility(View.GONE);
        }

        relativeTimeView = findViewById(R.id.relative_value);

        try {
            Date date = new Date(rule.getEvent().getLongValue());

            eventValueView = findViewById(R.id.event_value);
            eventValueView.setTypeface(typeface);

            TextView textEventValueAmPm = findViewById(R.id.event_value_1);

            // In 12-hour mode the time goes into event_value as "hh:mm" and the marker into
            // event_value_1; 14:05 shows as "02:05" and "PM". In 24-hour mode the time shows as
            // "14:05" and the marker view is hidden. Locale.US fixes the marker text to AM/PM.
            if(!DateFormat.is24HourFormat(this)) {
                java.text.DateFormat hoursFormat = new SimpleDateFormat("hh:mm", Locale.US);
                java.text.DateFormat amPmFormat = new SimpleDateFormat("a", Locale.US);

                eventValueView.setText(hoursFormat.format(date));
                textEventValueAmPm.setText(amPmFormat.format(date));
            } else {
                java.text.DateFormat date24h = new SimpleDateFormat("HH:mm", Locale.US);

                eventValueView.setText(date24h.format(date));
                textEventValueAmPm.setVisibility(View.GONE);
            }

            // The date line uses a three-letter US month, a two-digit day and a four-digit year.
            java.text.DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            TextView textEventValueMonth = findViewById(R.id.event_value_2);
            textEventValueMonth.setText(dateFormat.format(date));
        }catch (Exception e){
        }

        final ImageView imgUser = findViewById(R.id.rule_user);

        if (PiReminderApp.isOfflineMode()) {
            imgUser.setVisibility(View.GONE);
        }
        String userValue;
        User user;

        // A rule that is only outgoing shows the recipient's avatar; incoming rules and all other
        // cases show the creator's. The chosen email is captured in finalUserValue for the profile
        // click.
        if(!rule.isIncoming() && rule.isOutgoing()) {
            userValue = rule.getUserFor();
            user = rule.getUserForObj(this);
        } else {
            userValue = rule.getUserBy();
            user = rule.getUserByObj(this);
        }
        new AvatarLoader(this, imgUser).execute(user, RuleActions.getRuleIcon(rule, isAlarm));

        // Keeps a drawing cache on the avatar so the click handler below can read it as a bitmap.
        imgUser.setDrawingCacheEnabled(true);

        final String finalUserValue = userValue;
        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the cached avatar bitmap to the image target, which writes it to external
                // storage on a background thread while the profile screen starts.
                createImageTarget().onBitmapLoaded(imgUser.getDrawingCache(), null);

                Intent intent = new Intent(AlarmDialogActivity.this, UserProfileActivity.class);
                intent.putExtra("user", PiReminderApp.getUserByEmail(AlarmDialogActivity.this, finalUserValue));
                startActivity(intent);
            }
        });

        attachmentsContainer = findViewById(R.id.attachments_container);

        backIcon = findViewById(R.id.btn_back);
        editIcon = findViewById(R.id.btn_edit);
        speechIcon = findViewById(R.id.btn_speech);
        shareIcon = findViewById(R.id.btn_share);
        minimizeIcon = findViewById(R.id.btn_minimize);
        closeIcon = findViewById(R.id.btn_close);
        dismissButton = findViewById(R.id.btn_alarm_dismiss);
        copyButton = findViewById(R.id.btn_alarm_copy);
        editRuleButton = findViewById(R.id.btn_rule_edit);
        snoozeButton = findViewById(R.id.btn_alarm_snooze);
        quickSnoozeButton = findViewById(R.id.btn_alarm_snooze_pref);
        doneButton = findViewById(R.id.btn_alarm_done);
        taskActionButton = findViewById(R.id.btn_task_action);
        commentButton = findViewById(R.id.btn_rule_comment);

        commentsCountView = findViewById(R.id.rule_comments);
        // The comment count starts from the rule and is later updated by COMMENTS_COUNT broadcasts
        // through the receiver.
        commentsCountView.setText(String.valueOf(rule.getCommentsCount()));

        TextView socialCountView = findViewById(R.id.rule_social_count);
        if (rule.isSocial()) {
            socialCountView.setVisibility(View.VISIBLE);
        } else {
            socialCountView.setVisibility(View.GONE);
        }
        socialCountView.setText(String.valueOf(rule.getSocialCount()));

        // Every control routes to onClick, which first calls cancelPendingCallbacks, so any press
        // stops the sound and drops the pending auto snooze.
        backIcon.setOnClickListener(this);
        editIcon.setOnClickListener(this);
        speechIcon.setOnClickListener(this);
        shareIcon.setOnClickListener(this);
        minimizeIcon.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        editRuleButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        quickSnoozeButton.setOnClickListener(this);
        snoozeButton.setOnClickListener(this);
        taskActionButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        commentsCountView.setOnClickListener(this);
        socialCountView.setOnClickListener(this);

        dismissButton.setText(rule.getDismissButtonText(this, isAlarm));
        LinkUtils.setDrawables(dismissButton,rule.getDismissButtonIcon(this, isAlarm), 0, 0, 0);

        snoozeButton.setText(rule.getSnoozeButtonText(this, isAlarm));

        doneButton.setText(rule.getDoneButtonText(this, isAlarm));
        LinkUtils.setDrawables(doneButton,rule.getDoneButtonIcon(this, isAlarm), 0, 0, 0);

        // Alarms get the snooze button, lose the back icon and get touch handlers that silence the
        // sound on the first touch. The quick snooze button appears only when the default snooze
        // preference is above 0, and its minutes are stored in the button's tag for onClick.
        if (isAlarm) {
            snoozeButton.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.GONE);

            int quickSnoozeMin = AppPrefs.getRuleDefaultSnooze(this);
            if (quickSnoozeMin > 0) {
                quickSnoozeButton.setVisibility(View.VISIBLE);
                quickSnoozeButton.setText(rule.getQuickSnoozeButtonText(this, isAlarm, quickSnoozeMin));
                quickSnoozeButton.setTag(quickSnoozeMin);
            }

            // These four views route their touches to onTouch, which replays the first touch as a
            // click.
            dialogLayout.setOnTouchListener(this);
            textRuleName.setOnTouchListener(this);
            taskValueView.setOnTouchListener(this);
            findViewById(R.id.rule_name_container).setOnTouchListener(this);

            // The comment button is shown only when the signed-in user is not the rule's creator;
            // the empty branch leaves the button as it is.
            if (PiReminderApp.currentUser.getEmail().equalsIgnoreCase(rule.getUserBy())) {

            } else {
                commentButton.setVisibility(View.VISIBLE);
            }

        } else {
            backIcon.setVisibility(View.VISIBLE);

            // A viewed rule that is not stored locally gets the copy button, so the user can save
            // it.
            if (!PiReminderApp.ruleDao.existsById(rule.getId())) {
                copyButton.setVisibility(View.VISIBLE);
            }
        }

        // Editing and the done button are offered only when RuleActions.canShareRule allows it.
        // Done then appears for tasks, and for reminders only when the rule is being viewed rather
        // than ringing and its event can repeat.
        if (RuleActions.canShareRule(rule, this)) {
            editIcon.setVisibility(View.VISIBLE);

            if (rule.isTask()) {
                doneButton.setVisibility(View.VISIBLE);
            } else if (rule.isReminder() && !isAlarm && rule.getEvent().canRepeat()) {
                doneButton.setVisibility(View.VISIBLE);
            }
        } else {
            editIcon.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
        }

        // fill in the action attributes when no action is set
        if (rule.getTask().getAction() == -1) {
            // Attributes are filled in only when the value is blank; a value already present with
            // action -1 is left as it is.
            if (StringUtils.isBlank(rule.getTask().getActionValue())) {
                RuleActions.addActionAttributes(rule, this);
            }
        }

        // Preview source, in priority order: the task action value when an action code of 0 or
        // above has text, then the rule image, then the rule video, which may be empty.
        String previewUri = null;

        if (rule.getTask().getAction() > -1 && StringUtils.hasText(rule.getTask().getActionValue())) {
            previewUri = rule.getTask().getActionValue();
            // When the task has an action, the action button takes the place of the comment
            // button.
            taskActionButton.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.GONE);

            taskActionButton.setText(rule.getTask().getActionButtonText(this, isAlarm));
            taskActionButton.setTextColor(rule.getTask().getActionButtonTextColor(this, isAlarm));
            LinkUtils.setDrawables(taskActionButton, rule.getTask().getActionButtonIcon(this, isAlarm), 0, 0, 0);
        } else if (StringUtils.hasText(rule.getImage())) {
            previewUri = rule.getImage();
        } else {
            previewUri = rule.getVideo();
        }

        // HTML cached on the rule is shown directly. Otherwise the preview URI is fetched, and a
        // 200 response with text is stored on the rule, so a later populateViews call reuses it
        // without fetching again.
        if (StringUtils.hasText(rule.getPreviewHtml())) {
            showPreviewHtml(rule.getPreviewHtml());
        } else if (StringUtils.hasText(previewUri)) {

            PiReminderApp.session.fetchLinkPreview(previewUri, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    if (statusCode == 200) {
                        if (StringUtils.hasText(responseString)) {
                            rule.setPreviewHtml(responseString);
                            showPreviewHtml(responseString);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    AppLog.error(logTag, "preview:" + responseString);
                }
            }, this);
        }

        // The share icon is shown only for social rules.
        shareIcon.setVisibility(rule.isSocial() ? View.VISIBLE : View.GONE);

        if (rule.getEvent().isRepeat()) {
            findViewById(R.id.rule_repeat_ll).setVisibility(View.VISIBLE);
            TextView textRuleRepeat = findViewById(R.id.rule_repeat);
            textRuleRepeat.setText(rule.getEvent().getRepeatString(this));
        }

        final ImageView imgRuleSocial = findViewById(R.id.rule_social);
        // Social levels 0 to 3 choose the private, public, secret and sharable icons; any other
        // value leaves the icon from the layout.
        switch (rule.getSocial()) {
            case 0:
                imgRuleSocial.setImageResource(R.drawable.ic_social_private);
                break;
            case 1:
                imgRuleSocial.setImageResource(R.drawable.ic_social_public);
                break;
            case 2:
                imgRuleSocial.setImageResource(R.drawable.ic_social_secret);
                break;
            case 3:
                imgRuleSocial.setImageResource(R.drawable.ic_social_sharable);
                break;
        }
        imgRuleSocial.setOnClickListener(this);

        final ImageView imgRuleMute = findViewById(R.id.rule_mute);
        // Alarm type 2 shows the silent icon; other types show a level icon derived from the event
        // volume. onClick repeats the same choice after the volume menu.
        if (rule.getEvent().getAlarmType() == 2) {
            imgRuleMute.setImageResource(R.drawable.ic_alarm_silent);
        } else {
            imgRuleMute.setImageResource(LinkUtils.getLevelIconRes(rule.getEvent().getVolume()));
        }
        imgRuleMute.setOnClickListener(this);

        imgRuleSocial.setColorFilter(ContextCompat.getColor(this, R.color.white));
        imgRuleMute.setColorFilter(ContextCompat.getColor(this, R.color.white));

        final ImageView imgRepeat = findViewById(R.id.rule_repeat_icon);
        imgRepeat.setColorFilter(ContextCompat.getColor(this, R.color.white));



        // Null during the first call from onCreate, which creates the fragment only afterwards. On
        // later calls the existing fragment's arguments get the current attachment ids and mode 0,
        // and onTabSelected is called.
        if (attachmentsFragment != null) {
            Bundle bundle = attachmentsFragment.getArguments();

            ArrayList<String> gDriveFileIds = rule.getGDriveAttachments();
            if (gDriveFileIds.size() > 0) {
                attachmentsContainer.setVisibility(View.VISIBLE);
                bundle.putStringArrayList("attachments", gDriveFileIds);
            }
            bundle.putInt("mode", 0);

            attachmentsFragment.onTabSelected();
        }

        updateRelativeTime();
    }

    /**
     * Opens the comment thread only for rules whose server id is 1 or more; rules that exist only
     * locally do nothing. openKeyboard is passed through, so the comment button opens the thread
     * ready for typing and the count view opens it for reading.
     */
    private void openComments(boolean openKeyboard) {
        if (rule.getServerId() != null && rule.getServerId() >= 1) {
            Intent intent = new Intent(this, CommentsActivity.class);
            intent.putExtra("EXTRA_RULE_ID", rule.getServerId());
            intent.putExtra("EXTRA_RULE", rule);
            intent.putExtra("EXTRA_SHOW_KEYBOARD", openKeyboard);
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the label strip from scratch: old icons are removed, the strip is hidden when there
     * are no labels, and each label becomes a 22 dp wide icon tagged and described with the
     * label's name. It runs again after the label picker saves.
     */
    private void populateLabels() {
        LinearLayout layoutRuleLabel = findViewById(R.id.rule_label);
        layoutRuleLabel.removeAllViews();

        List<Label> labels = rule.getLabels();

        if (labels.size() > 0) {
            layoutRuleLabel.setVisibility(View.VISIBLE);
        } else {
            layoutRuleLabel.setVisibility(View.GONE);
        }

        layoutRuleLabel.setOnClickListener(this);

        for (Label label : labels) {
            ImageView imageView = new ImageView(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.width = (int) LinkUtils.dpToPx(22, this);
            imageView.setLayoutParams(layoutParams);

            imageView.setImageResource(R.drawable.ic_label);
            // A label without a colour keeps the untinted icon.
            if (StringUtils.hasText(label.getColor())) {
                imageView.setColorFilter(Color.parseColor(label.getColor()));
            }
            imageView.setTag(label.getName());
            imageView.setContentDescription(label.getName());

            layoutRuleLabel.addView(imageView, layoutParams);
        }
    }

    /**
     * Listens for notification actions (dismiss, snooze, minimize, speech, done), comment-count
     * updates and rule changes. onDestroy unregisters the receiver when it was created.
     */
    private void registerActionReceiver() {
        actionReceiver = new RuleUpdateReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quavotec.pireminder.action.DISMISS");
        intentFilter.addAction("com.example.pireminder.action.SNOOZE");
        intentFilter.addAction("com.example.pireminder.action.MINIMIZE");
        intentFilter.addAction("com.example.pireminder.action.SPEECH");
        intentFilter.addAction("com.example.pireminder.action.DONE");
        intentFilter.addAction("com.quavotec.pireminder.action.COMMENTS_COUNT");
        intentFilter.addAction("RULE_CHANGED_CLIENT");

        registerReceiver(actionReceiver, intentFilter);

    }

    /**
     * Posts one runnable that clears the window flags and silences the sound after alarmTimeoutMs.
     * acquireWakeLock calls this on every resume of an alarm, so each resume adds another pending
     * runnable until onDestroy clears the handler.
     */
    private void scheduleTimeout() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                resetWindowFlags();
                silenceAlarm();
            }
        };

        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.postDelayed(runnable, alarmTimeoutMs);
    }

    /**
     * Once the user has interacted, the lock-screen flags are kept so the handled alarm stays
     * visible; the keep-screen-on flag and the wake lock are dropped in every case. Release is
     * guarded by isHeld because onPause, the timeout, key presses and proximity readings can all
     * reach this point.
     */
    private void resetWindowFlags() {
        if (!userInteracted) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Wraps the HTML in a zero-margin body, enables JavaScript and loads it into the preview
     * WebView, making the view visible.
     */
    private void showPreviewHtml(String html) {
        final WebView webView = findViewById(R.id.rule_preview);
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadData("<body style='margin:0;padding:0' >" + html + "<body>", "text/html", "UTF-8");
    }

    /**
     * The sound is started only from the text-to-speech callbacks in onCreate: after speaking
     * finishes, when speaking fails, or when speech is off or the engine failed.
     */
    private void startAlarmSound(boolean rampingReqd) {
        AlarmSoundController.start(this, rule, isAlarm);
    }

    /**
     * The recognizer is created once and reused. Listening starts only when
     * LinkUtils.requestPermissions returns false; when it returns true, nothing listens on this
     * attempt. Exceptions are logged and the alarm carries on.
     */
    private void startSpeechRecognition() {
        try {
            if (speechRecognizer == null) {
                SpeechResultListener sResultListener = new SpeechResultListener();
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(sResultListener);
            }
            if(LinkUtils.requestPermissions(this, REQUEST_PERMISSION_RECORD_AUDIO, new String[]{Manifest.permission.RECORD_AUDIO})) {

            } else {
                Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                if(speechRecognizer != null) {
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString());
                    speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getApplication().getPackageName());
                    speechRecognizer.startListening(speechIntent);
                }
            }
        } catch (Exception ex) {
            AppLog.error(logTag, ex.getMessage());
        }
    }

    /**
     * Silences the sound and removes the auto snooze runnable. The timeout handler is left alone
     * here and is cleared only in onDestroy.
     */
    private void cancelPendingCallbacks() {
        silenceAlarm();
        try{
            if (autoSnoozeHandler != null) {
                autoSnoozeHandler.removeCallbacksAndMessages(null);
            }
        }catch (Exception e) {

        }
    }

    /**
     * Minutes since the event, truncated by integer division; negative values mean the event is
     * still ahead. Being 90 seconds late gives 1, and being 3 minutes early gives -3. A difference
     * from -1 to 1, or a full-day event falling on today's date, hides the relative text. Any
     * other difference shows an abbreviated span in brackets.
     */
    private void updateRelativeTime() {
        long timeDiffMin = (System.currentTimeMillis() - rule.getEvent().getLongValue()) / 60000;

        boolean isToday = false;

        if(rule.getEvent().isFullDayEvent()) {
            Calendar calendarEvent = Calendar.getInstance();
            Calendar calendarToday = Calendar.getInstance();
            calendarEvent.setTimeInMillis(rule.getEvent().getLongValue());
            isToday =
                calendarEvent.get(Calendar.YEAR) == calendarToday.get(Calendar.YEAR) &&
                    calendarEvent.get(Calendar.DAY_OF_YEAR) == calendarToday.get(Calendar.DAY_OF_YEAR);
        }

        if (isToday || (timeDiffMin <= 1 && timeDiffMin >= -1)) {
            relativeTimeView.setVisibility(View.GONE);
        } else {
            CharSequence diffTime = android.text.format.DateUtils.getRelativeTimeSpanString(
                    rule.getEvent().getLongValue(), Calendar.getInstance()
                            .getTimeInMillis(), android.text.format.DateUtils.MINUTE_IN_MILLIS,
                    android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE).toString();

            relativeTimeView.setText("(" + diffTime.toString() + ")");
            relativeTimeView.setVisibility(View.VISIBLE);

            // An event more than 720 minutes (12 hours) ahead gets larger, bold relative text at
            // 24 sp.
            if (timeDiffMin < -720) {
                relativeTimeView.setTextSize(24);
                relativeTimeView.setTypeface(null, Typeface.BOLD);
            }
        }
    }

    /**
     * URLs are removed before speaking, and QUEUE_FLUSH drops anything still queued. The repeat
     * value becomes the utterance id that the progress listener from onCreate receives. On API 21
     * and later it is passed directly; older versions get it through the legacy parameter map.
     */
    private void speakText(String text, int repeat) {
        text = LinkUtils.removeUrls(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(repeat));
        } else {
            HashMap<String, String> myHashAlarm = new HashMap<>();
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(repeat));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    /**
     * Makes sure the rule has a usable task and event before display. A missing task becomes an
     * AlarmTask with an empty value. A task without a value is reloaded by id, or replaced by such
     * an empty AlarmTask when not found. An event without a value is reloaded by id. Returns false
     * only when that event cannot be found, which makes onCreate finish and makes the receiver
     * ignore the change.
     */
    private boolean loadRuleDetails() {
        if (rule.getTask() == null) {
            TaskBase task = new AlarmTask();
            task.setValue("");
            rule.setTask(task);
        } else {
            if (rule.getTask().getValue() == null) {
                TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
                if (task == null) {
                    task = new AlarmTask();
                    task.setValue("");
                }
                rule.setTask(task);
            }
        }

        if (rule.getEvent().getValue() == null) {
            EventBase event = PiReminderApp.eventDao.findById(rule.getEvent().getId());
            if (event == null) {
                return false;
            } else {
                rule.setEvent(event);
            }
        }

        if (rule.getTask().getValue() == null) {
            TaskBase task = PiReminderApp.taskDao.findById(rule.getTask().getId());
            rule.setTask(task);
        }

        return true;
    }

    /**
     * Notification and voice actions are replayed as clicks on the matching controls, so they
     * follow the same onClick path. Dismiss instead silences the alarm and finishes directly,
     * without the server notification that dismissRule sends. Unknown actions do nothing.
     */
    private void handleAction(String action) {
        switch (action) {
            case "com.example.pireminder.action.MINIMIZE":
                LinkUtils.performClick(minimizeIcon);
                break;
            case "com.quavotec.pireminder.action.DISMISS":
                cancelPendingCallbacks();
                finish();
                break;
            case "com.example.pireminder.action.SNOOZE":
                LinkUtils.performClick(snoozeButton);
                break;
            case "com.example.pireminder.action.SPEECH":
                speakRule();
                break;
            case "com.example.pireminder.action.DONE":
                LinkUtils.performClick(doneButton);
                break;
        }
    }

    /**
     * Shows the dialog over the lock screen, turns the screen on and keeps it on, then holds a
     * full wake lock that wakes the device. The lock is created once and reused, and each call
     * also schedules the timeout that undoes all of this.
     */
    private void acquireWakeLock() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if(wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmDialogActivity.class.getName());
        }

        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        scheduleTimeout();
    }

    /**
     * Reports the dismissal to the server using the rule's server id, silences the alarm, cancels
     * auto snooze and closes. Snooze, done, minimize and a voice dismiss all finish through here.
     */
    private void dismissRule() {
        PiReminderApp.session.notifyDismissed(rule.getServerId(), new ApiResponseHandler(), this);
        cancelPendingCallbacks();
        finish();
    }

    private void performTaskAction() {
        runAction(rule.getTask().getAction(), rule.getTask().getActionValue(), null);
    }

    /**
     * Action 0 opens actionValue as a URI: links containing the redirect path go to
     * LinkUtils.openInBrowser, everything else to an ACTION_VIEW intent. Action 1 treats the value
     * as a package name and starts that app's launch intent when one exists. Blank values and
     * other action codes do nothing, and failures are logged.
     */
    private void runAction(int action, String actionValue, HashMap<String, String> params) {

        if (StringUtils.isBlank(actionValue)) {
            return;
        }

        Intent intent;
        switch (action) {
            case 0:
                try {
                    if (actionValue.contains("://reminders.example/redirect/")) {
                        LinkUtils.openInBrowser(this, actionValue);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(actionValue));
                        startActivity(intent);
                    }
                } catch (Exception exception) {
                    AppLog.error(logTag, "handleTaskAction: " + exception.getMessage());
                }
                break;
            case 1:
                try {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(actionValue);
                    if (launchIntent != null) {
                        startActivity(launchIntent);
                    }
                } catch (Exception exception) {
                    AppLog.error(logTag, "handleTaskAction: " + exception.getMessage());
                }
                break;
        }
    }

    /**
     * Picasso target that writes the loaded bitmap as a PNG to one fixed file name in a folder on
     * external storage. The write runs on a new thread so the UI thread does not block on disk.
     * The folder is created when missing and the file is overwritten each time. The failure and
     * prepare callbacks do nothing.
     */
    private Target createImageTarget() {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // write the image to external storage in the background
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File directory = new File(Environment.getExternalStorageDirectory().getPath()
                                + "/Pi Reminder/PiReminder Profile Images/");
                        try {
                            if (!directory.exists()) {
                                directory.mkdirs();
                            }
                            File imageFile = new File(directory, "IMG_test.png");
                            imageFile.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(imageFile);
                            // The inner finally closes the stream even when compress or flush
                            // throws.
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
                                outputStream.flush();
                            } finally {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            AppLog.error("IOException", "Exception: " + e.getLocalizedMessage());
                        }
                    }
                }).start();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
    }

    /**
     * Returns at once for users with an active plan. Otherwise, when the remote flag is on, the
     * local ad flag becomes true only when the remote frequency is below this dialog's bucket. A
     * frequency of 30 with bucket 45 sets it; with bucket 20 it stays false.
     */
    private void setupAds() {
        boolean premiumUser = UpgradeActivity.hasActivePlan(this, false);

        if(premiumUser) {
            return;
        }

        boolean remoteAdsEnabled = false;
        if (remoteConfig.getBoolean("ad_enabled_alarm_bottom")) {
            int remoteDisplayFreq = (int) remoteConfig.getLong("ad_freq_alarm_bottom");
            remoteAdsEnabled = remoteDisplayFreq < randomBucket;
        }

        if (PiReminderApp.isNetworkAvailable(this) && !rule.isAdSupported()) {
            PiReminderApp.isOfflineMode();
        }
    }

    /**
     * Views
     */
    Button snoozeButton;
    Button quickSnoozeButton;
    Button copyButton;
    Button dismissButton;
    Button editRuleButton;

    Button doneButton;
    Button taskActionButton;
    Button commentButton;
    ImageView minimizeIcon;
    ImageView closeIcon;
    ImageView speechIcon;
    ImageView shareIcon;
    ImageView editIcon;
    ImageView backIcon;
    TextView relativeTimeView;
    TextView commentsCountView;
    private View attachmentsContainer;
    private View dialogLayout;
    private TextView taskValueView;
    private TextView eventValueView;

    /**
     * Request code passed to LinkUtils.requestPermissions for the microphone permission.
     */
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 100;

    /**
     * Switches on the result code, not the request code: 124 replays the copy click, and 125 shows
     * a toast saying that login is needed to copy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 124:
                LinkUtils.performClick(copyButton);
                break;
            case 125:
                Toast.makeText(this, "Login is mandatory to copy the reminder.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Set by the first back press on an alarm and cleared 2000 ms later; a second press within
     * that window closes the dialog.
     */
    boolean backPressedOnce = false;

    /**
     * Every back press first silences the alarm and cancels auto snooze. On an alarm the first
     * press only shows a hint, so a single press cannot close a ringing alarm; a viewed rule
     * closes on the first press.
     */
    @Override
    public void onBackPressed() {
        cancelPendingCallbacks();
        if(isAlarm && !backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.text_press_back_again), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable(){
                public void run(){
                    backPressedOnce=false;
                }
            }, 2000);

        } else {
            super.onBackPressed();
        }
    }

    /**
     * cancelPendingCallbacks runs before the switch, so every click stops the sound and the auto
     * snooze reopen, even when the chosen branch then does nothing.
     */
    @Override
    public void onClick(final View v) {
        cancelPendingCallbacks();
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.btn_alarm_dismiss:
            case R.id.btn_close:
                dismissRule();
                break;
            case R.id.btn_alarm_done:
                // A repeating task that is not until-done and not yet done asks through a dialog
                // and dismisses after the choice; other tasks toggle their done state directly.
                // Reminders complete the current occurrence. In these direct cases only a ringing
                // alarm is dismissed; a viewed rule stays open.
                if (rule.isTask()) {
                    if (rule.getEvent().isRepeat() && !rule.getEvent().isUntilDone() && !rule.isTaskDone()) {
                        cancelPendingCallbacks();
                        RuleActions.showMarkDoneDialog(rule, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int index) {
                                dismissRule();
                            }
                        }, this);
                    } else {
                        RuleActions.toggleTaskDone(rule, this);
                        if (isAlarm) {
                            dismissRule();
                        }
                    }
                } else if (rule.isReminder()) {
                    RuleActions.completeRuleOccurrence(rule, this);
                    if (isAlarm) {
                        dismissRule();
                    }
                }
                break;
            case R.id.btn_alarm_snooze_pref:
                // The tag holds the quick snooze minutes stored by populateViews. A new date-time
                // event at the current time plus that many minutes is applied as the snooze; a
                // 10-minute tag pressed at 08:00 gives 08:10. The callback then dismisses the
                // dialog.
                int snoozeTime = (int) v.getTag();

                EventBase eventSnooze = new DateTimeEvent();
                eventSnooze.setName("abc");
                Calendar calendarSnooze = Calendar.getInstance();
                calendarSnooze.add(Calendar.MINUTE, snoozeTime);
                eventSnooze.setValue(calendarSnooze.getTimeInMillis());
                RuleActions.applySnooze(rule, eventSnooze, rule.getEvent().isRepeat(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissRule();
                    }
                }, this);
                break;
            case R.id.btn_alarm_snooze:
                // Opens the full snooze dialog so the user can choose a time; the dialog closes
                // only from its callback.
                RuleActions.showSnoozeDialog(rule, rule.getEvent().isRepeat(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissRule();
                    }
                }, this);
                break;
            case R.id.btn_edit:
            case R.id.btn_rule_edit:
                // Opens the editor with the local rule id. A ringing alarm closes; a viewed rule
                // stays behind the editor.
                Intent i = new Intent(this, AddRuleActivity.class);
                i.putExtra("id", rule.getId());
                startActivity(i);
                if (isAlarm) {
                    finish();
                }
                break;
            case R.id.btn_speech:
                speakRule();
                break;
            case R.id.btn_task_action:
                performTaskAction();
                break;
            case R.id.btn_share:
                ShareHelper.shareRule(this, rule);
                break;
            case R.id.btn_minimize:
                // Posts a notification for the rule from a background thread and dismisses the
                // dialog at once, without waiting for the notification to be built.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RuleUpdater.showRuleAlarmNotification(AlarmDialogActivity.this, rule, rule.getTokenizedName(AlarmDialogActivity.this), rule.getEvent().getLongValue(), isAlarm);
                    }
                }).start();
                dismissRule();
                break;
            case R.id.btn_rule_comment:
                openComments(true);
                break;
            case R.id.rule_comments:
                openComments(false);
                break;
            case R.id.btn_alarm_copy:
                // A successful copy rebuilds the whole screen from the rule; a failure leaves the
                // screen unchanged.
                RuleActions.copyRule(this, rule, new ActionCallback() {
                    @Override
                    public void onSuccess() {
                        populateViews();
                    }

                    @Override
                    public void onFailure() {

                    }
                });
                break;
            // Shows a toast naming who can see the rule, defaulting to private; sharable rules
            // also open the share flow.
            case R.id.rule_social:
                String socialMsg = getResources().getString(R.string.text_private);
                if (rule.isPublic()) {
                    socialMsg = getResources().getString(R.string.text_visible_to_everyone);
                } else if (rule.isSecret()) {
                    socialMsg = getResources().getString(R.string.text_visible_to_some);
                } else if (rule.isSharable()) {
                    socialMsg = getResources().getString(R.string.text_sharable);
                    ShareHelper.shareRule(this, rule);
                }
                Toast.makeText(this, socialMsg, Toast.LENGTH_SHORT).show();
                break;
            case R.id.rule_social_count:
                // The user list opens only for rules whose server id is 1 or more.
                if (rule.getServerId() != null && rule.getServerId() >= 1) {
                    i = new Intent(this, UserListActivity.class);
                    i.putExtra("rule", rule);
                    i.putExtra("title", rule.getName());
                    startActivity(i);
                }
                break;
            case R.id.rule_label:
                // A separate copy of the rule is loaded by local id, and that copy is the one
                // saved. On confirm, the same label list that was handed to the picker is set on
                // both copies, saved with the UPDATE_BOTH action, and the strip is redrawn.
                final Rule ruleNew = RuleActions.loadRule(rule.getId());
                final ArrayList<Label> labels = rule.getLabels();
                RuleActions.showLabelPicker(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ruleNew.setLabels(labels);
                        rule.setLabels(labels);
                        PiReminderApp.saveRuleWithAction(AlarmDialogActivity.this, ruleNew, "UPDATE_BOTH");

                        populateLabels();
                    }
                }, this);
                break;
            case R.id.rule_mute:
                // The volume menu opens only when editing is allowed. After a choice, the icon is
                // recomputed from the rule's event using the same rule as populateViews.
                if (RuleActions.canShareRule(rule, this)) {
                    RuleListAdapter2.showVolumeMenu(v, rule, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            if (rule.getEvent().getAlarmType() == 2) {
                                ((ImageView)v).setImageResource(R.drawable.ic_alarm_silent);
                            } else {
                                ((ImageView)v).setImageResource(LinkUtils.getLevelIconRes(rule.getEvent().getVolume()));
                            }

                        }
                    }, this);
                }
                break;

        }
    }

    /**
     * Stops the alarm foreground service, reads the rule and flags from the intent, and finishes
     * early when the rule, its event or its loaded details are missing. Order matters:
     * setContentView comes before populateViews, populateViews assigns attachmentsContainer before
     * the attachment block below uses it, and the receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlarmForegroundService.stopAlarmService(this);

        try {
            // setFinishOnTouchOutside is guarded against NoSuchMethodError, so a platform without
            // it simply skips the call.
            setFinishOnTouchOutside(false);
        } catch (NoSuchMethodError e) {

        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        rule = (Rule) getIntent().getSerializableExtra("rule");
        // A missing EXTRA_IS_ALARM means alarm mode. EXTRA_MUTE suppresses only the sound; speech
        // and recognition still run.
        isAlarm = getIntent().getBooleanExtra("EXTRA_IS_ALARM", true);
        boolean isMuted = getIntent().getBooleanExtra("EXTRA_MUTE", false);
        long commentId = getIntent().getLongExtra("comment_id", -1);

        if (rule == null || rule.getEvent() == null) {
            finish();
            return;
        }

        // A comment id above -1 opens the comment thread without the keyboard, before the rule
        // details are loaded.
        if(commentId > -1) {
            openComments(false);
        }

        if (!loadRuleDetails()) {
            finish();
            return;
        }

        // The proximity sensor is looked up only when the preference is on; a null sensorManager
        // later skips registration and unregistration.
        if (AppPrefs.isAlarmProximityEnabled(this)) {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        long dateTimeLong = rule.getEvent().getLongValue();

        openRuleIds.add(rule.getId());

        setContentView(R.layout.activity_alarmdialog_full);

        populateViews();

        // Initialisation finishes asynchronously. For alarms, a failed engine or disabled speech
        // (neither the preference nor the task enables it) goes straight to recognition, when
        // enabled, and then the sound, on the UI thread. Otherwise the rule is spoken, and the
        // progress listener below starts recognition and sound when speaking ends or fails. Viewed
        // rules neither speak nor ring here.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                try {
                    if (isAlarm) {
                        if (status == TextToSpeech.ERROR ||
                                !(AppPrefs.isAlarmSpeechEnabled(AlarmDialogActivity.this) || rule.getTask().isAlarmSpeechEnabled())) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppPrefs.isAlarmSpeechRecognizerEnabled(AlarmDialogActivity.this)) {
                                        startSpeechRecognition();
                                    }
                                    if (!isMuted) {
                                        startAlarmSound(isAlarm);
                                    }
                                }
                            });
                        } else {
                            tts.setLanguage(Locale.getDefault());
                            speakRule();
                        }

                    }
                } catch (Exception e) {
                    AppLog.error(logTag, "mTextToSpeech.setLanguage: " + e.getMessage());
                }
            }
        });
        if (isAlarm) {

            // Cancels the rule's notification, identified by the rule id converted to an int.
            RuleUpdater.cancelNotification(this, rule.getId().intValue());

            if (AppPrefs.isAlarmSpeechEnabled(this) || rule.getTask().isAlarmSpeechEnabled()) {

                // Registered only when speech is enabled. onDone starts recognition and the sound,
                // then removes itself, so a later spoken repeat does not start them again. onError
                // only starts the sound.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onDone(String s) {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (AppPrefs.isAlarmSpeechRecognizerEnabled(AlarmDialogActivity.this)) {
                                        startSpeechRecognition();
                                    }
                                    if (!isMuted) {
                                        startAlarmSound(isAlarm);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isMuted) {
                                        startAlarmSound(isAlarm);
                                    }
                                }
                            });
                            AppLog.error(logTag, "Exception: " + e.getMessage());
                        }

                        tts.setOnUtteranceProgressListener(null);
                    }

                    @Override
                    public void onError(String s) {
                        AppLog.error(logTag, "onError: " + s);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isMuted) {
                                    startAlarmSound(isAlarm);
                                }
                            }
                        });
                    }
                });
            }

            // The timeout is in seconds: first the event's own value, then the preference, then a
            // priority default of 55, 40, 30 or 20 seconds for priority 5 and above, 4, 2 to 3,
            // and below 2. The result becomes milliseconds plus 5000, so priority 5 with no other
            // setting gives 55 × 1000 + 5000 = 60000 ms.
            alarmTimeoutMs = rule.getEvent().getAlarmTimeout();

            if(alarmTimeoutMs <= 0) {
                alarmTimeoutMs = AppPrefs.getAlarmTimeoutSeconds(this);
            }

            if (alarmTimeoutMs <= 0) {
                if (rule.getPriority() >= 5) {
                    alarmTimeoutMs = 55;// high priority reminder (longer timeout)
                } else if (rule.getPriority() >= 4) {
                    alarmTimeoutMs = 40;
                } else if (rule.getPriority() >= 2) {
                    alarmTimeoutMs = 30;// medium priority reminder
                } else {
                    alarmTimeoutMs = 20;// low priority reminder
                }
            }

            alarmTimeoutMs = alarmTimeoutMs * 1000 + 5000;

            // Auto snooze minutes: the event's value, then the preference, then 5. Only negative
            // values fall through, so 0 is kept. The delay counts from creation and includes the
            // alarm timeout: 60000 + 5 × 60000 = 360000 ms.
            if ((AppPrefs.isAlarmAutoSnoozeEnabled(this)) || rule.getEvent().isAutoSnoozeEnabled()) {

                int autoSnoozeMin = rule.getEvent().getAutoSnoozeInterval();
                if(autoSnoozeMin < 0) {
                    autoSnoozeMin = AppPrefs.getAutoSnoozeMinutes(this);
                }
                if (autoSnoozeMin < 0) {
                    autoSnoozeMin = 5;
                }
                final int autoSnoozeMs = alarmTimeoutMs + autoSnoozeMin * 60 * 1000;

                // re-opens the alarm once the auto snooze interval has passed
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Finishes this instance and starts a fresh one in a new task, kept out of
                        // recents, with the same rule and alarm flag, so the new instance rings
                        // again.
                        silenceAlarm();
                        autoSnoozeActive = false;
                        finish();

                        Intent intent = PiReminderApp.newPackageIntent(AlarmDialogActivity.this, AlarmDialogActivity.class);
                        intent.putExtra("rule", rule);
                        intent.putExtra("EXTRA_IS_ALARM", isAlarm);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                    }
                };

                if (autoSnoozeHandler == null) {
                    autoSnoozeHandler = new Handler();
                }
                autoSnoozeHandler.postDelayed(runnable, autoSnoozeMs);
            }
        }

        // The attachment fragment gets ids only when the rule has some; mode 0 is always set. The
        // fragment replaces whatever is in container_body.
        attachmentsFragment = new AttachmentListFragment();

        Bundle attachmentsFragmentArgs = new Bundle();

        ArrayList<String> gDriveFileIds = rule.getGDriveAttachments();
        if(gDriveFileIds.size() > 0) {
            attachmentsContainer.setVisibility(View.VISIBLE);
            attachmentsFragmentArgs.putStringArrayList("attachments", gDriveFileIds);
        }
        attachmentsFragmentArgs.putInt("mode", 0);
        attachmentsFragment.setArguments(attachmentsFragmentArgs);

        getSupportFragmentManager().beginTransaction().replace(R.id.container_body, attachmentsFragment).commit();

        // Announces with the local rule id that this rule's alarm screen is showing.
        Intent intent = new Intent();
        intent.setAction("com.example.pireminder.action.ALARM");
        intent.putExtra("id", rule.getId());
        sendBroadcast(intent);

        registerActionReceiver();
    }

    @Override
    protected void onDestroy() {
        // Releases everything the activity set up: the sound, the receiver, the open-id entry,
        // both handlers, the recognizer and the speech engine. Recognizer and engine are shut down
        // in separate try blocks, so a failure in one does not skip the other.
        super.onDestroy();
        cancelPendingCallbacks();

        if(actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }

        if(rule != null) {
            openRuleIds.remove(rule.getId());
        }
        if(timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        if(autoSnoozeHandler != null) {
            autoSnoozeHandler.removeCallbacksAndMessages(null);
        }

        try {
            if(speechRecognizer != null) {
                speechRecognizer.destroy();
            }
        } catch (Exception e) {
            AppLog.error("SR", "Exception:" + e.toString());
        }

        try {
            if (tts != null) {
                if (tts.isSpeaking()) {
                    tts.stop();
                }
                tts.shutdown();
            }
        } catch (Exception e) {
            AppLog.error("mTextToSpeech", "Exception:" + e.toString());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        event.getKeyCode();

        // Any key release counts as interaction: the lock-screen flags are kept, the screen may
        // sleep again and the sound stops.
        userInteracted = true;
        resetWindowFlags();
        cancelPendingCallbacks();

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the wake lock while the dialog is hidden; onResume acquires it again for
        // alarms.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Focus is recorded here for onStop, which runs after the window may already have lost it.
        wasFocused = hasWindowFocus();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refreshes the relative time and, for alarms, reacquires the wake lock and
        // schedules another timeout. Exceptions here are swallowed, so the dialog still resumes.
        try {
            updateRelativeTime();
            if (isAlarm) {
                acquireWakeLock();
            }
            if (sensorManager != null) {
                sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }catch (Exception e) {

        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // the first reading is ignored; later near readings silence the alarm
            if(!firstSensorEvent) {
                float distance = sensorEvent.values[0];
                // A reading from -4 to 4 counts as near: 0 or 3 silences the alarm and marks
                // interaction, while 5 does nothing.
                if (distance >= -4 && distance <= 4) {
                    cancelPendingCallbacks();
                    userInteracted = true;
                    resetWindowFlags();
                }
            }
            firstSensorEvent = false;
        }
    }

    /**
     * Left empty without calling super, so nothing is written to the bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts a Firebase user action for the rule, which onStop ends. Social rules are also
        // logged as an analytics view, keyed by server id and creator.
        FirebaseUserActions.getInstance(this).start(LinkUtils.createRuleAction(this, rule));

        if(rule.isSocial()) {
            AnalyticsHelper.logViewItem(this, "ALARM_VIEW", rule.getServerId() + "#" + rule.getUserBy());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Silences the alarm and cancels auto snooze only when the dialog had focus at onPause;
        // the open-id entry is removed either way.
        if (wasFocused) {
            cancelPendingCallbacks();
        }
        if(rule != null) {
            openRuleIds.remove(rule.getId());
        }

        PiReminderApp.doNothing();

        FirebaseUserActions.getInstance(this).end(LinkUtils.createRuleAction(this, rule));

        try {
            // Restores the alarm-stream level only when one was saved; failures are logged.
            if(originalVolume > -1) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
            }
        } catch (Exception e) {
            AppLog.error(logTag, e.getMessage());
        }
    }

    /**
     * For alarms, the dialog, name and value views send their touches here. The first touch on any
     * of them marks interaction, removes that view's listener and replays the touch as a click.
     * Every touch silences the alarm, cancels auto snooze and is consumed by returning true.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.rule_name_container:
            case R.id.rule_name:
            case R.id.alarm_dialog_layout:
            case R.id.task_value:
                userInteracted = true;
                view.setOnTouchListener(null);
                LinkUtils.performClick(view);
                break;
        }
        cancelPendingCallbacks();
        return true;
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving for Home or another app silences the alarm and cancels auto snooze.
        cancelPendingCallbacks();
        super.onUserLeaveHint();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void silenceAlarm() {
        AlarmSoundController.stop();
    }

    /**
     * Action broadcasts apply only when their id equals this rule's local id and the dialog is
     * ringing. A rule change reloads the rule with a fresh event and task from the DAOs and
     * rebuilds the screen. Comment-count updates match on the server id instead.
     */
    private class RuleUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Rule ruleReceived;
            long ruleId;

            switch (action) {
                case "com.quavotec.pireminder.action.DISMISS":
                case "com.example.pireminder.action.SNOOZE":
                case "com.example.pireminder.action.DONE":
                case "com.example.pireminder.action.SPEECH":
                case "com.example.pireminder.action.MINIMIZE":
                    ruleId = intent.getLongExtra("id", -1);

                    if (rule.getId() == ruleId && isAlarm) {
                        handleAction(action);
                    } else {
                        return;
                    }
                    break;
                case "RULE_CHANGED_CLIENT":
                    ruleId = intent.getLongExtra("id", 0);
                    if (ruleId > 0) {
                        ruleReceived = PiReminderApp.ruleDao.findById(ruleId);

                        if (ruleReceived != null && ruleReceived.equals(rule)) {

                            ruleReceived.setEvent(PiReminderApp.eventDao.findById(ruleReceived.getEvent().getId()));
                            ruleReceived.setTask(PiReminderApp.taskDao.findById(ruleReceived.getTask().getId()));

                            // For a ringing alarm, a changed rule whose event now lies ahead of
                            // the current time leaves this dialog unchanged.
                            if (isAlarm && ruleReceived.getEvent().getLongValue() > System.currentTimeMillis()) {
                                return;
                            }

                            rule = ruleReceived;

                            if (!loadRuleDetails()) {
                                return;
                            }

                            populateViews();
                        }
                    }
                    break;
                case "com.quavotec.pireminder.action.COMMENTS_COUNT":
                    ruleId = intent.getLongExtra("id", -1);
                    // A broadcast without a count keeps the rule's current count.
                    int commentCount = intent.getIntExtra("count", rule.getCommentsCount());

                    if (rule.getServerId() == null || rule.getServerId() != ruleId) {
                        return;
                    }

                    rule.setCommentsCount(commentCount);
                    commentsCountView.setText(String.valueOf(rule.getCommentsCount()));
                    break;
            }
        }
    }
    /**
     * Only onResults acts on speech; the other callbacks just log.
     */
    class SpeechResultListener implements RecognitionListener {
        @Override
        public void onBeginningOfSpeech() {
            AppLog.debug("SPEECH", "onBeginningOfSpeech");
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            AppLog.debug("SPEECH", "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            AppLog.debug("SPEECH", "onEndOfSpeech");
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            AppLog.debug("SPEECH", "onPartialResults");
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            AppLog.debug("SPEECH", "onReadyForSpeech");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            AppLog.debug("SPEECH", "onEvent: " + eventType);
        }

        /**
         * Checks each candidate transcript in order and acts on the first keyword found, testing
         * dismiss (localised or English), snooze, done, minimize, edit and "again" in that order.
         * Dismiss goes through dismissRule; the others replay clicks, and "again" speaks the rule
         * once more.
         */
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> textResults = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (textResults != null && textResults.size() > 0) {
                for (int i = 0; i < textResults.size(); i++) {
                    String result = textResults.get(i).toLowerCase(Locale.getDefault());

                    AppLog.debug("Speech: ", result);

                    if (result.toLowerCase().contains(getString(R.string.text_dismiss).toLowerCase()) || result.toLowerCase().contains("dismiss")) {
                        dismissRule();
                        break;
                    } else if (result.toLowerCase().contains(getString(R.string.text_snooze).toLowerCase())) {
                        handleAction("com.example.pireminder.action.SNOOZE");
                        break;
                    } else if (result.toLowerCase().contains(getString(R.string.text_done).toLowerCase())) {
                        handleAction("com.example.pireminder.action.DONE");
                        break;
                    } else if (result.toLowerCase().contains("minimize")) {
                        handleAction("com.example.pireminder.action.MINIMIZE");
                        break;
                    } else if (result.toLowerCase().contains(getString(R.string.text_edit).toLowerCase())) {
                        LinkUtils.performClick(editRuleButton);
                        break;
                    } else if (result.toLowerCase().contains("again")) {
                        handleAction("com.example.pireminder.action.SPEECH");
                        break;
                    }
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            AppLog.debug("SPEECH", "onRmsChanged");
        }

        @Override
        public void onError(int error) {
            AppLog.error("SPEECH ERROR", "code: " + error);
        }
    }

    /**
     * Speaks the rule's speech text with utterance id "-1".
     */
    private void speakRule() {
        speakText(rule.getSpeechText(this), -1);
    }
}
