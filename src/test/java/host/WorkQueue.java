package host;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Parcel;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The job scheduler of the tests and the start command (robolectric.properties names it for every test):
 * Robolectric's keeps the work the app enqueues for its JobIntentServices and runs nothing; this one hands
 * it, parcelled as the system does, to the service's onHandleWork on a worker thread when runAll() is called.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> queued = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (queued) {
            queued.add(parcelled(work.getIntent()).setComponent(job.getService()));
        }
        return super.enqueue(job, work);
    }

    /** A copy of the intent as it comes out of a parcel, as the system hands intents on (null stays null). */
    public static Intent parcelled(Intent intent) {
        if (intent == null) return null;
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(WorkQueue.class.getClassLoader());
        return copy;
    }

    /** The work queued so far, taken off the queue. */
    public static List<Intent> take() {
        synchronized (queued) {
            List<Intent> all = new ArrayList<>(queued);
            queued.clear();
            return all;
        }
    }

    /** The work queued for one service, oldest first, left on the queue. */
    public static List<Intent> pending(Class<?> service) {
        List<Intent> out = new ArrayList<>();
        synchronized (queued) {
            for (Intent i : queued) if (i.getComponent().getClassName().equals(service.getName())) out.add(i);
        }
        return out;
    }

    /** Runs the queued work, and the work that work queues, each through a new instance of its service. */
    @SuppressWarnings("unchecked")
    public static void runAll() throws Exception {
        ShadowLooper.idleMainLooper();
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        for (int round = 0; round < 20; round++) {
            List<Intent> work = take();
            if (work.isEmpty()) return;
            for (Intent intent : work) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(cls, intent).create().get();
                Throwable[] failed = new Throwable[1];
                Thread worker = new Thread(() -> {
                    try {
                        handle.invoke(service, intent);
                    } catch (Throwable e) {
                        failed[0] = e;
                    }
                });
                worker.start();
                worker.join();
                if (failed[0] != null) throw new AssertionError("work " + intent + " failed", failed[0]);
                ShadowLooper.idleMainLooper();
            }
        }
    }
}
