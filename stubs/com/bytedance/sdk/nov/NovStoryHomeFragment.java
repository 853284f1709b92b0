/* Stand-in for the short-story content SDK (not the real SDK): the story home page over the
   stories.json file shipped beside it; a tap opens the story over the list. */
package com.bytedance.sdk.nov;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.InputStream;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;

public class NovStoryHomeFragment extends Fragment implements INovWidget {
    private static final String TAG = "NovStoryHome";
    private ScrollView list;
    private TextView reader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle saved) {
        Context c = requireContext();
        FrameLayout root = new FrameLayout(c);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.addView(text(c, "短故事", 20));
        try (InputStream in = NovStoryHomeFragment.class.getResourceAsStream("stories.json")) {
            JSONArray a = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                LinearLayout row = new LinearLayout(c);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(0, 24, 0, 24);
                row.addView(text(c, s.getString("title"), 17));
                row.addView(text(c, s.getString("author") + " · " + s.getString("category"), 13));
                row.setOnClickListener(v -> open(s));
                rows.addView(row);
            }
        } catch (Exception e) {
            Log.e(TAG, "读取短故事失败", e);
            rows.addView(text(c, "加载失败", 15));
        }
        list = new ScrollView(c);
        list.addView(rows);
        root.addView(list);
        reader = text(c, "", 16);
        reader.setBackgroundColor(Color.WHITE);
        reader.setVisibility(View.GONE);
        root.addView(reader, new FrameLayout.LayoutParams(-1, -1));
        return root;
    }

    private static TextView text(Context c, String s, float sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.BLACK);
        t.setPadding(32, 8, 32, 8);
        return t;
    }

    private void open(JSONObject s) {
        if (reader == null) return;
        if (NovSdk.config != null && NovSdk.config.debug) Log.d(TAG, "打开短故事: " + s.optString("title"));
        reader.setText(s.optString("title") + "\n" + s.optString("author") + "\n\n" + s.optString("intro"));
        reader.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void destroy() {
        reader = null;
    }

    @Override
    public boolean canBackPress() {
        if (reader == null || reader.getVisibility() != View.VISIBLE) return true;
        reader.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        return false;
    }
}
