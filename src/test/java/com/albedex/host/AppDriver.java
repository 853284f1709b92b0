package com.albedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.albedex.SplashActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would, for tests and the start command (main thread
 * only): launches SplashActivity, creates every activity the app starts on top of the one that
 * started it (a singleTop one on top gets onNewIntent), returns to the one below when the top
 * finishes, and plays a page's part through PandoraEntry's UniSDKInstance. Every callback result,
 * component event and host error is recorded (and handed to the listener given).
 */
public final class AppDriver implements UniSDKInstance.Listener {
    /** Work outside the main looper (e.g. HTTP calls) that settle() waits for while one says busy. */
    public static final List<BooleanSupplier> BUSY = new ArrayList<>();
    private static final long SLICE_MS = 100;

    public static final class Result {
        public final String kind;
        public final String name;
        public final Object data;

        Result(String kind, String name, Object data) {
            this.kind = kind;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            JSONObject line = new JSONObject(true);
            line.put("kind", kind);
            line.put("name", name);
            line.put("data", data);
            return JSON.toJSONString(line);
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Activity> created = new ArrayList<>();
    private final Map<Activity, Character> states = new HashMap<>();
    private final List<Result> results = Collections.synchronizedList(new ArrayList<>());
    private final UniSDKInstance.Listener listener;

    public AppDriver() {
        this(null);
    }

    public AppDriver(UniSDKInstance.Listener listener) {
        this.listener = listener;
    }

    /** Launches SplashActivity and follows it (to PandoraEntry). */
    public AppDriver boot() {
        push(Robolectric.buildActivity(SplashActivity.class, new Intent(app(), SplashActivity.class)));
        settle();
        return this;
    }

    @Override
    public void onResult(String kind, String name, Object data) {
        Result r = new Result(kind, name, data);
        results.add(r);
        if (listener != null) listener.onResult(kind, name, data);
    }

    public List<Result> results() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    /** Data of every result with this name ("Module.method", "ref.method", "ref.event"), oldest first. */
    public List<Object> all(String name) {
        List<Object> out = new ArrayList<>();
        for (Result r : results()) if (r.name.equals(name)) out.add(r.data);
        return out;
    }

    /** Data of the newest result with this name, or null. */
    public Object last(String name) {
        List<Object> all = all(name);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> out = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) out.add(c.get());
        return out;
    }

