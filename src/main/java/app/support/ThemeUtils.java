package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.quavotec.pireminder.R;
import com.quavotec.pireminder.activities.UpgradeActivity;
import com.quavotec.pireminder.model.CustomFormAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.callback.ActionCallback;

/**
 * Theme colours, snackbars, dialogs and the small form dialog the screens share.
 */
public class ThemeUtils {

    private static final String TAG = "ThemeUtils";

    /**
     * Overlays for the theme colours in SettingsActivity's order: teal, red, black, brown, grey,
     * green, indigo, orange.
     */
    private static final int[] THEME_OVERLAYS = {
            R.style.ThemeOverlay_Teal, R.style.ThemeOverlay_Red, R.style.ThemeOverlay_Black,
            R.style.ThemeOverlay_Brown, R.style.ThemeOverlay_Grey, R.style.ThemeOverlay_Green,
            R.style.ThemeOverlay_Indigo, R.style.ThemeOverlay_Orange};

    /**
     * What the form dialog reports: the answers by field name, or that it was cancelled.
     */
    public interface FormListener {
        /**
         * Returns true to close the dialog, false to keep it open.
         */
        boolean onSubmit(Map<String, String> values);

        void onCancel();
    }

    /**
     * The colour the context's theme gives attr, or fallbackColorRes when the theme has none.
     */
    public static int resolveThemeColor(int attr, Context context, int fallbackColorRes) {
        TypedValue value = new TypedValue();
        try {
            if (context.getTheme().resolveAttribute(attr, value, true)) {
                if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    return value.data;
                }
                if (value.resourceId != 0) {
                    return ContextCompat.getColor(context, value.resourceId);
                }
            }
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    /**
     * Applies the chosen theme colours (an index into the theme colours, -1 for the default) to
     * the activity; call before its views are inflated.
     */
    public static void applyTheme(Activity activity, int theme) {
        if (theme >= 0 && theme < THEME_OVERLAYS.length) {
            activity.getTheme().applyStyle(THEME_OVERLAYS[theme], true);
        }
    }

    /**
     * Gives a text view the theme's text colour and tints its drawables with the primary colour.
     */
    public static void applyTheme(TextView textView, Context context) {
        textView.setTextColor(resolveThemeColor(android.R.attr.textColorPrimary, context, R.color.black));
        int tint = resolveThemeColor(android.R.attr.colorPrimary, context, R.color.colorPrimary);
        for (Drawable drawable : textView.getCompoundDrawables()) {
            if (drawable != null) {
                drawable.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Tints an icon with the theme's secondary text colour.
     */
    public static void applyIconTint(ImageView imageView, Context context) {
        applyIconTint(imageView, android.R.attr.textColorSecondary, context);
    }

    public static void applyIconTint(ImageView imageView, int attr, Context context) {
        imageView.setColorFilter(resolveThemeColor(attr, context, R.color.colorPrimaryDark));
    }

    public static Snackbar makeSnackbar(View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.setActionTextColor(resolveThemeColor(android.R.attr.colorAccent, view.getContext(), R.color.colorAccent));
        return snackbar;
    }

    /**
     * A dialog with a positive button and, when it has a text or a listener, a negative one
     * (titled Cancel when no text is given). A null title shows none.
     */
    public static AlertDialog showConfirmDialog(Context context, String title, String message, String positive, String negative,
                                                DialogInterface.OnClickListener positiveListener,
                                                DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(StringUtils.hasText(positive) ? positive : context.getString(android.R.string.ok), positiveListener);
        if (StringUtils.hasText(negative) || negativeListener != null) {
            builder.setNegativeButton(StringUtils.hasText(negative) ? negative : context.getString(android.R.string.cancel), negativeListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Shows the fields as a form: "textfield" an input, "checkbox" a check box ("1" or "0"),
     * "multiselect" a check box per option (the checked values as a JSON array).
     */
    public static void showFormDialog(Activity activity, String title, String positive,
                                      final List<CustomFormAttribute> attributes, final FormListener listener) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, padding / 2, padding, 0);
        final Map<CustomFormAttribute, Object> fields = new LinkedHashMap<>();
        for (CustomFormAttribute attribute : attributes) {
            addFormField(activity, form, attribute, fields);
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scrollView)
                .setPositiveButton(positive, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onCancel();
                    }
                })
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.onSubmit(readFormValues(fields))) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Adds the view of one form field to form and keeps it in fields under its attribute: an
     * EditText, a CheckBox, or the CheckBoxes of a multiselect's options.
     */
    public static void addFormField(Context context, LinearLayout form, CustomFormAttribute attribute,
                                    Map<CustomFormAttribute, Object> fields) {
        if ("checkbox".equals(attribute.getFieldType())) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(attribute.getLabel());
            checkBox.setChecked("1".equals(attribute.getValue()) || "true".equalsIgnoreCase(attribute.getValue()));
            form.addView(checkBox);
            fields.put(attribute, checkBox);
        } else if ("multiselect".equals(attribute.getFieldType())) {
            TextView label = new TextView(context);
            label.setText(attribute.getLabel());
            form.addView(label);
            List<CheckBox> boxes = new ArrayList<>();
            if (attribute.getOptions() != null) {
                for (CustomFormAttribute.Option option : attribute.getOptions()) {
                    CheckBox checkBox = new CheckBox(context);
                    checkBox.setText(option.getLabel());
                    checkBox.setTag(option.getValue());
                    checkBox.setChecked(attribute.getValues() != null && attribute.getValues().contains(option.getValue()));
                    form.addView(checkBox);
                    boxes.add(checkBox);
                }
            }
            fields.put(attribute, boxes);
        } else {
            EditText input = new EditText(context);
            input.setHint(attribute.getLabel());
            input.setText(attribute.getValue());
            form.addView(input);
            fields.put(attribute, input);
        }
    }

    /**
     * The answers of the fields addFormField made, by field name: "textfield" its text, "checkbox"
     * "1" or "0", "multiselect" the checked option values as a JSON array.
     */
    public static HashMap<String, String> readFormValues(Map<CustomFormAttribute, Object> fields) {
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<CustomFormAttribute, Object> field : fields.entrySet()) {
            Object view = field.getValue();
            String value;
            if (view instanceof CheckBox) {
                value = ((CheckBox) view).isChecked() ? "1" : "0";
            } else if (view instanceof EditText) {
                value = ((EditText) view).getText().toString();
            } else {
                List<String> checked = new ArrayList<>();
                for (Object box : (List<?>) view) {
                    if (((CheckBox) box).isChecked()) {
                        checked.add((String) ((CheckBox) box).getTag());
                    }
                }
                value = new Gson().toJson(checked);
            }
            values.put(field.getKey().getName(), value);
        }
        return values;
    }

    /**
     * Opens a URL the server sent in the browser.
     */
    public static void openRedirectUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.error(TAG, "no app opens " + url);
        }
    }

    /**
     * Pins the page the activity shows (its data link) to the drawer under title. Pinned links
     * need an active plan.
     */
    public static void pinLink(Activity activity, String title, String icon, ActionCallback callback) {
        if (!UpgradeActivity.hasActivePlan(activity, true)) {
            return;
        }
        String link = activity.getIntent() != null ? activity.getIntent().getDataString() : null;
        if (StringUtils.isBlank(link)) {
            link = LinkUtils.buildPageUrlFor(0, null);
        }
        ArrayList<HashMap<String, String>> links = AppPrefs.getPinnedLinks(activity);
        for (int i = links.size() - 1; i >= 0; i--) {
            if (link.equals(links.get(i).get("link"))) {
                links.remove(i);
            }
        }
        HashMap<String, String> pinned = new HashMap<>();
        pinned.put("title", title);
        pinned.put("link", link);
        pinned.put("icon", icon);
        pinned.put("order", String.valueOf(links.size() + 1));
        links.add(pinned);
        AppPrefs.setPinnedLinks(activity, links, callback);
        // The drawer rebuilds its pinned links on this broadcast.
        activity.sendBroadcast(new Intent().setAction("PIN_ACTION_REFRESH"));
    }
}
