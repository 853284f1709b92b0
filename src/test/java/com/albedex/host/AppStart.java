package com.albedex.host;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import io.dcloud.uniplugin.drama.redpack.DramaRedPackApi;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stub.redpack.RedPackServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric and plays a page script, a JSON list of steps:
 *   {"module": name, "method": m, "options": {...}}       a module call
 *   {"mount": name, "ref": r, "attrs": {...}}             a component mount
 *   {"component": ref, "method": m, "args": [...]}        a component method call
 *   {"unmount": ref}
 *   {"start": "fully.qualified.Activity", "extras": {...}} (see AppDriver.start)
 *   {"wait": ms}  {"back": true}  {"tap": "text"}  {"recreate": true} (the top activity, as a rotation does)
 *   {"installWeChat": "confirm"|"cancel"|"fail"}         installs the stand-in WeChat app; its user does that
 *   {"redpackServer": port}                             starts the red packet server (0: a free port)
 * Every callback result, component event and host error is printed as one JSON line
 * ({"kind":..,"name":..,"data":..}), with Android's log (each step is logged as it starts), on stdout.
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.albedex.host.AppStart -Dexec.args=SCRIPT
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    public interface Step {
        void run(AppDriver driver, JSONObject step) throws Exception;
    }

    /** Step kinds by the key that marks them, tried in this order. */
    public static final Map<String, Step> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("module", (d, s) -> d.callModule(s.getString("module"), s.getString("method"), s.getJSONObject("options")));
        STEPS.put("mount", (d, s) -> d.mount(s.getString("mount"), s.getString("ref"), attrs(s)));
        STEPS.put("component", (d, s) -> d.callComponent(s.getString("component"), s.getString("method"),
                s.containsKey("args") ? s.getJSONArray("args") : new ArrayList<>()));
        STEPS.put("unmount", (d, s) -> d.unmount(s.getString("unmount")));
        STEPS.put("start", (d, s) -> d.start(s.getString("start"), s.containsKey("extras") ? s.getJSONObject("extras") : new JSONObject()));
        STEPS.put("wait", (d, s) -> d.advance(s.getLongValue("wait")));
        STEPS.put("redpackServer", (d, s) -> redpackServer(s.getIntValue("redpackServer")));
        STEPS.put("back", (d, s) -> d.back());
        STEPS.put("recreate", (d, s) -> d.recreate());
        STEPS.put("tap", (d, s) -> d.tap(s.getString("tap")));
        STEPS.put("installWeChat", (d, s) -> stub.wechat.WeChatInstall.install(org.robolectric.RuntimeEnvironment.getApplication(), s.getString("installWeChat")));
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        if (System.getProperty("drama.redpack.baseUrl") == null) {
            // Never the fixed address: the redpackServer step points it at the stand-in.
            System.setProperty("drama.redpack.baseUrl", "http://127.0.0.1:40906");
        }
        if (System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", "stdout");
        }
        if (args.length > 0) {
            System.setProperty("appstart.script", args[0]);
        }
        org.junit.runner.Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        JSONArray steps = (JSONArray) JSON.parse(script(System.getProperty("appstart.script", "sample-page.json")), Feature.OrderedField);
        AppDriver driver = new AppDriver((kind, name, data) -> System.out.println(new AppDriver.Result(kind, name, data)));
        driver.boot();
        for (Object o : steps) {
            JSONObject step = (JSONObject) o;
            Log.i("AppStart", "步骤: " + step.toJSONString());
            Step run = null;
            for (Map.Entry<String, Step> kind : STEPS.entrySet()) {
                if (step.containsKey(kind.getKey())) {
                    run = kind.getValue();
                    break;
                }
            }
            if (run == null) throw new IllegalArgumentException("unknown step: " + step);
            run.run(driver, step);
        }
    }

    /** Starts the red packet server on 127.0.0.1 (port 0: a free one), points DramaRedPackApi at it, and
     *  makes settle() wait while the app's HTTP calls to it run (OkHttp answers on its own threads). */
    public static RedPackServer redpackServer(int port) throws Exception {
        RedPackServer server = new RedPackServer();
        server.start(port);
        System.setProperty("drama.redpack.baseUrl", server.baseUrl());
        Field client = DramaRedPackApi.class.getDeclaredField("client");
        client.setAccessible(true);
        Dispatcher http = ((OkHttpClient) client.get(null)).dispatcher();
        AppDriver.BUSY.add(() -> http.runningCallsCount() + http.queuedCallsCount() > 0);
        return server;
    }

    private static Map<String, Object> attrs(JSONObject step) {
        return step.containsKey("attrs") ? step.getJSONObject("attrs") : new JSONObject(true);
    }

    /** The script file, or a resource of that name on the test class path. */
    private static String script(String path) throws Exception {
        File file = new File(path);
        if (file.isFile()) return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = AppStart.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalArgumentException("no page script " + path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
