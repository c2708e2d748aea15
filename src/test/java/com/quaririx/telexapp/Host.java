/*
 * Keeps a back stack of Entry records, each holding an activity controller, the entry that started
 * it and its request code, plus a map of service controllers keyed by class name. pump drives
 * everything: carryOutRequests drains what Robolectric recorded, namely stopped and started
 * services, finishing activities and started activities, and the main looper runs between two such
 * passes until a round changes nothing. launch, waitFor and waitForTop build on pump, and top
 * reads the last stack entry. Intents aimed outside the app's package go to outsideIntents and
 * start nothing. shutdown destroys all from the top of the stack down and is the last call a test
 * makes.
 */
package com.quaririx.telexapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays the Android system's part for the tests and the start example. Robolectric records the
 * activities and services that the app starts but runs none of them: this starts them, keeps the
 * back stack, finishes activities, hands results back and runs the main looper. It also gives the
 * media player the length of the app's sounds, as a device would.
 */
public class Host {

    /**
     * The Robolectric application under which all activities and services are built.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Intents the app sent to other apps (dialer, store, contacts, viewers), oldest first.
     */
    public final List<Intent> outsideIntents = new ArrayList<Intent>();
    /**
     * Every activity started, oldest first.
     */
    public final List<Activity> launched = new ArrayList<Activity>();
    /**
     * The last entry is the top activity; finish removes entries, shutdown and a clear-task start
     * empty it.
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    /**
     * Keyed by class name, so starting a running service again reuses its controller and onCreate
     * runs once.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Grows by one per start command, so the first start id is 1.
     */
    private int startId;
    /**
     * Wall-clock time of the last looper advance; the first pump advances by the time since this
     * Host was made.
     */
    private long lastPump = System.currentTimeMillis();

