/*
 * Stand-in for the app's backend: the rules and the in-memory state behind StubServer. Users, wallets, cards
 * ("局"), chat rooms, the video check, recharge orders, invites, withdrawals and support messages. Billing is not
 * rebuilt: an order stays PENDING until something outside (a test) sets its status to PAID; the next read of the
 * order then does what a payment means. Durations and the open-city threshold are public settings.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {

    // Settings (seconds, people) that tests may lower.
    public static int chatSeconds = 600, callSeconds = 30, choiceSeconds = 30, freeSeconds = 300, lockSeconds = 600;
    public static int openMale = 15, openFemale = 15;

    static final int FEE = 20, DRAIN = 4, NEED = 11;
    private static final Pattern CONTACT = Pattern.compile("\\d[\\d\\s-]{5,}\\d|微信|wx|vx|qq", Pattern.CASE_INSENSITIVE);

    public static class User {
        int id, age, inviterId, xCount;
        String nickname, gender, city, password, inviteCode, gps = "", status = "ACTIVE";
        double total, frozen, promote, pending;
        boolean recharged;
        final List<JSONObject> withdrawals = new ArrayList<>(), support = new ArrayList<>();

        double withdrawable() { return total - frozen; }
    }

    public static class Card {
        int id, pub, part, stage, pubCount, cancelledBy, lockUser;
        String city, content, endTime, gps, status = "OPEN", result = "", phase = "";
        String meetPub = "NONE", meetPart = "NONE";
        long end, deadline, meetDeadline, lockUntil;
        double drain;
        boolean meetSettled;
        final List<JSONObject> messages = new ArrayList<>();
        final Set<Integer> started = new HashSet<>();
        final Map<Integer, String> choices = new HashMap<>();
        final Map<Integer, byte[]> frames = new HashMap<>();

        int other(int uid) { return uid == pub ? part : pub; }
    }

    public static class Order {
        public String status = "PENDING";
        int userId, cardId;
        long created;
    }

    public static final Map<Integer, User> users = new LinkedHashMap<>();
    public static final Map<Integer, Card> cards = new LinkedHashMap<>();
    public static final Map<String, Order> orders = new HashMap<>();
    private static int nextUser = 10001, nextCard = 1, nextMsg = 1, nextOrder = 1;

    static JSONObject ok() throws Exception { return new JSONObject().put("code", 200); }

    static JSONObject error(int code, String message) throws Exception { return new JSONObject().put("code", code).put("message", message); }

    static long now() { return System.currentTimeMillis(); }

    public static String time(long ms) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms)); }

    static int left(long until) { return (int) Math.min(Integer.MAX_VALUE, Math.max(0, (until - now()) / 1000)); }

    /** Answers one request: a JSONObject (its code is the HTTP status), PNG/JPEG bytes, or null for 204. */
    static synchronized Object handle(String method, String path, Map<String, String> q, byte[] raw) throws Exception {
        JSONObject b = method.equals("POST") && raw.length > 0 && raw[0] == '{'
                ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        String[] seg = path.split("/");
        String last = seg[seg.length - 1];
        cards.values().forEach(Backend::tick);
        // A trailing id (user, order, invite code) is cut off the route; lower-case endings such as /send stay.
        switch (method + " " + (seg.length > 3 && !last.matches("[a-z]+") ? "/" + seg[1] + "/" + seg[2] : path)) {
            case "POST /api/register": return register(b);
            case "POST /api/login": {
                User u = users.get(b.optInt("user_id"));
                return u != null && u.password.equals(b.optString("password")) ? ok() : error(401, "ID或密码不对");
            }
            case "POST /api/change-password": {
                User u = users.get(b.optInt("user_id"));
                if (u == null || !u.password.equals(b.optString("old_password"))) return error(403, "旧密码不对");
                if (b.optString("new_password").isEmpty()) return error(400, "新密码不能为空");
                u.password = b.optString("new_password");
                return ok();
            }
            case "POST /api/delete-account":
                return users.remove(b.optInt("user_id")) != null ? ok() : error(404, "账号不存在");
            case "GET /api/cities": return ok().put("open_cities", new JSONArray(openCities()));
            case "GET /api/get-wallet": return wallet(Integer.parseInt(last));
            case "POST /api/publish": return publish(b);
            case "GET /api/get-cards": return cardList(Integer.parseInt(last), q.getOrDefault("city", "全部"), q.getOrDefault("maxKm", "0"));
            case "POST /api/join": return join(users.get(b.optInt("user_id")), cards.get(b.optInt("card_id")));
            case "GET /api/session": {
                int uid = Integer.parseInt(last);
                for (Card c : cards.values()) {
                    if ((c.pub == uid || c.part == uid) && running(c)) return ok().put("card_id", c.id).put("stage", c.stage);
                }
                return ok().put("card_id", 0).put("stage", 0);
            }
            case "GET /api/get-my-aa": return myAA(Integer.parseInt(last));
            case "POST /api/cancel-publish": return cancelPublish(b);
            case "POST /api/cancel-meet": return cancelMeet(b);
            case "POST /api/meet-feedback": return meetFeedback(b);
            case "POST /api/recharge-order": return rechargeOrder(b);
            case "GET /api/recharge-order": return readOrder(last);
            case "GET /api/invite-info": return inviteInfo(Integer.parseInt(last));
            case "GET /api/invite-qr": return qr("https://app-server.example/invite/" + last);
            case "POST /api/withdraw": return withdraw(b);
            case "GET /api/withdraw-list": {
                User u = users.get(Integer.parseInt(last));
                if (u == null) return error(404, "账号不存在");
                JSONArray arr = new JSONArray();
                for (int i = u.withdrawals.size() - 1; i >= 0; i--) arr.put(u.withdrawals.get(i));
                return ok().put("records", arr);
            }
            case "GET /api/support": {
                User u = users.get(Integer.parseInt(last));
                return u == null ? error(404, "账号不存在") : ok().put("messages", new JSONArray(u.support));
            }
            case "POST /api/support/send": {
                User u = users.get(b.optInt("user_id"));
                if (u == null || b.optString("content").trim().isEmpty()) return error(400, "内容不能为空");
                u.support.add(new JSONObject().put("from", "user").put("content", b.optString("content")).put("time", time(now())));
                return ok();
            }
        }
        // Chat room and video check: the caller must be one of the card's two sides.
        int uid = q.containsKey("user_id") ? Integer.parseInt(q.get("user_id")) : b.optInt("user_id");
        Card c = cards.get(q.containsKey("card_id") ? Integer.parseInt(q.get("card_id")) : b.optInt("card_id"));
        if (c == null || uid == 0 || (c.pub != uid && c.part != uid)) return error(403, "你不在这个房间里");
        switch (method + " " + path) {
            case "GET /api/chat/pull": {
                JSONArray msgs = new JSONArray();
                long after = Long.parseLong(q.getOrDefault("after", "0"));
                for (JSONObject m : c.messages) if (m.getLong("msg_id") > after) msgs.put(m);
                return ok().put("status", c.status).put("stage", c.stage).put("left_sec", left(c.deadline))
                        .put("role", uid == c.pub ? "publisher" : "participant").put("pub_count", c.pubCount)
                        .put("need", NEED).put("messages", msgs);
            }
            case "POST /api/chat/send": return send(c, uid, b.optString("content").trim());
            case "GET /api/video/state":
                return ok().put("stage", c.stage).put("status", c.status).put("phase", c.phase)
                        .put("left_sec", left(c.deadline)).put("result", c.result);
            case "POST /api/video/start":
                if (c.stage != 2 || !"WAIT_START".equals(c.phase)) return error(400, "现在不能开始视频");
                c.started.add(uid);
                if (c.started.size() == 2) { c.phase = "CALL"; c.deadline = now() + callSeconds * 1000L; }
                return ok();
            case "POST /api/video/choice": return choose(c, uid, b.optString("choice"));
            case "POST /api/video/frame":
                c.frames.put(uid, raw);
                return ok();
            case "GET /api/video/frame": return c.frames.get(c.other(uid));
        }
        return error(404, "没有这个接口");
    }

    // ======================== accounts ========================
    static JSONObject register(JSONObject b) throws Exception {
        String nickname = b.optString("nickname").trim(), gender = b.optString("gender"), city = b.optString("city");
        if (nickname.isEmpty() || city.isEmpty() || b.optString("password").isEmpty() || b.optInt("age") <= 0
                || !(gender.equals("男") || gender.equals("女"))) return error(400, "注册信息不完整");
        int inviter = 0;
        String code = b.optString("invite_code").trim();
        if (!code.isEmpty()) {
            for (User u : users.values()) if (u.inviteCode.equalsIgnoreCase(code)) inviter = u.id;
            if (inviter == 0) return error(400, "邀请码不存在");
        }
        User u = new User();
        u.id = nextUser++;
        u.nickname = nickname;
        u.age = b.optInt("age");
        u.gender = gender;
        u.city = city;
        u.password = b.optString("password");
        u.inviterId = inviter;
        u.inviteCode = Integer.toString(u.id * 7919 + 1296, 36).toUpperCase();
        users.put(u.id, u);
        return ok().put("user_id", u.id);
    }

    static List<String> openCities() {
        Map<String, int[]> count = new LinkedHashMap<>();
        for (User u : users.values()) count.computeIfAbsent(u.city, k -> new int[2])[u.gender.equals("男") ? 0 : 1]++;
        List<String> open = new ArrayList<>();
        count.forEach((city, n) -> { if (n[0] >= openMale && n[1] >= openFemale) open.add(city); });
        return open;
    }

    static JSONObject wallet(int uid) throws Exception {
        User u = users.get(uid);
        if (u == null) return error(404, "账号不存在");
        JSONArray mine = new JSONArray();
        for (Card c : cards.values()) {
            if (c.pub == uid && c.status.equals("OPEN")) mine.put(new JSONObject().put("card_type", "发布卡").put("card_id", c.id));
        }
        return ok().put("wallet", new JSONObject().put("city", u.city).put("gender", u.gender).put("total", u.total)
                .put("withdrawable", u.withdrawable()).put("balance", u.promote).put("pending_amount", u.pending)
                .put("x_count", u.xCount).put("status", u.status)).put("cards", mine);
    }

    // ======================== cards ========================
    static JSONObject publish(JSONObject b) throws Exception {
        User u = users.get(b.optInt("user_id"));
        if (u == null) return error(404, "账号不存在");
        String city = b.optString("city");
        if (!openCities().contains(city)) return error(400, "「" + city + "」还没开城");
        if (b.optString("content").trim().isEmpty()) return error(400, "内容不能为空");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   // the app sends end_time in UTC
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long end = utc.parse(b.optString("end_time")).getTime();
        if (end <= now()) return error(400, "结束时间要晚于现在");
        if (u.withdrawable() < FEE) return error(400, "底仓不足，先充 20 个水蜜桃再来发布吧");
        Card c = new Card();
        c.id = nextCard++;
        c.pub = u.id;
        c.city = city;
        c.content = b.optString("content").trim();
        c.endTime = b.optString("end_time");
        c.end = end;
        c.gps = u.gps = b.optString("gps");
        u.frozen += FEE;
        cards.put(c.id, c);
        return ok().put("card_id", c.id);
    }

    static JSONObject cardList(int uid, String city, String maxKm) throws Exception {
        User me = users.get(uid);
        if (me == null) return error(404, "账号不存在");
        int km = Integer.parseInt(maxKm);
        JSONArray arr = new JSONArray();
        for (Card c : cards.values()) {
            User pub = users.get(c.pub);
            if (!c.status.equals("OPEN") || c.pub == uid || pub == null) continue;
            if (!city.isEmpty() && !city.equals("全部") && !city.equals(c.city)) continue;
            if (km > 0 && me.gps.contains(",") && c.gps.contains(",") && distance(me.gps, c.gps) > km) continue;
            arr.put(new JSONObject().put("card_id", c.id).put("city", c.city).put("content", c.content)
                    .put("end_time", c.endTime).put("nickname", pub.nickname).put("publisher_age", pub.age).put("gps", c.gps));
        }
        return ok().put("cards", arr);
    }

    static double distance(String a, String b) {
        String[] p = a.split(","), r = b.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(p[0])), lat2 = Math.toRadians(Double.parseDouble(r[0]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(r[1]) - Double.parseDouble(p[1]));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static JSONObject join(User u, Card c) throws Exception {
        if (u == null || c == null) return error(400, "局或账号不存在");
        if (!c.status.equals("OPEN")) return error(400, "这个局已经有人参与或结束了");
        if (c.pub == u.id) return error(400, "不能参与自己发布的局");
        if (c.lockUser != 0 && c.lockUser != u.id && c.lockUntil > now()) return error(400, "这个局正被别人锁定，稍后再试");
        if (u.withdrawable() < FEE) return error(402, "底仓不足");
        u.frozen += FEE;
        c.part = u.id;
        c.status = "ENGAGED";
        c.stage = 1;
        c.deadline = now() + chatSeconds * 1000L;
        if (u.recharged) {
            c.drain = DRAIN;
            users.get(c.pub).pending += DRAIN;
        }
        return ok();
    }

    static boolean running(Card c) {
        return c.status.equals("ENGAGED") || (c.status.equals("CLOSED") && c.stage == 3);
    }

    /** Applies what time has done to a card: expiry, the end of each stage and phase, the meet settlement. */
    static void tick(Card c) {
        long t = now();
        if (c.status.equals("OPEN") && c.end <= t) finish(c, "VOID", false, false);
        else if (c.status.equals("ENGAGED") && c.deadline <= t && c.stage == 1) finish(c, "FAIL", false, false);
        else if (c.status.equals("ENGAGED") && c.deadline <= t && c.phase.equals("CALL")) {
            c.phase = "CHOICE";
            c.deadline = t + choiceSeconds * 1000L;
        } else if (c.status.equals("ENGAGED") && c.deadline <= t && c.phase.equals("CHOICE")) settle(c, true);
        else if (c.status.equals("CLOSED") && c.stage == 3 && c.deadline <= t) c.stage = 4;
        if (c.result.equals("SUCCESS") && !c.meetSettled && c.meetDeadline <= t) c.meetSettled = true;
    }

    /** Ends a card: each side's fee is spent when banned, else given back; unreleased drain income is dropped. */
    static void finish(Card c, String result, boolean banPub, boolean banPart) {
        c.status = "DEAD";
        c.result = result;
        release(c.pub, banPub);
        if (c.part != 0) release(c.part, banPart);
        User pub = users.get(c.pub);
        if (pub != null) pub.pending -= c.drain;
    }

    static void release(int uid, boolean spend) {
        User u = users.get(uid);
        if (u == null) return;
        u.frozen -= FEE;
        if (spend) {
            u.total -= FEE;
            u.status = "BANNED";
        }
    }

    static JSONObject send(Card c, int uid, String content) throws Exception {
        if (content.isEmpty()) return error(400, "内容不能为空");
        if (!running(c)) return error(400, "聊天室已经关闭啦");
        if (c.stage == 2) return error(400, "视频核验中，先去视频吧").put("stage", 2);
        if (c.stage == 1 && CONTACT.matcher(content).find()) {
            return error(400, "聊天室里不能发联系方式哦，视频同意后再交换吧").put("blocked", true);
        }
        c.messages.add(new JSONObject().put("msg_id", nextMsg++).put("user_id", uid).put("content", content));
        if (c.stage == 1 && uid == c.pub && ++c.pubCount >= NEED) {
            c.stage = 2;
            c.phase = "WAIT_START";
        }
        return ok().put("stage", c.stage);
    }

    // ======================== video check ========================
    static JSONObject choose(Card c, int uid, String choice) throws Exception {
        if (c.stage != 2 || !c.status.equals("ENGAGED")) return error(400, "现在不能选择");
        if (choice.equals("REJECT")) {
            finish(c, "FAIL", false, false);
            return ok();
        }
        if (!choice.equals("AGREE") && !choice.equals("FAKE")) return error(400, "选择不对");
        c.choices.put(uid, choice);
        if (c.choices.size() == 2) settle(c, false);
        return ok();
    }

    /** Both have chosen, or the choice time ran out: a fake report bans the reported side, two AGREEs succeed. */
    static void settle(Card c, boolean timeout) {
        boolean pubReports = "FAKE".equals(c.choices.get(c.pub)), partReports = "FAKE".equals(c.choices.get(c.part));
        if (pubReports && partReports) finish(c, "BAN_BOTH", true, true);
        else if (pubReports) finish(c, "BAN_PARTICIPANT", false, true);
        else if (partReports) finish(c, "BAN_PUBLISHER", true, false);
        else if (timeout) finish(c, "VOID", false, false);
        else {
            c.status = "CLOSED";
            c.result = "SUCCESS";
            c.stage = 3;
            c.phase = "";
            c.deadline = now() + freeSeconds * 1000L;
            for (int id : new int[]{c.pub, c.part}) {
                users.get(id).frozen -= FEE;
                users.get(id).total -= FEE;
            }
            users.get(c.pub).pending -= c.drain;
            users.get(c.pub).total += c.drain;
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            if (cal.getTimeInMillis() <= now()) cal.add(Calendar.DAY_OF_MONTH, 1);
            c.meetDeadline = cal.getTimeInMillis();
        }
    }

    // ======================== my cards ========================
    static JSONObject myAA(int uid) throws Exception {
        JSONArray arr = new JSONArray();
        for (Card c : cards.values()) {
            if (c.pub != uid && c.part != uid) continue;
            User opp = users.get(c.other(uid));
            int meetLeft = c.result.equals("SUCCESS") && !c.meetSettled ? left(c.meetDeadline) : 0;
            int countdown = c.status.equals("OPEN") ? left(c.end) : running(c) && c.stage != 4 ? left(c.deadline) : meetLeft;
            arr.put(new JSONObject().put("card_id", c.id).put("city", c.city).put("content", c.content)
                    .put("my_role", c.pub == uid ? "发布方" : "参与方").put("opponent_id", opp == null ? 0 : opp.id)
                    .put("opponent_nick", opp == null ? "" : opp.nickname).put("participant_id", c.part)
                    .put("status", c.status).put("result", c.result).put("meet_pub", c.meetPub).put("meet_part", c.meetPart)
                    .put("countdown", countdown).put("meet_settled", c.meetSettled ? 1 : 0)
                    .put("meet_left", meetLeft).put("cancel_left", meetLeft)
                    .put("cancelled_by", c.cancelledBy));
        }
        return ok().put("records", arr);
    }

    static JSONObject cancelPublish(JSONObject b) throws Exception {
        Card c = cards.get(b.optInt("card_id"));
        if (c == null || c.pub != b.optInt("user_id") || !c.status.equals("OPEN")) return error(400, "这个局不能撤销");
        finish(c, "CANCELLED", false, false);
        return ok().put("message", "已撤销，发布费已退回");
    }

    /** Feedback still open for this user on a successful card: the card, else null. */
    static Card meetCard(JSONObject b) {
        Card c = cards.get(b.optInt("card_id"));
        int uid = b.optInt("user_id");
        if (c == null || !c.result.equals("SUCCESS") || c.meetSettled || (c.pub != uid && c.part != uid)) return null;
        return (uid == c.pub ? c.meetPub : c.meetPart).equals("NONE") ? c : null;
    }

    static JSONObject cancelMeet(JSONObject b) throws Exception {
        Card c = meetCard(b);
        if (c == null) return error(400, "现在不能取消赴约");
        c.result = "CANCELLED_MEET";
        c.cancelledBy = b.optInt("user_id");
        c.meetSettled = true;
        users.get(c.cancelledBy).xCount++;
        return ok().put("message", "已取消赴约，已通知对方（你的信用 -1）");
    }

    static JSONObject meetFeedback(JSONObject b) throws Exception {
        Card c = meetCard(b);
        if (c == null) return error(400, "已经反馈过或已结算");
        int uid = b.optInt("user_id");
        String fb = b.optBoolean("met") ? "MET" : "NOT_MET";
        if (uid == c.pub) c.meetPub = fb; else c.meetPart = fb;
        User other = users.get(c.other(uid));
        if (fb.equals("NOT_MET") && other != null) other.xCount++;
        if (!c.meetPub.equals("NONE") && !c.meetPart.equals("NONE")) c.meetSettled = true;
        return ok().put("message", "已反馈");
    }

    // ======================== money ========================
    static JSONObject rechargeOrder(JSONObject b) throws Exception {
        User u = users.get(b.optInt("user_id"));
        if (u == null) return error(404, "账号不存在");
        Order o = new Order();
        o.userId = u.id;
        o.created = now();
        Card c = cards.get(b.optInt("card_id"));
        if ("参与".equals(b.optString("action")) && c != null && c.status.equals("OPEN")) {
            o.cardId = c.id;
            c.lockUser = u.id;
            c.lockUntil = now() + lockSeconds * 1000L;
        }
        String no = "R" + (100000 + nextOrder++);
        orders.put(no, o);
        return ok().put("order_no", no);
    }

    static JSONObject readOrder(String no) throws Exception {
        Order o = orders.get(no);
        if (o == null) return error(404, "单号不存在");
        User u = users.get(o.userId);
        if (o.status.equals("PAID") && u != null) {
            u.total += FEE;
            u.recharged = true;
            User inviter = users.get(u.inviterId);
            if (inviter != null) {
                inviter.total += DRAIN;
                inviter.promote += DRAIN;
            }
            if (o.cardId != 0) join(u, cards.get(o.cardId));
            o.status = "CONFIRMED";
        } else if (o.status.equals("PENDING") && o.created + lockSeconds * 1000L <= now()) {
            o.status = "CANCELLED";
        }
        return ok().put("status", o.status);
    }

    static JSONObject inviteInfo(int uid) throws Exception {
        User u = users.get(uid);
        if (u == null) return error(404, "账号不存在");
        int invited = 0;
        for (User x : users.values()) if (x.inviterId == uid) invited++;
        String url = "https://app-server.example/invite/" + u.inviteCode;
        return ok().put("invite_code", u.inviteCode).put("invite_url", url)
                .put("invite_text", "来「晚风局」一起约晚上的局吧！注册时填我的邀请码 " + u.inviteCode + "，下载：" + url)
                .put("qr_url", "/api/invite-qr/" + u.inviteCode).put("invited_count", invited);
    }

    static byte[] qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static JSONObject withdraw(JSONObject b) throws Exception {
        User u = users.get(b.optInt("user_id"));
        if (u == null) return error(404, "账号不存在");
        double amount = b.optDouble("amount", 0);
        if (amount <= 0 || amount > u.withdrawable()) return error(400, "提现数量不对，最多可提 " + u.withdrawable() + " 个");
        if (b.optString("name").isEmpty() || b.optString("account").isEmpty()) return error(400, "姓名和账号都要填");
        u.total -= amount;
        u.withdrawals.add(new JSONObject().put("amount", amount).put("account_type", b.optString("account_type"))
                .put("account", b.optString("account")).put("status", "审核中").put("time", time(now())));
        return ok();
    }
}
