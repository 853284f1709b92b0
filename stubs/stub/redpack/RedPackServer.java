/* Stand-in for the red packet server (not the real one): the DramaRedPackApi endpoints on 127.0.0.1, tasks kept in memory. */
package stub.redpack;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Serves the red packet endpoints on loopback, with tasks held in memory and each request answered
 * under the instance lock; every response is HTTP 200, with the outcome in the JSON code field.
 * start returns the bearer token's open task or creates one. report-progress caps progress at 80
 * in stage one, and coins at the reported value and at 300 × progress / 100 (80 gives 240), then
 * switches to stage two at 80. Each unused watch-ad requestToken adds up to 10, so two ads
 * complete the task at 100. claim reads taskId from the query string, pays 300 and frees the token
 * for a new task.
 */
public class RedPackServer {
    public static final int TOTAL_AMOUNT = 300;       // 每个任务的总金币
    public static final double STAGE_ONE_MAX = 80;    // 第一阶段进度上限
    public static final double WATCH_AD_STEP = 10;    // 每看一次广告增加的进度
    private static final String PREFIX = "/api/user/drama-redpack/";

    private static class Task {
        String id, token, stage = "STAGE_1", status = "IN_PROGRESS";
        double progress;
        int coins;
    }

    private final Map<String, Task> openByToken = new HashMap<>();  // 每个token一个未领取的任务
    private final Map<String, Task> byId = new HashMap<>();
    private final Set<String> usedRequestTokens = new HashSet<>();
    private HttpServer server;
    private int nextId;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject reply;
        try {
            synchronized (this) { reply = answer(ex); }
        } catch (RuntimeException e) {
            reply = reply(400, "参数错误: " + e.getMessage(), null);
        }
        byte[] out = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private JSONObject answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (!"POST".equals(ex.getRequestMethod())) return reply(405, "只支持POST", null);
        if (token.isEmpty()) return reply(401, "缺少Token", null);
        if (path.equals("start")) {
            Task t = openByToken.get(token);
            if (t == null) {
                t = new Task();
                t.id = "task_" + (++nextId);
                t.token = token;
                openByToken.put(token, t);
                byId.put(t.id, t);
            }
            return reply(200, "success", state(t));
        }
        JSONObject body = path.equals("claim") ? query(ex.getRequestURI().getRawQuery()) : readJson(ex);
        Task t = byId.get(body.getString("taskId"));
        if (t == null || !t.token.equals(token)) return reply(404, "任务不存在", null);
        switch (path) {
            case "report-progress":
                Double reported = body.getDouble("currentProgress");
                if (reported == null) return reply(400, "缺少currentProgress", null);
                if (t.stage.equals("STAGE_1")) {
                    t.progress = Math.max(0, Math.min(STAGE_ONE_MAX, reported));
                    t.coins = Math.max(0, Math.min(body.getIntValue("accumulatedCoins"), coinsAt(t.progress)));
                    if (t.progress >= STAGE_ONE_MAX) t.stage = "STAGE_2";
                }
                return reply(200, "success", state(t));
            case "watch-ad":
                String requestToken = body.getString("requestToken");
                if (!t.stage.equals("STAGE_2")) return reply(400, "当前阶段不能观看广告", null);
                if (requestToken == null || requestToken.isEmpty()) return reply(400, "缺少requestToken", null);
                if (!usedRequestTokens.add(requestToken)) return reply(409, "该广告已计入", null);
                double step = Math.min(WATCH_AD_STEP, 100 - t.progress);
                t.progress += step;
                t.coins = coinsAt(t.progress);
                if (t.progress >= 100) t.stage = t.status = "COMPLETED";
                JSONObject data = state(t);
                data.put("progressIncrement", step);
                return reply(200, "success", data);
            case "claim":
                if (t.status.equals("CLAIMED")) return reply(400, "红包已领取", null);
                if (!t.status.equals("COMPLETED")) return reply(400, "任务未完成", null);
                t.status = "CLAIMED";
                openByToken.remove(token);
                JSONObject paid = new JSONObject();
                paid.put("taskId", t.id);
                paid.put("claimedAmount", TOTAL_AMOUNT);
                return reply(200, "success", paid);
            default:
                return reply(404, "接口不存在", null);
        }
    }

    private static int coinsAt(double progress) { return (int) (TOTAL_AMOUNT * progress / 100); }

    private static JSONObject state(Task t) {
        boolean done = t.status.equals("COMPLETED");
        JSONObject d = new JSONObject(true);
        d.put("taskId", t.id);
        d.put("totalAmount", TOTAL_AMOUNT);
        d.put("currentProgress", t.progress);
        d.put("currentStage", t.stage);
        d.put("accumulatedCoins", t.coins);
        d.put("status", t.status);
        d.put("isCompleted", done);
        d.put("canClaim", done);
        return d;
    }

    private static JSONObject reply(int code, String message, JSONObject data) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("message", message);
        r.put("data", data);
        return r;
    }

    private static JSONObject readJson(HttpExchange ex) {
        Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject body = s.hasNext() ? JSON.parseObject(s.next()) : null;
        return body != null ? body : new JSONObject();
    }

    private static JSONObject query(String raw) throws IOException {
        JSONObject q = new JSONObject();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }
}
