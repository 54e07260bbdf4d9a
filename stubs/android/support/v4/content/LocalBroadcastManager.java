// Stand-in for the support library's android.support.v4.content.LocalBroadcastManager: an in-process
// broadcast bus. Receivers registered with an IntentFilter get every matching intent sent through
// sendBroadcast, delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<Registration>();

    /** A receiver with one of the filters it was registered with. */
    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** The one bus of the application (a new application context, as each test run has, gets a new bus). */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // A different application context gets a new, empty bus. The library keeps its first
        // instance for the life of the process.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).receiver == receiver) {
                    registrations.remove(i);
                }
            }
        }
    }

    /**
     * Posts the intent to every receiver whose filter matches it (action, type, scheme, data and
     * categories, as IntentFilter.match decides); a receiver unregistered before delivery gets nothing.
     *
     * @return true when at least one receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        boolean matched = false;
        synchronized (registrations) {
            for (final Registration registration : registrations) {
                if (registration.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean registered;
                            synchronized (registrations) {
                                registered = registrations.contains(registration);
                            }
                            if (registered) {
                                registration.receiver.onReceive(appContext, intent);
                            }
                        }
                    });
                }
            }
        }
        return matched;
    }
}
