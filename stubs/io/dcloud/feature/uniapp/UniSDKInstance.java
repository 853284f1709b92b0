/* Stand-in for the uni-app host (not the real host): one page's runtime. getContext() is the page's
 * activity (PandoraEntry). As the host it plays the page's part: it calls modules by their name in
 * assets/dcloud_uniplugins.json (each created once per instance), mounts, calls and unmounts
 * components, and hands every callback result and component event to the page's Listener.
 * Its page methods are called on the main thread. */
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.application.DCloudApplication;
import io.dcloud.feature.uniapp.annotation.UniComponentProp;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.PageJSCallback;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UniSDKInstance {
    private static final String TAG = "UniSDKInstance";

    /** The page: kind is "callback" (name "Module.method" or "ref.method"), "event" (name
     *  "ref.type") or "error" (a call the host could not make or that threw). */
    public interface Listener {
        void onResult(String kind, String name, Object data);
    }

    private final Context mContext;
    private final AbsVContainer<FrameLayout> mRoot;
    private final Map<String, String> mRegistered = new HashMap<>();
    private final Map<String, UniModule> mModules = new LinkedHashMap<>();
    private final Map<String, UniComponent<?>> mComponents = new LinkedHashMap<>();
    private final ExecutorService mJsThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "uni-js");
        t.setDaemon(true);
        return t;
    });
    private volatile Listener mListener;

    public UniSDKInstance(Context context, final FrameLayout root) {
        mContext = context;
        mRoot = new AbsVContainer<FrameLayout>(this, null, new AbsComponentData<FrameLayout>("root", new HashMap<String, Object>())) {
            @Override
            protected FrameLayout initComponentHostView(Context c) {
                return root;
            }
        };
        mRoot.createHostView();
        for (String[] row : DCloudApplication.registration(context)) {
            mRegistered.put(row[0] + ":" + row[1], row[2]);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Hands a result or event to the page. */
    public void deliver(String kind, String name, Object data) {
        Listener listener = mListener;
        if (listener != null) {
            listener.onResult(kind, name, data);
        } else {
            Log.d(TAG, kind + " " + name + ": " + data);
        }
    }

    /** A page's module call: options go to the JSONObject parameter, a callback to the UniJSCallback one. */
    public void callModule(String module, String method, JSONObject options) {
        String name = module + "." + method;
        try {
            UniModule m = mModules.get(module);
            if (m == null) {
                m = (UniModule) create("module", module).getDeclaredConstructor().newInstance();
                m.mUniSDKInstance = this;
                mModules.put(module, m);
            }
            call(m, name, method, options, null);
        } catch (Exception e) {
            error(name, e);
        }
    }

    /** Builds the component, creates its host view, hands each attribute (in the map's order) to
     *  its @UniComponentProp setter and adds the view to the page's root. */
    public void mount(String component, String ref, Map<String, Object> attrs) {
        try {
            UniComponent<?> c = (UniComponent<?>) create("component", component)
                    .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                    .newInstance(this, mRoot, new AbsComponentData<>(ref, attrs));
            c.createHostView();
            for (Map.Entry<String, Object> attr : attrs.entrySet()) {
                Method setter = find(c.getClass(), attr.getKey(), true);
                if (setter == null) {
                    Log.w(TAG, component + " 没有属性 " + attr.getKey());
                } else {
                    setter.invoke(c, convert(attr.getValue(), setter.getParameterTypes()[0]));
                }
            }
            mRoot.getHostView().addView(c.getHostView());
            mComponents.put(ref, c);
        } catch (Exception e) {
            error(ref, e);
        }
    }

    /** A page's call of a component's @UniJSMethod: args fill the parameters in order. */
    public void callComponent(String ref, String method, List<Object> args) {
        String name = ref + "." + method;
        try {
            UniComponent<?> c = mComponents.get(ref);
            if (c == null) {
                throw new IllegalArgumentException("没有组件 " + ref);
            }
            call(c, name, method, null, args);
        } catch (Exception e) {
            error(name, e);
        }
    }

    public void unmount(String ref) {
        UniComponent<?> c = mComponents.remove(ref);
        if (c == null) {
            error(ref, new IllegalArgumentException("没有组件 " + ref));
            return;
        }
        c.destroy();
        mRoot.getHostView().removeView(c.getHostView());
    }

    /** Waits until the calls handed to the JS thread (uiThread = false) have run. */
    public void awaitJsThread() throws Exception {
        if (!mJsThread.isShutdown()) {
            mJsThread.submit(() -> { }).get();
        }
    }

    public void onActivityPause() {
        for (UniModule m : mModules.values()) m.onActivityPause();
    }

    public void onActivityResume() {
        for (UniModule m : mModules.values()) m.onActivityResume();
    }

    public void onActivityDestroy() {
        for (UniModule m : mModules.values()) m.onActivityDestroy();
        for (String ref : new ArrayList<>(mComponents.keySet())) unmount(ref);
        mJsThread.shutdown();
    }

    private Class<?> create(String type, String name) throws ClassNotFoundException {
        String cls = mRegistered.get(type + ":" + name);
        if (cls == null) {
            throw new IllegalArgumentException("未注册的" + type + ": " + name);
        }
        return Class.forName(cls);
    }

    private void call(final Object target, final String name, String method, JSONObject options, List<Object> args) throws NoSuchMethodException {
        final Method m = find(target.getClass(), method, false);
        if (m == null) {
            throw new NoSuchMethodException(name);
        }
        Class<?>[] types = m.getParameterTypes();
        final Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                values[i] = new PageJSCallback(this, name);
            } else if (options != null && types[i] == JSONObject.class) {
                values[i] = options;
            } else {
                values[i] = convert(args != null && next < args.size() ? args.get(next++) : null, types[i]);
            }
        }
        Runnable run = () -> {
            try {
                m.invoke(target, values);
            } catch (Exception e) {
                error(name, e);
            }
        };
        if (!m.getAnnotation(UniJSMethod.class).uiThread()) {
            mJsThread.execute(run);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            new Handler(Looper.getMainLooper()).post(run);
        }
    }

    /** The @UniJSMethod named name, or with prop the @UniComponentProp setter of that attribute. */
    private static Method find(Class<?> cls, String name, boolean prop) {
        for (Method m : cls.getMethods()) {
            if (prop) {
                UniComponentProp p = m.getAnnotation(UniComponentProp.class);
                if (p != null && p.name().equals(name) && m.getParameterTypes().length == 1) return m;
            } else if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                return m;
            }
        }
        return null;
    }

    /** A page value as the parameter type: String, int, long, float, double, boolean or as given. */
    static Object convert(Object v, Class<?> t) {
        if (v == null) {
            return t == boolean.class ? Boolean.FALSE : t.isPrimitive() ? convert(0, t) : null;
        }
        String s = String.valueOf(v);
        if (t == String.class) return s;
        if (t == boolean.class || t == Boolean.class) return Boolean.parseBoolean(s);
        if (!t.isPrimitive() && !Number.class.isAssignableFrom(t)) return v;
        BigDecimal n = new BigDecimal(s.trim());
        if (t == int.class || t == Integer.class) return n.intValue();
        if (t == long.class || t == Long.class) return n.longValue();
        if (t == float.class || t == Float.class) return n.floatValue();
        return n.doubleValue();
    }

    private void error(String name, Throwable e) {
        if (e instanceof InvocationTargetException && e.getCause() != null) {
            e = e.getCause();
        }
        Log.e(TAG, "调用失败: " + name, e);
        deliver("error", name, String.valueOf(e));
    }
}
