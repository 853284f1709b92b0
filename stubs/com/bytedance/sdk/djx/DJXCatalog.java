/* Stand-in for the drama content SDK (not the real SDK): the data service over the catalogue file
   dramas.json shipped beside it, with the user's favourites and watch history kept in memory. */
package com.bytedance.sdk.djx;

import android.util.Log;
import com.bytedance.sdk.djx.model.DJXDrama;
import com.bytedance.sdk.djx.model.DJXError;
import com.bytedance.sdk.djx.model.DJXOthers;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;

final class DJXCatalog implements IDJXService {
    private static final String TAG = "DJXService";
    private static final Comparator<DJXDrama> NEWEST = (a, b) -> Long.compare(b.createTime, a.createTime);
    private final List<JSONObject> items = new ArrayList<>();
    /** drama id -> {episode, time}, oldest first */
    private final Map<Long, long[]> favors = new LinkedHashMap<>();
    /** drama id -> last episode watched, oldest first */
    private final Map<Long, Integer> history = new LinkedHashMap<>();

    DJXCatalog() {
        try (InputStream in = DJXCatalog.class.getResourceAsStream("dramas.json")) {
            JSONArray a = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < a.length(); i++) {
                items.add(a.getJSONObject(i));
            }
        } catch (Exception e) {
            Log.e(TAG, "读取短剧目录失败", e);
        }
    }

    /** A fresh copy of the drama with the user's favourite state, or null when unknown. */
    DJXDrama drama(long id) {
        for (JSONObject o : items) {
            if (o.optLong("id") == id) {
                return make(o);
            }
        }
        return null;
    }

    List<DJXDrama> all() {
        List<DJXDrama> list = new ArrayList<>();
        for (JSONObject o : items) {
            list.add(make(o));
        }
        return list;
    }

    /** An episode was shown in a detail page. */
    void watched(long id, int episode) {
        history.remove(id);
        history.put(id, episode);
    }

    private DJXDrama make(JSONObject o) {
        DJXDrama d = new DJXDrama();
        try {
            for (Field f : DJXDrama.class.getFields()) {
                String k = f.getName();
                if (!o.has(k)) continue;
                Class<?> t = f.getType();
                if (t == long.class) f.setLong(d, o.getLong(k));
                else if (t == int.class) f.setInt(d, o.getInt(k));
                else if (t == boolean.class) f.setBoolean(d, o.getBoolean(k));
                else f.set(d, o.getString(k));
            }
        } catch (Exception e) {
            throw new IllegalStateException("短剧数据有误: " + o, e);
        }
        long[] favor = favors.get(d.id);
        if (favor != null) {
            d.isFavor = true;
            d.favoriteTime = favor[1];
            d.favoriteCount++;
        }
        return d;
    }

    /** Answers on the main looper: an error while the SDK has not started or when work throws. */
    private void answer(IDJXCallback<?> callback, String what, Runnable work) {
        DJXSdk.post(() -> {
            if (DJXSdk.config != null && DJXSdk.config.debug) Log.d(TAG, what);
            if (!DJXSdk.isStartSuccess()) {
                callback.onError(new DJXError(-3, "短剧SDK未启动"));
                return;
            }
            try {
                work.run();
            } catch (RuntimeException e) {
                Log.e(TAG, what + " 失败", e);
                callback.onError(new DJXError(-4, String.valueOf(e.getMessage())));
            }
        });
    }

    /** page from 1; count <= 0 gives the whole list */
    private static void page(List<DJXDrama> list, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        int total = list.size();
        int size = count > 0 ? count : Math.max(total, 1);
        int from = Math.min((Math.max(page, 1) - 1) * size, total);
        int to = Math.min(from + size, total);
        callback.onSuccess(new ArrayList<>(list.subList(from, to)), new DJXOthers(to < total, total));
    }

    @Override
    public void requestAllDrama(int page, int count, boolean order, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "requestAllDrama", () -> {
            List<DJXDrama> list = all();
            if (order) Collections.sort(list, NEWEST);
            page(list, page, count, callback);
        });
    }

    @Override
    public void requestAllDramaByRecommend(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "requestAllDramaByRecommend", () -> page(recommended(), page, count, callback));
    }

    List<DJXDrama> recommended() {
        List<DJXDrama> list = all();
        Collections.sort(list, (a, b) -> Integer.compare(b.favoriteCount, a.favoriteCount));
        return list;
    }

    @Override
    public void requestDrama(List<Long> ids, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "requestDrama " + ids, () -> {
            List<DJXDrama> list = new ArrayList<>();
            for (Long id : ids) {
                DJXDrama d = id == null ? null : drama(id);
                if (d != null) list.add(d);
            }
            page(list, 1, 0, callback);
        });
    }

    @Override
    public void requestDramaByCategory(String category, int page, int count, int order, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "requestDramaByCategory " + category, () -> {
            List<DJXDrama> list = new ArrayList<>();
            for (DJXDrama d : all()) {
                if (d.type.equals(category)) list.add(d);
            }
            if (order == 1) Collections.sort(list, NEWEST);
            page(list, page, count, callback);
        });
    }

    @Override
    public void requestDramaCategoryList(IDJXCallback<List<String>> callback) {
        answer(callback, "requestDramaCategoryList", () -> {
            LinkedHashSet<String> types = new LinkedHashSet<>();
            for (JSONObject o : items) {
                types.add(o.optString("type"));
            }
            callback.onSuccess(new ArrayList<>(types), new DJXOthers(false, types.size()));
        });
    }

    @Override
    public void searchDrama(String query, boolean isFuzzy, int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "searchDrama " + query, () -> {
            if (query == null || query.trim().isEmpty()) {
                callback.onError(new DJXError(-5, "搜索词为空"));
                return;
            }
            String q = query.trim().toLowerCase();
            List<DJXDrama> list = new ArrayList<>();
            for (DJXDrama d : all()) {
                String title = d.title.toLowerCase();
                if (isFuzzy ? title.contains(q) : title.equals(q)) list.add(d);
            }
            page(list, page, count, callback);
        });
    }

    @Override
    public void getDramaHistory(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "getDramaHistory", () -> {
            List<DJXDrama> list = new ArrayList<>();
            for (Map.Entry<Long, Integer> e : history.entrySet()) {
                DJXDrama d = drama(e.getKey());
                d.index = e.getValue();
                list.add(0, d);
            }
            page(list, page, count, callback);
        });
    }

    @Override
    public void getFavorList(int page, int count, IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "getFavorList", () -> {
            List<DJXDrama> list = new ArrayList<>();
            for (Map.Entry<Long, long[]> e : favors.entrySet()) {
                DJXDrama d = drama(e.getKey());
                d.index = (int) e.getValue()[0];
                list.add(0, d);
            }
            page(list, page, count, callback);
        });
    }

    @Override
    public void favorDrama(long dramaId, int index, boolean isFavor, IDJXCallback<Object> callback) {
        answer(callback, "favorDrama " + dramaId + " " + isFavor, () -> {
            if (drama(dramaId) == null) {
                callback.onError(new DJXError(-6, "短剧不存在: " + dramaId));
                return;
            }
            favors.remove(dramaId);
            if (isFavor) favors.put(dramaId, new long[]{index, System.currentTimeMillis()});
            callback.onSuccess(drama(dramaId), null);
        });
    }

    @Override
    public void clearDramaHistory(IDJXCallback<List<DJXDrama>> callback) {
        answer(callback, "clearDramaHistory", () -> {
            history.clear();
            callback.onSuccess(new ArrayList<>(), new DJXOthers(false, 0));
        });
    }
}