    /** The newest live activity of this class, or null. */
    public <T extends Activity> T find(Class<T> cls) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (cls.isInstance(stack.get(i).get())) return cls.cast(stack.get(i).get());
        }
        return null;
    }

    /** The page engine of PandoraEntry. */
    public UniSDKInstance page() {
        return entry().getUniSDKInstance();
    }

    private PandoraEntry entry() {
        PandoraEntry entry = find(PandoraEntry.class);
        if (entry == null) throw new IllegalStateException("PandoraEntry is not running");
        return entry;
    }

    public void callModule(String module, String method, JSONObject options) {
        page().callModule(module, method, options);
        settle();
    }

    public void mount(String component, String ref, Map<String, Object> attrs) {
        page().mount(component, ref, attrs);
        settle();
    }

    public void callComponent(String ref, String method, List<Object> args) {
        page().callComponent(ref, method, args);
        settle();
    }

    public void unmount(String ref) {
        page().unmount(ref);
        settle();
    }

    /** Starts an activity of the app from the page, as a page's Native.js can. Extras keep their
     *  JSON type (String, int, long, boolean, double); a key "name:long" or "name:double" gives
     *  the extra "name" that type. */
    public void start(String className, Map<String, Object> extras) {
        Intent intent = new Intent().setClassName(app(), className);
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            String key = e.getKey().replaceAll(":(long|double)$", "");
            Object v = e.getValue();
            if (e.getKey().endsWith(":long")) intent.putExtra(key, ((Number) v).longValue());
            else if (e.getKey().endsWith(":double") || v instanceof java.math.BigDecimal) intent.putExtra(key, ((Number) v).doubleValue());
            else if (v instanceof Integer) intent.putExtra(key, (int) v);
            else if (v instanceof Long) intent.putExtra(key, (long) v);
            else if (v instanceof Boolean) intent.putExtra(key, (boolean) v);
            else intent.putExtra(key, String.valueOf(v));
        }
        entry().startActivity(intent);
        settle();
    }

    public void back() {
        top().onBackPressed();
        settle();
    }

    /** Recreates the top activity with its saved state, as a rotation does. */
    public void recreate() {
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        states.remove(c.get());
        c.recreate();
        states.put(c.get(), 'R');
        created.add(c.get());
        settle();
    }

    /** Taps the first shown view whose text is text (topmost window first): the click reaches its
     *  nearest clickable ancestor. */
    public void tap(String text) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(roots);
        for (View root : roots) {
            if (isHiddenActivity(root)) continue;
            View found = findText(root, text);
            for (View v = found; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    settle();
                    return;
                }
            }
            if (found != null) throw new AssertionError("nothing clickable holds \"" + text + "\"");
        }
        throw new AssertionError("no shown view with text \"" + text + "\"");
    }

    /** Runs the app's clock forward by ms, following the activities started meanwhile. */
    public void advance(long ms) {
        for (long done = 0; done < ms; done += SLICE_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(SLICE_MS, ms - done)));
            settle();
        }
    }

    /** Runs what is due now: JS-thread calls, the main looper, busy outside work, started and
     *  finished activities, until nothing changes. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10_000;
        boolean changed = true;
        while (changed) {
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get() instanceof PandoraEntry) awaitJsThread(((PandoraEntry) c.get()).getUniSDKInstance());
            }
            shadowOf(Looper.getMainLooper()).idle();
            changed = follow();
            if (!changed && busy() && System.currentTimeMillis() < deadline) {
                sleep();
                changed = true;
            }
        }
    }

    private boolean follow() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf((Application) app()).getNextStartedActivity()) != null) {
            changed = true;
            open(intent);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                changed = true;
                close(i);
            }
        }
        return changed;
    }

    private void open(Intent intent) {
        if (intent.getComponent() == null) {
            System.err.println("AppDriver: no activity of the app for " + intent);
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.err.println("AppDriver: not an activity of the app: " + intent);
            return;
        }
        Activity top = top();
        if (top != null && top.getClass() == cls && !top.isFinishing()
                && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        push(Robolectric.buildActivity(cls, intent));
    }

    /** Creates next on top; one that finishes in onCreate goes no further, as on Android. */
    private void push(ActivityController<? extends Activity> next) {
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) move(below, 'P');
        stack.add(next);
        states.put(next.get(), 'C');
        next.create();
        created.add(next.get());
        if (next.get() instanceof PandoraEntry) ((PandoraEntry) next.get()).getUniSDKInstance().setListener(this);
        if (next.get().isFinishing()) return;
        next.start().postCreate(null).resume().visible();
        states.put(next.get(), 'R');
        if (below != null) move(below, 'S');
    }

    /** Destroys a finished activity; when it was the top, the one below comes back. */
    private void close(int index) {
        ActivityController<? extends Activity> c = stack.remove(index);
        if (index == stack.size()) {
            move(c, 'P');
            if (!stack.isEmpty()) move(stack.get(stack.size() - 1), 'R');
        }
        move(c, 'S');
        c.destroy();
        states.remove(c.get());
    }

    /** Moves an activity to resumed (R), paused (P) or stopped (S) from where it is (C: created). */
    private void move(ActivityController<? extends Activity> c, char to) {
        char from = states.get(c.get());
        if (to == 'R' && from == 'S') c.restart().resume();
        else if (to == 'R' && from == 'P') c.resume();
        else if (to == 'P' && from == 'R') c.pause();
        else if (to == 'S' && from == 'R') c.pause().stop();
        else if (to == 'S' && from == 'P') c.stop();
        else return;
        states.put(c.get(), to);
    }

    private boolean isHiddenActivity(View root) {
        for (Activity a : created) {
            if (a != top() && a.getWindow().peekDecorView() == root) return true;
        }
        return false;
    }

    private static View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static int launchMode(Intent intent) {
        try {
            return app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (Exception e) {
            return ActivityInfo.LAUNCH_MULTIPLE;
        }
    }

    private static void awaitJsThread(UniSDKInstance instance) {
        try {
            instance.awaitJsThread();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean busy() {
        for (BooleanSupplier b : BUSY) if (b.getAsBoolean()) return true;
        return false;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
