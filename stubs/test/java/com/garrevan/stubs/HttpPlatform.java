package com.garrevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud platform's HTTP API (JDK HttpServer on 127.0.0.1). It keeps the state the
 * app reaches over HTTP (profiles, verification codes, groups, rules, shares, feedback, offline
 * messages, files) and shares accounts and appliances with the TCP stand-ins through
 * {@link PlatformStore}. Requests that need a signed-in user are checked against the account's
 * apiKey (headers uid, ts, key = md5(apiKey + ts)); errors are the platform's numeric codes, whose
 * texts the app downloads from {@code /app/error/{appId}/file}.
 */
public class HttpPlatform {
    public static final int CODE_BAD_KEY = 10003;
    public static final int CODE_ACCOUNT_EXISTS = 10010;
    public static final int CODE_NO_ACCOUNT = 10011;
    public static final int CODE_BAD_VALCODE = 10012;
    public static final int CODE_BAD_TOKEN = 10013;
    public static final int CODE_WRONG_PASSWORD = 10014;
    public static final int CODE_BAD_SIGN = 10015;
    public static final int CODE_NO_DEVICE = 10020;
    public static final int CODE_NOT_HOST = 10021;
    public static final int CODE_BAD_PIN = 10022;
    public static final int CODE_SHARE_INVALID = 10076;
    public static final int CODE_NO_GROUP = 10030;
    public static final int CODE_NO_RULE = 10040;
    public static final int CODE_EMPTY = 10050;

    /** Error texts served as the app's error-code file. */
    public static final JSONObject ERRORS = json("{\"10003\":\"登录已失效，请重新登录\",\"10010\":\"该手机号已注册\","
            + "\"10011\":\"账号不存在\",\"10012\":\"验证码错误\",\"10013\":\"验证已过期，请重新获取验证码\","
            + "\"10014\":\"原密码错误\",\"10015\":\"请求签名错误\",\"10020\":\"设备不存在\",\"10021\":\"只有主人可以操作\","
            + "\"10022\":\"设备校验失败\",\"10076\":\"分享已失效\",\"10030\":\"分组不存在\",\"10040\":\"场景不存在\",\"10050\":\"内容不能为空\"}");

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** One request: its path parameters, JSON body and signed-in account. */
    public static class Call {
        public final String method;
        public final String[] params;
        public final JSONObject body;
        public final PlatformStore.Account account;

        Call(String method, String[] params, JSONObject body, PlatformStore.Account account) {
            this.method = method;
            this.params = params;
            this.body = body;
            this.account = account;
        }
    }

    /** A file answer: sent as application/octet-stream with its name in Content-Disposition. */
    public static class FileBody {
        final String name;
        final byte[] bytes;

        public FileBody(String name, byte[] bytes) {
            this.name = name;
            this.bytes = bytes;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean signed;
        final Handler handler;

        Route(String method, String regex, boolean signed, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final PlatformStore store;
    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();

    /** Per uid: profile fields beyond the login account. */
    private final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    /** telephone + "/" + flag → the last code sent. */
    private final Map<String, String> codes = new LinkedHashMap<>();
    /** token → telephone + "/" + flag of the verified code. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    /** Per did: name, order and host. */
    private final Map<String, JSONObject> deviceInfo = new LinkedHashMap<>();
    private final Map<String, String> shares = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> rules = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> offline = new LinkedHashMap<>();
    private final Map<String, JSONObject> messages = new LinkedHashMap<>();
    private final Map<String, FileBody> files = new LinkedHashMap<>();
    private final Map<String, JSONArray> foods = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> board = new LinkedHashMap<>();
    private int boardIds;
    public final List<JSONObject> feedback = new ArrayList<>();
    /** Device lists answered so far. */
    public final java.util.concurrent.atomic.AtomicInteger deviceLists = new java.util.concurrent.atomic.AtomicInteger();
    /** The app version the platform offers. */
    public volatile JSONObject appVersion = json("{\"version\":\"1.0\",\"versionCode\":1,\"note\":\"\",\"url\":\"\",\"versionMd5\":\"\",\"force\":0}");
    private int nextId = 1;

    public HttpPlatform(PlatformStore store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::serve);
        addRoutes();
        server.start();
    }

    /** The base the app's Server.httpServer points at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    /** Serves a file at a path of this server (catalog and resource zips, images, manuals, packages). */
    public synchronized String putFile(String path, String name, byte[] bytes) {
        files.put(path, new FileBody(name, bytes));
        return url() + path;
    }

    /** The code the platform last sent by SMS to this number for this purpose (flag). */
    public synchronized String lastCode(String telephone, int flag) {
        return codes.get(telephone + "/" + flag);
    }

    /** Registers an appliance's listing data for a bound device. */
    public synchronized void describeDevice(String did, String name, String model, String hostUid) throws JSONException {
        deviceInfo.put(did, json("{}").put("name", name).put("model", model).put("host", hostUid).put("order", 0));
    }

    /** Queues an offline message for a user. */
    public synchronized void addOfflineMessage(String uid, JSONObject msg) {
        offline.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg);
    }

