package app.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A ProgressDialog that can also be closed quietly when its window is already gone.
 */
public class ProgressDialogHelper extends ProgressDialog {

    public ProgressDialogHelper(Context context) {
        super(context);
    }

    /**
     * Builds, shows and returns a dialog with the given title and message.
     */
    public static ProgressDialogHelper show(Context context, CharSequence title, CharSequence message) {
        ProgressDialogHelper dialog = new ProgressDialogHelper(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * Cancels the dialog if it is showing, ignoring the error thrown when its activity has
     * already gone.
     */
    public void cancelQuietly() {
        try {
            if (isShowing()) {
                cancel();
            }
        } catch (IllegalArgumentException ignored) {
        }
    }
}
