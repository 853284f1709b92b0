/* Stand-in for the uni-app host (not the real host): the host's Application. At app start it reads
 * the plug-in registration, assets/dcloud_uniplugins.json, and calls each registered hook in file
 * order: onCreate in the main process, onSubProcessCreate in any other. */
package io.dcloud.application;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class DCloudApplication extends Application {
    private static final String TAG = "DCloudApplication";
    private static final String PLUGINS_FILE = "dcloud_uniplugins.json";

    @Override
    public void onCreate() {
        super.onCreate();
        String process = Application.getProcessName();
        boolean mainProcess = process == null || process.equals(getPackageName());
        for (String[] row : registration(this)) {
            if (!"hook".equals(row[0])) continue;
            Log.d(TAG, "调用 hook: " + row[2]);
            UniAppHookProxy hook;
            try {
                hook = (UniAppHookProxy) Class.forName(row[2]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("无法创建 hook " + row[2], e);
            }
            if (mainProcess) {
                hook.onCreate(this);
            } else {
                hook.onSubProcessCreate(this);
            }
        }
    }

    /** The registration in file order as rows {type, name, class}: "module" and "component" plug-ins,
     *  and {"hook", null, hooksClass} before each plug-in's own rows. */
    public static List<String[]> registration(Context context) {
        List<String[]> rows = new ArrayList<>();
        try (InputStream in = context.getAssets().open(PLUGINS_FILE)) {
            JSONArray list = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("nativePlugins");
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.getJSONObject(i);
                if (!entry.optString("hooksClass").isEmpty()) {
                    rows.add(new String[]{"hook", null, entry.getString("hooksClass")});
                }
                JSONArray plugins = entry.optJSONArray("plugins");
                for (int j = 0; plugins != null && j < plugins.length(); j++) {
                    JSONObject p = plugins.getJSONObject(j);
                    rows.add(new String[]{p.getString("type"), p.getString("name"), p.getString("class")});
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("读取 " + PLUGINS_FILE + " 失败", e);
        }
        return rows;
    }
}