    /** An official message the app can fetch by id. */
    public synchronized void addMessage(String id, JSONObject msg) {
        messages.put(id, msg);
    }

    public synchronized JSONObject group(int id) {
        return groups.get(id);
    }

    public synchronized List<JSONObject> rulesOf(String uid) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject r : rules.values()) {
            if (uid.equals(r.optString("uid"))) {
                list.add(r);
            }
        }
        return list;
    }

    /** Stores a scene (rule) for a user as another client of the account would add it; returns its id. */
    public synchronized int putRule(String uid, JSONObject rule) throws JSONException {
        int id = nextId++;
        rules.put(id, new JSONObject(rule.toString()).put("id", id).put("uid", uid));
        return id;
    }

    public synchronized JSONObject deviceInfo(String did) {
        return deviceInfo.get(did);
    }

    public synchronized JSONObject profile(String uid) {
        return profiles.computeIfAbsent(uid, k -> json("{\"nickname\":\"\",\"avatar\":\"\",\"sex\":0}"));
    }

    private void addRoutes() {
        String user = "/v2\\.0/\\d+/user";
        // error codes and app information
        route("GET", "/v2\\.0/app/error/(\\w+)/md5", false, c -> ok().put("md5", PlatformStore.md5(ERRORS.toString())));
        route("GET", "/v2\\.0/app/error/(\\w+)/file", false, c -> new FileBody("errors.json", ERRORS.toString().getBytes(StandardCharsets.UTF_8)));
        route("GET", "/v2\\.0/app/version/(\\w+)", false, c -> ok(appVersion));
        route("POST", "/v2\\.0/app/base", false, c -> ok(appVersion).put("errorMd5", PlatformStore.md5(ERRORS.toString())).put("catalogMd5", ""));
        route("POST", "/v2\\.0/app/feedback/(\\w+)", true, this::feedback);
        route("POST", "/v2\\.0/app/device/feedback/([^/]+)", true, this::feedback);
        route("GET", "/v2\\.0/app/message/([^/]+)", true, c -> found(messages.get(c.params[0]), CODE_EMPTY));
        route("POST", "/v2\\.0/app/offMsgs", true, this::offlineMessages);
        // account
        route("POST", "/v2\\.0/\\d+/valCode/send.*", false, this::sendCode);
        route("POST", "/v2\\.0/\\d+/valCode/verify.*", false, this::verifyCode);
        route("GET", user + "/valid/telephone/(\\w+)", false, c -> store.findAccount(c.params[0]) == null ? ok() : error(CODE_ACCOUNT_EXISTS));
        route("POST", user + "/regist/submit.*", false, this::register);
        route("POST", user + "/password/submit.*", false, this::resetPassword);
        route("GET", user, true, this::queryUser);
        route("PUT", user, true, this::updateUser);
        route("PUT", user + "/password", true, this::updatePassword);
        route("PUT", user + "/telephone.*", true, this::updateTelephone);
        route("PUT", user + "/avatar", true, this::updateAvatar);
        route("GET", user + "/logout", true, c -> ok());
        route("PUT", user + "/logoff", true, this::logoff);
        // devices
        route("GET", "/v2\\.0/app/devices", true, this::devices);
        route("PUT", "/v2\\.0/app/device/([^/]+)", true, this::renameDevice);
        route("POST", "/v2\\.0/app/device/sort", true, this::sortDevices);
        route("GET", "/v2\\.0/app/users/([^/]+)", true, this::deviceUsers);
        route("GET", "/v2\\.0/app/share/([^/]+)", true, this::share);
        route("POST", "/v2\\.0/app/unbind/([^/]+)", true, this::unbind);
        route("POST", "/v2\\.0/app/transfer", true, this::transfer);
        route("POST", "/v2\\.0/app/bind/([^/]+)", true, this::bind);
        route("GET", "/v2\\.0/app/bind/([^/]+)", true, this::acceptShare);
        route("POST", "/v2\\.0/app/reset/([^/]+)", true, this::reset);
        route("GET", "/v2\\.0/app/device/version/([^/]+)", true, this::version);
        // scenes
        route("POST", "/v2\\.0/app/rule/add", true, this::addRule);
        route("GET", "/v2\\.0/app/rules", true, this::queryRules);
        route("PUT", "/v2\\.0/app/rule/(\\d+)", true, this::updateRule);
        route("DELETE", "/v2\\.0/app/rule/(\\d+)", true, this::deleteRule);
        // groups
        route("POST", "/v2\\.0/app/group", true, this::addGroup);
        route("PUT", "/v2\\.0/app/group/(\\d+)", true, this::updateGroup);
        route("DELETE", "/v2\\.0/app/group/(\\d+)", true, this::deleteGroup);
        // adding appliances: the add guide of a model (config type 1 smart-config, /2 AP mode)
        route("GET", "/v2\\.0/app/catalog/(\\w+)(/2)?", false, this::guide);
        // device panels: package md5 check, a fridge's foods, the message board
        route("POST", "/v2\\.0/app/resource/md5.*", false, this::packageMd5);
        route("GET", "(/v2\\.0/app/resource/[^/?]+/[^/?]+).*", true, c -> files.containsKey(c.params[0]) ? files.get(c.params[0]) : error(CODE_EMPTY));
        route("GET", "/v2\\.0/app/food/([^/?]+)", true, this::foods);
        route("GET", "/v2\\.0/app/leaveMsg\\?page=(\\d+)&count=(\\d+)", true, this::leaveMessages);
        route("PUT", "/v2\\.0/app/leaveMsg/(\\d+)", true, this::markLeaveMessageRead);
        // pages and services: mall sign-in, device data (emergency contact), SMS
        server.createContext("/index.php/openapi/rpc/service", this::mallLogin);
        route("GET", "/v2\\.0/device/data/([^/?]+)\\?type=(\\d+)", true, c -> found(deviceData.get(c.params[0] + "/" + c.params[1]), CODE_EMPTY));
        route("POST", "/v2\\.0/device/data/add/([^/?]+)\\?type=(\\d+)", true, c -> {
            deviceData.put(c.params[0] + "/" + c.params[1], json("{}").put("data", c.body));
            return ok();
        });
        // The request is only recorded in sms. No message is sent, whereas the platform delivers
        // it.
        route("POST", "/v2\\.0/sms/send", true, c -> {
            sms.add(c.body.put("uid", c.account.uid));
            return ok();
        });
        // charts and recipes: an attribute's history for a panel's chart and httpRequest
        route("POST", "/v2\\.0/app/history", true, this::history);
        // panel widgets: the weather a test put, a scene's detail from the stored scenes
        route("GET", "/v2\\.0/app/weather", true, c -> found(weather, CODE_EMPTY));
        route("GET", "/v2\\.0/app/scene/(\\d+)", true, this::sceneDetail);
        route("GET", "/v2\\.0/yaokan/request", true, c -> ok().put("id", PlatformStore.md5("yaokan" + c.account.uid).substring(0, 16)));
        route("GET", "/v2\\.0/yaokan/code/([^/]+)/(\\d+)/([^/?]+)", true, this::irLibrary);
        // files put with putFile (catalog and device resource zips, images, manuals, packages)
        route("GET", "([^?]+).*", false, c -> files.get(c.params[0]));
    }

    // ---- device panels ----

    /** Food kept in an appliance (a fridge), as its panel's food list shows it. */
    public synchronized void addFood(String did, String name, int expiresDays) throws JSONException {
        foods.computeIfAbsent(did, k -> new JSONArray()).put(json("{}").put("name", name).put("expires", expiresDays)
                .put("createTime", String.valueOf(System.currentTimeMillis())).put("icon", 1));
    }

    /** A message left on an account's message board (users: who it is for). */
    public synchronized String leaveMessage(String uid, String... users) throws JSONException {
        List<JSONObject> list = board.computeIfAbsent(uid, k -> new ArrayList<>());
        String id = String.valueOf(++boardIds);
        list.add(json("{}").put("id", id).put("ts", String.valueOf(System.currentTimeMillis() / 1000)).put("read", "0")
                .put("imgFileId", "").put("flag", "0").put("users", new JSONArray(java.util.Arrays.asList(users))));
        return id;
    }

    public synchronized List<JSONObject> boardOf(String uid) {
        return board.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    /** md5 of each model's package as served at /app/resource/{modelId}/{version}. */
    private Object packageMd5(Call c) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray models = c.body.optJSONArray("models");
        for (int i = 0; models != null && i < models.length(); i++) {
            JSONObject m = models.getJSONObject(i);
            FileBody f = files.get("/v2.0/app/resource/" + m.optString("modelId") + "/" + m.optString("version"));
            if (f != null) {
                out.put(json("{}").put("modelId", m.optString("modelId"))
                        .put("md5", PlatformStore.hex(java.security.MessageDigest.getInstance("MD5").digest(f.bytes))));
            }
        }
        return ok().put("data", out);
    }

    private Object foods(Call c) throws JSONException {
        if (ownDevice(c, c.params[0]) == null) {
            return error(CODE_NO_DEVICE);
        }
        JSONArray list = foods.get(c.params[0]);
        return ok().put("data", list == null ? new JSONArray() : list);
    }

    private Object leaveMessages(Call c) throws JSONException {
        List<JSONObject> list = boardOf(c.account.uid);
        int page = Integer.parseInt(c.params[0]);
        int count = Integer.parseInt(c.params[1]);
        JSONArray data = new JSONArray();
        for (int i = page * count; i < Math.min(list.size(), (page + 1) * count); i++) {
            data.put(list.get(i));
        }
        return ok().put("data", data);
    }

    private Object markLeaveMessageRead(Call c) throws JSONException {
        for (JSONObject m : boardOf(c.account.uid)) {
            if (m.getString("id").equals(c.params[0])) {
                m.put("read", "1");
                return ok();
            }
        }
        return error(CODE_EMPTY);
    }

    // ---- charts, recipes and weather ----

    /** The weather the platform answers ({now:{temperature,weather_code,weather,aqiDetail{pm2_5}},f1:{day_air_temperature,night_air_temperature}}). */
    private JSONObject weather;

    public synchronized void putWeather(JSONObject weather) throws JSONException {
        this.weather = json("{}").put("data", weather);
    }

    /**
     * The last {@code count} values the account's appliance named {@code name} (names are unique within an account)
     * posted for attribute {@code dvid} (each point {dvid: value}, oldest first) and their maximum.
     */
    private Object history(Call c) throws JSONException {
        String dvid = c.body.optString("dvid");
        int count = c.body.optInt("count", 10);
        JSONArray points = new JSONArray();
        int max = 0;
        for (PlatformStore.DeviceRecord r : store.devicesOf(c.account.uid)) {
            JSONObject info = deviceInfo.get(r.did);
            if (info == null || !info.optString("name").equals(c.body.optString("name"))) {
                continue;
            }
            List<String> values = r.appliance == null ? new ArrayList<>() : r.appliance.history(dvid);
            for (String v : values.subList(Math.max(0, values.size() - count), values.size())) {
                int n = (int) Double.parseDouble(v);
                points.put(json("{}").put(dvid, n));
                max = Math.max(max, n);
            }
        }
        return ok().put("points", points).put("max", max);
    }

    /**
     * Serves a cookbook (recipe) where the app downloads it from Constant.ADMIN_URL (this server):
     * {@code /cookbook/download/executeZip/{id}.zip}, a zip holding its {@code cmd.json}.
     */
    public void putCookbook(String id, JSONObject cmd) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("cmd.json"));
            zip.write(cmd.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        putFile("/cookbook/download/executeZip/" + id + ".zip", id + ".zip", out.toByteArray());
    }

    /** IR code libraries (YAOKAN) by library id (rid): key name (e.g. ar26) → code. */
    private final Map<String, JSONObject> irLibraries = new LinkedHashMap<>();

    public synchronized void putIRLibrary(String rid, JSONObject rcCommand) {
        irLibraries.put(rid, rcCommand);
    }

    /** The library {rid} for the YAOKAN device id the platform gave this account (/yaokan/request); rc_command as text. */
    private Object irLibrary(Call c) throws JSONException {
        JSONObject lib = irLibraries.get(c.params[0]);
        if (lib == null || !c.params[2].equals(PlatformStore.md5("yaokan" + c.account.uid).substring(0, 16))) {
            return error(CODE_EMPTY);
        }
        JSONObject entry = json("{}").put("rid", c.params[0]).put("zip", 1).put("v", 1).put("rc_command", lib.toString());
        return ok().put("rid", c.params[0]).put("data", new JSONArray().put(entry));
    }

    private void route(String method, String regex, boolean signed, Handler handler) {
        routes.add(new Route(method, regex, signed, handler));
    }

    private void serve(HttpExchange ex) throws IOException {
        Object answer;
        try {
            answer = dispatch(ex);
        } catch (Exception e) {
            answer = error(CODE_EMPTY);
        }
        byte[] bytes;
        if (answer instanceof FileBody) {
            bytes = ((FileBody) answer).bytes;
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + ((FileBody) answer).name + "\"");
        } else if (answer == null) {
            bytes = new byte[0];
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        } else {
            bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        }
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String target = query == null ? path : path + "?" + query;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(target);
            if (!r.method.equals(ex.getRequestMethod()) || !m.matches()) {
                continue;
            }
            PlatformStore.Account account = null;
            if (r.signed) {
                account = signedAccount(ex);
                if (account == null) {
                    return error(CODE_BAD_KEY);
                }
            }
            String[] params = new String[m.groupCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = m.group(i + 1);
            }
            byte[] raw = readAll(ex.getRequestBody());
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) {
                return r.handler.handle(new Call(r.method, params, body, account));
            }
        }
        return null;
    }

    private PlatformStore.Account signedAccount(HttpExchange ex) {
        String uid = ex.getRequestHeaders().getFirst("uid");
        String ts = ex.getRequestHeaders().getFirst("ts");
        String key = ex.getRequestHeaders().getFirst("key");
        PlatformStore.Account a = uid == null ? null : store.accountByUid(uid);
        if (a == null || ts == null || !PlatformStore.md5(a.apiKey + ts).equals(key)) {
            return null;
        }
        return a;
    }

    // ---- account ----

    private Object sendCode(Call c) throws JSONException {
        String tel = c.body.optString("telephone");
        String t = tel.length() >= 6 ? tel : "";
        String sign = PlatformStore.md5(t.substring(0, Math.min(3, t.length())) + t.substring(Math.max(0, t.length() - 3))
                + new StringBuilder(t.length() >= 6 ? t.substring(3, t.length() - 3) : "").reverse());
        if (t.isEmpty() || !sign.equals(c.body.optString("sign"))) {
            return error(CODE_BAD_SIGN);
        }
        // The code is six digits with leading zeros (for example 000123) and is kept only for
        // lastCode. This stub sends no SMS, whereas the platform texts the code to the number.
        codes.put(tel + "/" + c.body.optInt("flag"), String.format("%06d", random.nextInt(1000000)));
        return ok();
    }

    private Object verifyCode(Call c) throws JSONException {
        String key = c.body.optString("telephone") + "/" + c.body.optInt("flag");
        String code = codes.get(key);
        if (code == null || !code.equals(c.body.optString("valCode"))) {
            return error(CODE_BAD_VALCODE);
        }
        codes.remove(key);
        String token = store.randomHex(32);
        tokens.put(token, key);
        return ok().put("token", token);
    }

    /** The telephone a token was issued for with the given flag, used once. */
    private String takeToken(String token, int flag) {
        String key = tokens.remove(token);
        return key != null && key.endsWith("/" + flag) ? key.substring(0, key.indexOf('/')) : null;
    }

    private Object register(Call c) throws JSONException {
        String tel = c.body.optString("telephone");
        if (!tel.equals(takeToken(c.body.optString("token"), 1))) {
            return error(CODE_BAD_TOKEN);
        }
        if (store.findAccount(tel) != null) {
            return error(CODE_ACCOUNT_EXISTS);
        }
        PlatformStore.Account a = store.addAccountWithKey(tel, c.body.optString("password"));
        profile(a.uid).put("nickname", c.body.optString("nickname"));
        return ok().put("uid", a.uid);
    }

    private Object resetPassword(Call c) throws JSONException {
        String tel = c.body.optString("telephone");
        PlatformStore.Account a = store.findAccount(tel);
        if (!tel.equals(takeToken(c.body.optString("token"), 2))) {
            return error(CODE_BAD_TOKEN);
        }
        if (a == null) {
            return error(CODE_NO_ACCOUNT);
        }
        a.key = c.body.optString("newPassword");
        return ok();
    }

    private Object queryUser(Call c) throws JSONException {
        JSONObject p = profile(c.account.uid);
        return ok().put("uid", c.account.uid).put("username", c.account.loginName)
                .put("telephone", p.optString("telephone", c.account.loginName)).put("email", "")
                .put("nickname", p.optString("nickname")).put("avatar", p.optString("avatar"))
                .put("sex", p.optInt("sex")).put("birthday", p.optString("birthday")).put("extend", p.optString("extend"));
    }

    private Object updateUser(Call c) throws JSONException {
        JSONObject p = profile(c.account.uid);
        for (String k : new String[]{"nickname", "sex", "birthday", "extend"}) {
            if (c.body.has(k)) {
                p.put(k, c.body.get(k));
            }
        }
        return ok();
    }

    private Object updatePassword(Call c) throws JSONException {
        if (!c.account.key.equals(c.body.optString("password"))) {
            return error(CODE_WRONG_PASSWORD);
        }
        c.account.key = c.body.optString("newPassword");
        return ok();
    }

    private Object updateTelephone(Call c) throws JSONException {
        String tel = c.body.optString("telephone");
        if (!codes.remove(tel + "/4", c.body.optString("valCode"))) {
            return error(CODE_BAD_VALCODE);
        }
        if (store.findAccount(tel) != null) {
            return error(CODE_ACCOUNT_EXISTS);
        }
        store.renameAccount(c.account, tel);
        profile(c.account.uid).put("telephone", tel);
        return ok();
    }

    private Object updateAvatar(Call c) throws JSONException {
        String name = c.account.uid + "_" + c.body.optString("filename");
        byte[] bytes = android.util.Base64.decode(c.body.optString("base64"), android.util.Base64.DEFAULT);
        profile(c.account.uid).put("avatar", putFile("/files/avatar/" + name, name, bytes));
        return ok();
    }

    private Object logoff(Call c) throws JSONException {
        store.removeAccount(c.account.loginName);
        return ok();
    }

    // ---- devices ----

    private Object devices(Call c) throws JSONException {
        deviceLists.incrementAndGet();
        JSONArray devs = new JSONArray();
        for (PlatformStore.DeviceRecord r : store.devicesOf(c.account.uid)) {
            JSONObject info = deviceInfo.get(r.did);
            JSONObject d = json("{}").put("did", r.did).put("online", r.appliance.isCloudOnline() ? 1 : 0)
                    .put("model", r.appliance.model).put("lanPin", r.appliance.lanPin)
                    .put("name", info == null ? r.did : info.optString("name"))
                    .put("order", info == null ? 0 : info.optInt("order"));
            if (info != null) {
                for (String k : new String[]{"modelId", "firm", "product", "model", "resVer", "mac"}) {
                    if (info.has(k)) {
                        d.put(k, info.get(k));
                    }
                }
            }
            devs.put(d);
        }
        JSONArray group = new JSONArray();
        for (JSONObject g : groups.values()) {
            if (c.account.uid.equals(g.optString("uid"))) {
                group.put(json("{}").put("id", g.getInt("id")).put("name", g.getString("name")).put("dids", g.getJSONArray("dids")));
            }
        }
        return ok().put("devs", devs).put("group", group);
    }

    private PlatformStore.DeviceRecord ownDevice(Call c, String did) {
        PlatformStore.DeviceRecord r = store.device(did);
        return r != null && r.owners.contains(c.account.uid) ? r : null;
    }

    private Object renameDevice(Call c) throws JSONException {
        if (ownDevice(c, c.params[0]) == null) {
            return error(CODE_NO_DEVICE);
        }
        String name = c.body.optString("name");
        if (name.isEmpty()) {
            return error(CODE_EMPTY);
        }
        deviceInfo.computeIfAbsent(c.params[0], k -> json("{}")).put("name", name);
        return ok();
    }

    private Object sortDevices(Call c) throws JSONException {
        for (Iterator<String> it = c.body.keys(); it.hasNext(); ) {
            String did = it.next();
            if (ownDevice(c, did) != null) {
                deviceInfo.computeIfAbsent(did, k -> json("{}")).put("order", c.body.getInt(did));
            }
        }
        return ok();
    }

    private String host(String did) {
        PlatformStore.DeviceRecord r = store.device(did);
        return r == null || r.owners.isEmpty() ? null : r.owners.iterator().next();
    }

    private Object deviceUsers(Call c) throws JSONException {
        PlatformStore.DeviceRecord r = ownDevice(c, c.params[0]);
        if (r == null) {
            return error(CODE_NO_DEVICE);
        }
        JSONArray data = new JSONArray();
        String host = host(r.did);
        for (String uid : r.owners) {
            PlatformStore.Account a = store.accountByUid(uid);
            JSONObject p = profile(uid);
            data.put(json("{}").put("uid", uid).put("host", uid.equals(host) ? 1 : 0)
                    .put("nickname", p.optString("nickname")).put("telephone", a == null ? "" : a.loginName)
                    .put("username", a == null ? "" : a.loginName).put("avatar", p.optString("avatar")));
        }
        return ok().put("data", data);
    }

    private Object share(Call c) throws JSONException {
        if (ownDevice(c, c.params[0]) == null) {
            return error(CODE_NO_DEVICE);
        }
        String sk = store.randomHex(32);
        shares.put(sk, c.params[0]);
        return ok().put("sk", sk);
    }

    private Object unbind(Call c) throws JSONException {
        PlatformStore.DeviceRecord r = ownDevice(c, c.params[0]);
        if (r == null) {
            return error(CODE_NO_DEVICE);
        }
        boolean isHost = c.account.uid.equals(host(r.did));
        if (c.body.has("usr")) {
            if (!isHost) {
                return error(CODE_NOT_HOST);
            }
            r.owners.remove(c.body.getString("usr"));
        } else if (c.body.has("host")) {
            if (!isHost || !r.owners.contains(c.body.getString("host"))) {
                return error(CODE_NOT_HOST);
            }
            r.owners.remove(c.account.uid);
            moveToFront(r, c.body.getString("host"));
        } else {
            r.owners.remove(c.account.uid);
        }
        return ok();
    }

    private static void moveToFront(PlatformStore.DeviceRecord r, String uid) {
        List<String> rest = new ArrayList<>(r.owners);
        rest.remove(uid);
        r.owners.clear();
        r.owners.add(uid);
        r.owners.addAll(rest);
    }

    private Object transfer(Call c) throws JSONException {
        PlatformStore.DeviceRecord r = ownDevice(c, c.body.optString("did"));
        if (r == null) {
            return error(CODE_NO_DEVICE);
        }
        String to = c.body.optString("to");
        if (!c.account.uid.equals(host(r.did)) || !r.owners.contains(to)) {
            return error(CODE_NOT_HOST);
        }
        moveToFront(r, to);
        return ok();
    }

    /** A bind or reset sign: the pairing bind key, or the timestamp AES-encrypted with the full LAN pin. */
    private static boolean signOk(Appliance a, String sign, String ts) {
        if (sign == null || ts == null) {
            return false;
        }
        if (sign.equals(PlatformStore.hex(Appliance.bindKey(a.lanPin, ts)))) {
            return true;
        }
        try {
            byte[] key = (a.lanPin + a.lanPin).substring(16, 32).getBytes(StandardCharsets.US_ASCII);
            javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.IvParameterSpec(key));
            return sign.equals(PlatformStore.hex(aes.doFinal(ts.getBytes(StandardCharsets.US_ASCII))));
        } catch (java.security.GeneralSecurityException e) {
            return false;
        }
    }

    private Object bind(Call c) throws JSONException {
        PlatformStore.DeviceRecord r = store.device(c.params[0]);
        if (r == null) {
            return error(CODE_NO_DEVICE);
        }
        if (!signOk(r.appliance, c.body.optString("pin", null), c.body.optString("timestamp", null))) {
            return error(CODE_BAD_PIN);
        }
        r.owners.add(c.account.uid);
        if (!deviceInfo.containsKey(r.did)) {
            // named after its product, listed with its model's package where the platform holds one
            String model = c.body.optString("model", r.appliance.model);
            JSONObject p = product(model);
            describeDevice(r.did, p == null ? r.did : p.optString("name"), p == null ? model : p.optString("model"), host(r.did));
            if (p != null) {
                JSONObject info = deviceInfo.get(r.did).put("modelId", p.optString("modelId")).put("firm", p.optString("firm"))
                        .put("product", p.optString("product"));
                String prefix = "/v2.0/app/resource/" + p.optString("modelId") + "/";
                for (String path : files.keySet()) {
                    if (path.startsWith(prefix)) {
                        info.put("resVer", path.substring(prefix.length()));
                    }
                }
            }
        }
        return ok();
    }

    /** The product of a model (its modelId, or addType + firm + product + model) in the catalogs this platform serves. */
    private JSONObject product(String model) throws JSONException {
        for (Map.Entry<String, FileBody> f : files.entrySet()) {
            if (!f.getKey().matches("/v2\\.0/app/catalog/\\w+/zip")) {
                continue;
            }
            try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                    new java.io.ByteArrayInputStream(f.getValue().bytes))) {
                for (java.util.zip.ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    JSONObject p = e.getName().endsWith(".json")
                            ? product(new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8)).optJSONArray("data"), model) : null;
                    if (p != null) {
                        return p;
                    }
                }
            } catch (IOException e) {
                // not a catalog zip
            }
        }
        return null;
    }

    private static JSONObject product(JSONArray nodes, String model) {
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            JSONObject n = nodes.optJSONObject(i);
            if (model.equals(n.optString("modelId"))
                    || model.equals(n.optString("addType") + n.optString("firm") + n.optString("product") + n.optString("model"))) {
                return n;
            }
            JSONObject p = product(n.optJSONArray("children"), model);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    private Object acceptShare(Call c) {
        String did = shares.remove(c.params[0]);
        if (did == null || store.device(did) == null) {
            return error(CODE_SHARE_INVALID);
        }
        store.device(did).owners.add(c.account.uid);
        return ok();
    }

    private Object reset(Call c) {
        PlatformStore.DeviceRecord r = store.device(c.params[0]);
        if (r == null) {
            return error(CODE_NO_DEVICE);
        }
        if (!signOk(r.appliance, c.body.optString("pin", null), c.body.optString("timestamp", null))) {
            return error(CODE_BAD_PIN);
        }
        r.owners.clear();
        return ok();
    }

    private Object version(Call c) throws JSONException {
        JSONObject info = deviceInfo.get(c.params[0]);
        if (ownDevice(c, c.params[0]) == null || info == null) {
            return error(CODE_NO_DEVICE);
        }
        JSONObject device = json("{}").put("ver", info.optString("ver", "1.0"));
        if (info.has("newVer")) {
            device.put("newVer", info.get("newVer")).put("info", info.optString("verInfo"));
        }
        return ok().put("device", device).put("module", json("{}").put("ver", info.optString("moduleVer", "1.0")));
    }

    // ---- adding appliances ----

    private final Map<String, JSONArray> guides = new LinkedHashMap<>();

    /** Sets the add guide of a model for a config type (1 smart-config, 2 AP mode): pages {index, desc, image}. */
    public synchronized void putGuide(String model, int configType, JSONArray pages) {
        guides.put(model + "/" + configType, pages);
    }

    /** A share token for a device, as its host's app gets from GET /share/{did} (the QR code it shows). */
    public synchronized String shareToken(String did) {
        String sk = store.randomHex(32);
        shares.put(sk, did);
        return sk;
    }

    private Object guide(Call c) throws JSONException {
        JSONArray pages = guides.get(c.params[0] + "/" + (c.params[1] == null ? 1 : 2));
        return pages == null ? error(CODE_EMPTY) : ok().put("data", pages);
    }

    // ---- scenes ----

    private Object addRule(Call c) throws JSONException {
        if (c.body.optString("name").isEmpty()) {
            return error(CODE_EMPTY);
        }
        int id = nextId++;
        rules.put(id, json("{}").put("id", id).put("uid", c.account.uid).put("name", c.body.getString("name"))
                .put("enable", 1).put("fromData", c.body.opt("fromData")).put("toData", c.body.opt("toData")));
        return ok().put("id", id);
    }

    private Object queryRules(Call c) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject r : rulesOf(c.account.uid)) {
            data.put(new JSONObject(r.toString()).put("uid", (Object) null));
        }
        return ok().put("data", data);
    }

    private JSONObject ownRule(Call c) {
        JSONObject r = rules.get(Integer.valueOf(c.params[0]));
        return r != null && c.account.uid.equals(r.optString("uid")) ? r : null;
    }

    private Object updateRule(Call c) throws JSONException {
        JSONObject r = ownRule(c);
        if (r == null) {
            return error(CODE_NO_RULE);
        }
        for (String k : new String[]{"name", "fromData", "toData", "enable"}) {
            if (c.body.has(k)) {
                r.put(k, c.body.get(k));
            }
        }
        return ok();
    }

    private Object deleteRule(Call c) {
        if (ownRule(c) == null) {
            return error(CODE_NO_RULE);
        }
        rules.remove(Integer.valueOf(c.params[0]));
        return ok();
    }

    /** A scene's detail: per appliance the scene sets, its name and the attributes it sets (data[]{name, ad{dvid: value}}). */
    private Object sceneDetail(Call c) throws JSONException {
        JSONObject r = ownRule(c);
        if (r == null) {
            return error(CODE_NO_RULE);
        }
        Map<String, JSONObject> byDevice = new LinkedHashMap<>();
        JSONArray to = r.optJSONArray("toData");
        for (int i = 0; to != null && i < to.length(); i++) {
            String did = to.getJSONObject(i).optString("did");
            if (!byDevice.containsKey(did)) {
                JSONObject info = deviceInfo.get(did);
                byDevice.put(did, json("{}").put("name", info == null ? did : info.optString("name")).put("ad", json("{}")));
            }
            byDevice.get(did).getJSONObject("ad").put(to.getJSONObject(i).optString("dvid"), to.getJSONObject(i).opt("value"));
        }
        return ok().put("data", new JSONArray(byDevice.values()));
    }

    // ---- groups ----

    private Object addGroup(Call c) throws JSONException {
        if (c.body.optString("name").isEmpty()) {
            return error(CODE_EMPTY);
        }
        int id = nextId++;
        groups.put(id, json("{}").put("id", id).put("uid", c.account.uid).put("name", c.body.getString("name"))
                .put("dids", c.body.optJSONArray("dids") == null ? new JSONArray() : c.body.getJSONArray("dids")));
        return ok().put("id", id);
    }

    private JSONObject ownGroup(Call c) {
        JSONObject g = groups.get(Integer.valueOf(c.params[0]));
        return g != null && c.account.uid.equals(g.optString("uid")) ? g : null;
    }

    private Object updateGroup(Call c) throws JSONException {
        JSONObject g = ownGroup(c);
        if (g == null) {
            return error(CODE_NO_GROUP);
        }
        if (c.body.has("name")) {
            g.put("name", c.body.getString("name"));
        }
        if (c.body.has("dids")) {
            g.put("dids", c.body.getJSONArray("dids"));
        }
        return ok();
    }

    private Object deleteGroup(Call c) throws JSONException {
        if (ownGroup(c) == null) {
            return error(CODE_NO_GROUP);
        }
        groups.remove(Integer.valueOf(c.params[0]));
        return ok();
    }

    // ---- tools ----

    private Object feedback(Call c) throws JSONException {
        if (c.body.optString("content").trim().isEmpty()) {
            return error(CODE_EMPTY);
        }
        feedback.add(c.body.put("uid", c.account.uid).put("target", c.params[0]));
        return ok();
    }

    private Object offlineMessages(Call c) throws JSONException {
        List<JSONObject> queue = offline.computeIfAbsent(c.account.uid, k -> new ArrayList<>());
        int count = Math.min(c.body.optInt("count", 50), queue.size());
        JSONArray data = new JSONArray();
        for (int i = 0; i < count; i++) {
            data.put(queue.remove(0));
        }
        return ok().put("data", data).put("rest", queue.size());
    }

    // ---- pages and services (mall, device data, SMS) ----

    /** Per did + "/" + type: the device data the app stored (type 1: emergency contact). */
    private final Map<String, JSONObject> deviceData = new LinkedHashMap<>();
    /** SMS the platform was asked to send: telephone, templateId, uid. */
    public final List<JSONObject> sms = new ArrayList<>();
    /** The mall's sign key (the app's GalanzMallLoginRequest signs with it). */
    public static final String MALL_SIGN_KEY = "YOUR_SIGN_KEY";

    /** Stores device data as the app's POST /device/data/add does. */
    public synchronized void putDeviceData(String did, int type, JSONObject data) throws JSONException {
        deviceData.put(did + "/" + type, json("{}").put("data", data));
    }

    /**
     * The mall's RPC (form POST, method member.autologin): checks the signature (MD5 of the
     * upper-case MD5 of the sorted key+value pairs and the sign key) and opens a session.
     */
    private void mallLogin(HttpExchange ex) throws IOException {
        Map<String, String> form = new java.util.TreeMap<>();
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(java.net.URLDecoder.decode(kv[0], "UTF-8"), java.net.URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (!e.getKey().equals("sign")) {
                content.append(e.getKey()).append(e.getValue());
            }
        }
        String sign = PlatformStore.md5(PlatformStore.md5(content.toString()).toUpperCase() + MALL_SIGN_KEY).toUpperCase();
        String answer;
        if ("member.autologin".equals(form.get("method")) && sign.equals(form.get("sign"))) {
            answer = "{\"response\":{\"success\":1,\"session_id\":\"" + PlatformStore.md5(form.get("content") + form.get("timestamp")) + "\"}}";
        } else {
            answer = "{\"response\":{\"success\":0}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- helpers ----

    private static Object found(JSONObject o, int code) throws JSONException {
        return o == null ? error(code) : ok(o);
    }

    static JSONObject ok() {
        return json("{\"code\":0}");
    }

    static JSONObject ok(JSONObject fields) throws JSONException {
        JSONObject r = ok();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            r.put(k, fields.opt(k));
        }
        return r;
    }

    static JSONObject error(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