    /**
     * resumed tells whether the activity is past onResume, so that pause and stop are called only
     * once for it.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Entry requester;
        int requestCode;
        boolean resumed;
    }

    public Host() {
        // Every sound reports 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public Activity launch(Class<? extends Activity> activity) {
        // Request code -1 means no result is expected; what is returned is whatever is on top
        // after pumping, which need not be the activity asked for.
        start(new Intent(app, activity).setAction(Intent.ACTION_MAIN), -1);
        pump();
        return top();
    }

    public Activity top() {
        // Null on an empty stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public <T extends Activity> T top(Class<T> type) {
        Activity top = top();
        if (!type.isInstance(top)) {
            fail("expected " + type.getSimpleName() + " on top, found " + (top == null ? "nothing" : top.getClass().getSimpleName()));
        }
        return type.cast(top);
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Null when no such service is running.
        return controller == null ? null : controller.get();
    }

    /**
     * Runs what is due on the main looper and carries out what the app asked of the system, until
     * nothing more is asked.
     */
    public void pump() {
        // Capped at 100 rounds so that an app asking endlessly cannot hang the test; a round ends
        // the pump only when neither pass, before nor after the looper runs, found anything to do.
        for (int round = 0; round < 100; round++) {
            boolean changed = carryOutRequests();
            if (round == 0) {
                // the main looper's clock follows real time, as a device's does
                long now = System.currentTimeMillis();
                // E.g. 250 ms after the last pump, messages posted with delays of up to 250 ms run
                // now; later rounds run only what is already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastPump));
                lastPump = now;
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (!carryOutRequests() && !changed) {
                return;
            }
        }
    }

    /**
     * Starts and stops what the app asked for; true if there was anything.
     */
    private boolean carryOutRequests() {
        ShadowApplication system = shadowOf(app);
        boolean changed = false;
        // Stops are handled before starts, so a service stopped and started in one batch gets a
        // fresh controller.
        for (Intent intent : drain(system::getNextStoppedService)) {
            // Stopping a service that is not running is ignored and counts as no change.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                changed = true;
            }
        }
        for (Intent intent : drain(system::getNextStartedService)) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            // Each start delivers its own intent with no flags.
            controller.withIntent(intent).startCommand(0, ++startId);
            changed = true;
        }
        // Iterates over a copy because finish removes entries from the stack.
        for (Entry entry : new ArrayList<Entry>(stack)) {
            if (entry.controller.get().isFinishing()) {
                finish(entry);
                changed = true;
            }
        }
        // Result requests are read from the top activity only and matched to started intents by
        // identity; any other start gets request code -1.
        List<ShadowActivity.IntentForResult> forResult = stack.isEmpty() ? Collections.<ShadowActivity.IntentForResult>emptyList()
                : drain(shadowOf(top())::getNextStartedActivityForResult);
        for (Intent intent : drain(system::getNextStartedActivity)) {
            int requestCode = -1;
            for (ShadowActivity.IntentForResult request : forResult) {
                if (request.intent == intent) {
                    requestCode = request.requestCode;
                }
            }
            start(intent, requestCode);
            changed = true;
        }
        return changed;
    }

    /**
     * Pumps until the condition holds, failing after 30 seconds.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time; the condition is checked after each pump, with 20 ms
        // sleeps so that work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public <T extends Activity> T waitForTop(Class<T> type) {
        waitFor(type.getSimpleName() + " on top", () -> type.isInstance(top()));
        return type.cast(top());
    }

    /**
     * Closes every activity and service, as the system does when the app's process ends.
     */
    public void shutdown() {
        // From the top down, as the stack unwinds on a device.
        for (int i = stack.size() - 1; i >= 0; i--) {
            destroy(stack.get(i));
        }
        stack.clear();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Runs what the destroy callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(Intent intent, int requestCode) {
        // An intent with no component, or one naming another package, is only recorded.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            outsideIntents.add(intent);
            return;
        }
        // The current top becomes the requester, the one that gets the result later.
        Entry requester = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Clear-task destroys every entry, and the new entry then has no requester, so it never
        // delivers a result.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                destroy(stack.get(i));
            }
            stack.clear();
            requester = null;
        } else if (requester != null && requester.resumed) {
            // Only a resumed requester is paused and stopped; one that finished in onCreate never
            // was resumed.
            requester.controller.pause().stop();
            requester.resumed = false;
        }
        Entry entry = new Entry();
        entry.requester = requester;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(activityClass(intent.getComponent().getClassName()), intent);
        stack.add(entry);
        launched.add(entry.controller.get());
        entry.controller.create();
        // as the system does, an activity that finished itself in onCreate is only destroyed
        if (entry.controller.get().isFinishing()) {
            // The entry stays on the stack unresumed; the next carryOutRequests sees it finishing
            // and finish removes it.
            return;
        }
        entry.controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        entry.resumed = true;
    }

    private void finish(Entry entry) {
        // Taken before removal: only when the top finishes is the activity below resumed.
        boolean wasTop = stack.indexOf(entry) == stack.size() - 1;
        stack.remove(entry);
        Activity activity = entry.controller.get();
        destroy(entry);
        // The result goes back only if a request code was given and the requester is still on the
        // stack; code and intent are read from the finished activity's shadow, and the protected
        // onActivityResult is called by reflection.
        if (entry.requester != null && entry.requestCode >= 0 && stack.contains(entry.requester)) {
            ShadowActivity shadow = shadowOf(activity);
            ReflectionHelpers.callInstanceMethod(Activity.class, entry.requester.controller.get(), "onActivityResult",
                    ClassParameter.from(int.class, entry.requestCode),
                    ClassParameter.from(int.class, shadow.getResultCode()),
                    ClassParameter.from(Intent.class, shadow.getResultIntent()));
        }
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // as the system does, an activity that finished itself on the result is not resumed
        if (wasTop && top != null && !top.resumed && !top.controller.get().isFinishing()) {
            // restart runs onRestart and onStart before resume, as when an activity comes back
            // from stopped.
            top.controller.restart().resume();
            top.resumed = true;
        }
    }

    private void destroy(Entry entry) {
        if (entry.resumed) {
            entry.controller.pause().stop();
            entry.resumed = false;
        }
        entry.controller.destroy();
    }

    /**
     * Robolectric hands back the most recent request first, so the list is reversed to oldest
     * first; e.g. starts A then B drain as B, A and return as A, B.
     */
    private static <T> List<T> drain(Supplier<T> next) {
        List<T> items = new ArrayList<T>();
        for (T item = next.get(); item != null; item = next.get()) {
            items.add(item);
        }
        Collections.reverse(items);
        return items;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            // A name that cannot be loaded becomes an IllegalStateException.
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            // Same as activityClass, for services.
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
