package receiver;

import android.content.BroadcastReceiver;

/**
 * The app's broadcast receivers' base.
 */
public abstract class BaseReceiver extends BroadcastReceiver {
}
