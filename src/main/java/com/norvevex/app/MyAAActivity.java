/*
 * Shows the current user's own records as cards, refreshing them from the server every 15 seconds
 * while the screen is visible and counting each card's timer down locally once a second.
 * loadRecords fetches on a worker thread and rebuilds the list on the UI thread through buildItem.
 * buildItem also registers each card's countdown view and seconds in two parallel lists that
 * tickTask reads. Buttons on a card open confirmation dialogs whose handlers POST through postJson
 * and then may reload the list. onResume starts both timers, and onPause clears the running flag
 * and every pending callback so nothing polls in the background.
 */
package com.norvevex.app;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAAActivity extends AppCompatActivity {

    private LinearLayout layoutRecords;
    /**
     * Copied from GlobalData once in onCreate and sent as the user id in every request; it is also
     * compared with cancelled_by to tell who cancelled a meeting.
     */
    private int currentUserId = 0;

    // 自动刷新（15 秒一次）+ 倒计时秒级滚动
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Checked at the top of both timer tasks so a task that still fires after onPause stops
     * rescheduling itself; set true again in onResume.
     */
    private boolean running = false;

    // 实时倒计时：一条记录对应一个 TextView + 本地剩余秒数
    private final List<TextView> cdViews = new ArrayList<>();
    /**
     * Parallel to cdViews: index i holds the local seconds left for the card whose countdown view
     * is at index i of cdViews. Both lists are cleared and refilled together on the UI thread
     * whenever the list is rebuilt, so each refresh overwrites the local countdown with the
     * server's values.
     */
    private final List<Integer> cdLeft = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_aa);

        currentUserId = GlobalData.currentUserId;

        layoutRecords = findViewById(R.id.layout_aa_records);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    // 页面出现就开始自动刷新（15 秒/次）+ 倒计时（每秒一次，本地滚动）
    @Override
    protected void onResume() {
        super.onResume();
        // Set before posting so the tasks do not return early; each onResume posts one refresh and
        // one tick, and onPause removes them all.
        running = true;
        loadRecords();                                       // 立即加载一次
        ui.postDelayed(refreshTask, 15000);                  // 15 秒后开始轮询
        ui.postDelayed(tickTask, 1000);                      // 每秒递减一次显示
    }

    // 退出页面就停掉，不在后台刷
    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        // Passing null removes every pending Runnable and message on this handler, including both
        // timer tasks, so no refresh or tick fires after the screen leaves the foreground.
        ui.removeCallbacksAndMessages(null);
    }

    // --- 自动刷新定时器：只重新拉数据，页面暂停时停止
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            loadRecords();
            // loadRecords only starts a thread and returns, so the 15-second period counts from
            // the start of each request rather than from when it finishes.
            ui.postDelayed(this, 15000);
        }
    };

    // --- 倒计时滚动定时器：每秒把每条记录的数字减 1，不动网络
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // Bounded by both lists in case their sizes differ. Only positive entries change: a
            // card at 61 seconds becomes 60 and shows 剩余 01:00, a card reaching 0 shows 时间到啦 once,
            // and cards stored as 0 (no timer, or feedback already given) keep the text buildItem
            // set.
            for (int i = 0; i < cdViews.size() && i < cdLeft.size(); i++) {
                int sec = cdLeft.get(i);
                if (sec > 0) {
                    sec--;
                    cdLeft.set(i, sec);
                    TextView tv = cdViews.get(i);
                    if (tv != null) tv.setText(sec > 0 ? "剩余 " + fmt(sec) : "时间到啦");
                }
            }
            ui.postDelayed(this, 1000);
        }
    };

    // 联网拿我的局
    private void loadRecords() {
        // Runs the request off the main thread; every UI change is posted back with runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL("https://api.example/api/get-my-aa/" + currentUserId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // A connect or read timeout throws and is reported through the catch as a network
                // error.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                int responseCode = conn.getResponseCode();
                // Any status other than 200 shows the code in a toast and leaves the current list
                // and countdowns untouched.
                if (responseCode != 200) {
                    conn.disconnect();
                    runOnUiThread(() -> Toast.makeText(this, "加载失败：" + responseCode, Toast.LENGTH_SHORT).show());
                    return;
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                conn.disconnect();

                JSONObject json = new JSONObject(sb.toString());
                // getJSONArray throws if records is missing or not an array; that lands in the
                // catch and shows the generic network error without clearing the list.
                JSONArray arr = json.getJSONArray("records");

                runOnUiThread(() -> {
                    // Views and both countdown lists are cleared together so indexes in cdViews
                    // and cdLeft keep matching the newly built cards.
                    layoutRecords.removeAllViews();
                    cdViews.clear();
                    cdLeft.clear();
                    if (arr.length() == 0) {
                        TextView tvEmpty = new TextView(this);
                        tvEmpty.setText("暂时没有你的局哦~ 快去发布或参与吧！");
                        tvEmpty.setTextSize(16);
                        tvEmpty.setPadding(0, 50, 0, 0);
                        layoutRecords.addView(tvEmpty);
                        return;
                    }
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject rec = arr.optJSONObject(i);
                        // optJSONObject returns null for entries that are not objects; those are
                        // skipped, so the card count can be less than the array length.
                        if (rec != null) layoutRecords.addView(buildItem(rec));
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 一条"我的局"记录的纸条
    private LinearLayout buildItem(JSONObject rec) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(0xFFFFFFFF);
        box.setPadding(30, 30, 30, 30);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 30);
        box.setLayoutParams(lp);

        // Missing fields fall back to 0 or an empty string, so a card is still built from a
        // partial record.
        final int cardId = rec.optInt("card_id");
        final String cardCity = rec.optString("city", "");
        final String cardContent = rec.optString("content", "");
        final String myRole = rec.optString("my_role", "");

        TextView tvTitle = new TextView(this);
        tvTitle.setText("#" + cardId + "　" + cardCity + "　" + myRole);
        tvTitle.setTextSize(17);
        tvTitle.setTextColor(0xFF333333);
        tvTitle.setPadding(0, 0, 0, 8);
        box.addView(tvTitle);

        TextView tvContent = new TextView(this);
        tvContent.setText(cardContent);
        tvContent.setTextSize(14);
        tvContent.setTextColor(0xFF777777);
        tvContent.setPadding(0, 0, 0, 10);
        box.addView(tvContent);

        // 对方是谁
        TextView tvOpp = new TextView(this);
        int oppId = rec.optInt("opponent_id", 0);
        String oppNick = rec.optString("opponent_nick", "");
        // Either a zero id or an empty nickname counts as no participant yet.
        if (oppId == 0 || oppNick.isEmpty()) {
            tvOpp.setText("对方：还没人参与");
            tvOpp.setTextColor(0xFF999999);
        } else {
            tvOpp.setText("对方：" + oppNick + "（#" + oppId + "）");
            tvOpp.setTextColor(0xFF3F51B5);
        }
        tvOpp.setTextSize(15);
        tvOpp.setPadding(0, 0, 0, 8);
        box.addView(tvOpp);

        // 状态
        TextView tvDesc = new TextView(this);
        tvDesc.setTextSize(14);
        tvDesc.setPadding(0, 0, 0, 6);
        tvDesc.setText(describe(rec));
        tvDesc.setTextColor(statusColor(rec.optString("status")));
        box.addView(tvDesc);

        // 我是否已反馈见面结果（发布方看 meet_pub，参与方看 meet_part）
        boolean isPub = "发布方".equals(myRole);
        // The 发布方 role reads meet_pub and every other role reads meet_part; an absent field gives
        // an empty string.
        String myMeet = isPub ? rec.optString("meet_pub") : rec.optString("meet_part");
        // Both NONE and an empty value mean this user has not given feedback yet.
        boolean fedBack = !"NONE".equals(myMeet) && !myMeet.isEmpty();

        // 已反馈就不再显示倒计时
        int cd = fedBack ? 0 : rec.optInt("countdown", 0);

        // 倒计时
        TextView tvCd = new TextView(this);
        tvCd.setTextSize(15);
        tvCd.setTextColor(0xFFFF4081);
        if (fedBack) {
            tvCd.setText("已反馈，等对方（今晚 1 点自动结算）");
            tvCd.setTextColor(0xFF4CAF50);
        } else if (cd > 0) {
            tvCd.setText("剩余 " + fmt(cd));
        } else {
            tvCd.setText("—");
            tvCd.setTextColor(0xFFBBBBBB);
        }
        box.addView(tvCd);
        // Every card adds exactly one entry to each list, even when cd is 0, so index i in both
        // lists matches the i-th card built.
        cdViews.add(tvCd);
        cdLeft.add(cd);

        // 赴约已被取消，或成局后等待见面反馈
        String result = rec.optString("result");
        // A cancelled meeting says who cancelled by comparing cancelled_by with the current user;
        // an absent field reads as 0 and shows the other side unless the current id is also 0.
        if ("CANCELLED_MEET".equals(result)) {
            int cancelledBy = rec.optInt("cancelled_by", 0);
            TextView tvCan = new TextView(this);
            tvCan.setTextSize(14);
            tvCan.setPadding(0, 10, 0, 0);
            tvCan.setTextColor(0xFFB03030);
            tvCan.setText(cancelledBy == currentUserId
                    ? "你取消了这次赴约（信用 -1）"
                    : "对方取消了这次赴约");
            box.addView(tvCan);
        } else if ("SUCCESS".equals(result) && rec.optInt("meet_settled", 0) == 0 && rec.optInt("meet_left", 0) > 0) {
            // 线下反馈：发布方看 meet_pub，参与方看 meet_part；只要还是 NONE 就可以操作
            if ("NONE".equals(myMeet)) {
                TextView tvHint = new TextView(this);
                tvHint.setTextSize(13);
                tvHint.setPadding(0, 10, 0, 6);
                tvHint.setTextColor(0xFFFF9800);
                tvHint.setText("请在今晚 1 点前反馈见面结果，超时视为已见面");
                box.addView(tvHint);
            }
            // Same NONE test as the hint above: the button row appears only while this user's
            // feedback is still NONE, and the else branch covers any other value, including an
            // empty one.
            if ("NONE".equals(myMeet)) {
                LinearLayout btnRow = new LinearLayout(this);
                btnRow.setOrientation(LinearLayout.HORIZONTAL);

                Button btnMet = new Button(this);
                btnMet.setText("已见面");
                btnMet.setTextSize(14);
                btnMet.setBackgroundTintList(ColorStateList.valueOf(0xFF4CAF50));
                btnMet.setTextColor(0xFFFFFFFF);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                lp1.setMargins(0, 0, 8, 0);
                btnMet.setLayoutParams(lp1);
                btnMet.setOnClickListener(v -> confirmMet(cardId));

                Button btnNot = new Button(this);
                btnNot.setText("未见面");
                btnNot.setTextSize(14);
                btnNot.setBackgroundTintList(ColorStateList.valueOf(0xFFE53935));
                btnNot.setTextColor(0xFFFFFFFF);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                btnNot.setLayoutParams(lp2);
                btnNot.setOnClickListener(v -> confirmNotMet(cardId));

                btnRow.addView(btnMet);
                btnRow.addView(btnNot);
                box.addView(btnRow);
            } else {
                TextView tvDone = new TextView(this);
                tvDone.setTextSize(14);
                tvDone.setTextColor(0xFF4CAF50);
                tvDone.setPadding(0, 4, 0, 0);
                // Any value other than MET, including an empty string, is shown as not met.
                tvDone.setText("MET".equals(myMeet) ? "你已反馈：已见面" : "你已反馈：未见面");
                box.addView(tvDone);
            }
        }

        // 撤销发布：只有发布方、还没人参与的局才能撤销，发布费原路退回
        int participantId = rec.optInt("participant_id", 0);
        String statusNow = rec.optString("status");
        // Offered only to the publisher of an OPEN card with no participant_id; a missing
        // participant_id reads as 0.
        if ("OPEN".equals(statusNow) && isPub && participantId == 0) {
            Button btnCancel = new Button(this);
            btnCancel.setText("取消发布（发布费退回）");
            btnCancel.setTextSize(14);
            btnCancel.setTextColor(0xFFB03030);
            btnCancel.setBackgroundTintList(ColorStateList.valueOf(0xFFFFEBEE));
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpc.setMargins(0, 10, 0, 0);
            btnCancel.setLayoutParams(lpc);
            btnCancel.setOnClickListener(v -> confirmCancelPublish(cardId));
            box.addView(btnCancel);
        }

        // 还没反馈、仍在取消窗口内且未结算时，可以取消赴约
        if (!fedBack && rec.optInt("cancel_left", 0) > 0
                && "SUCCESS".equals(rec.optString("result")) && rec.optInt("meet_settled", 0) == 0) {
            // Shown when feedback is missing, cancel_left is positive, the result is SUCCESS and
            // meet_settled is 0. It can appear alongside the met/not-met buttons, which use their
            // own meet_left test.
            Button btnCancel = new Button(this);
            btnCancel.setText("取消赴约");
            btnCancel.setTextSize(14);
            btnCancel.setTextColor(0xFFB03030);
            btnCancel.setBackgroundTintList(ColorStateList.valueOf(0xFFFFEBEE));
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpc.setMargins(0, 10, 0, 0);
            btnCancel.setLayoutParams(lpc);
            btnCancel.setOnClickListener(v -> confirmCancelMeet(cardId));
            box.addView(btnCancel);
        }


        return box;
    }

    // ========== 反馈 / 取消：弹窗确认后联网生效 ==========

    // 发布方撤销自己发起但还没人参与的局
    private void confirmCancelPublish(int cardId) {
        new AlertDialog.Builder(this)
                .setTitle("撤销这个局？")
                .setMessage("撤销后，你冻结的发布费会原路退回钱包，这张局的卡也会还给你。\n\n（已经有人参与的局不能撤销）")
                .setPositiveButton("确认撤销", (d, w) -> sendCancelPublish(cardId))
                .setNegativeButton("算了", null)
                .show();
    }

    /**
     * The toast prefers the server's message and otherwise picks a text from the code; only a code
     * of 200 reloads the list.
     */
    private void sendCancelPublish(int cardId) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", currentUserId);
                body.put("card_id", cardId);
                JSONObject r = postJson("/api/cancel-publish", body);
                runOnUiThread(() -> {
                    Toast.makeText(this, r.optString("message",
                            r.optInt("code") == 200 ? "已撤销" : "撤销失败"), Toast.LENGTH_SHORT).show();
                    if (r.optInt("code") == 200) loadRecords();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmMet(int cardId) {
        new AlertDialog.Builder(this)
                .setTitle("确认你们见面了？")
                .setMessage("已见面不加分、也不扣分，如实反馈就好～\n（如果双方都点「未见面」，会各扣 1 分信用）")
                .setPositiveButton("确认见面了", (d, w) -> sendMeetFeedback(cardId, true))
                .setNegativeButton("取消", null)
                .show();
    }

    private void confirmNotMet(int cardId) {
        new AlertDialog.Builder(this)
                .setTitle("确认对方没来？")
                .setMessage("点了之后，对方会被扣 1 分信用。请如实反馈哦，恶意指控也会被处理。")
                .setPositiveButton("确认", (d, w) -> sendMeetFeedback(cardId, false))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Sends met as true or false; unlike the cancel-publish flow, the list is reloaded whatever
     * code comes back so the buttons follow the server's state.
     */
    private void sendMeetFeedback(int cardId, boolean met) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", currentUserId);
                body.put("card_id", cardId);
                body.put("met", met);
                JSONObject r = postJson("/api/meet-feedback", body);
                runOnUiThread(() -> {
                    Toast.makeText(this, r.optString("message",
                            r.optInt("code") == 200 ? "已反馈" : "反馈失败"), Toast.LENGTH_SHORT).show();
                    loadRecords();   // 刷新，让按钮随状态变
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void confirmCancelMeet(int cardId) {
        new AlertDialog.Builder(this)
                .setTitle("取消今天的赴约？")
                .setMessage("取消会通知对方，并且你会被扣 1 分信用。信用扣到下限账号会被清退，请慎重。")
                .setPositiveButton("确认取消", (d, w) -> new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put("user_id", currentUserId);
                        body.put("card_id", cardId);
                        // Any reply that parses reloads the list, and the toast falls back to 已取消
                        // when the server sends no message, whatever its code.
                        JSONObject r = postJson("/api/cancel-meet", body);
                        runOnUiThread(() -> {
                            Toast.makeText(this, r.optString("message", "已取消"), Toast.LENGTH_LONG).show();
                            loadRecords();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
                    }
                }).start())
                .setNegativeButton("算了", null)
                .show();
    }

    // ========== 工具 ==========

    // 统一发 JSON POST，返回解析后的 JSON
    private JSONObject postJson(String path, JSONObject body) throws Exception {
        // Shared by all three POST actions. The path is appended to a fixed base address, and an
        // exception from any step propagates to the caller's catch.
        URL url = new URL("https://api.example" + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            // Statuses of 400 or higher are read from the error stream, so a JSON message the
            // server sends with a failure still reaches the caller.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            // With no readable stream an empty object is returned, and callers then read its code
            // as 0.
            if (is == null) return new JSONObject();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            // An empty or non-JSON body throws here, and the caller reports it as a network error.
            JSONObject json = new JSONObject(sb.toString());
            // When the body has no code, or a code of 0, the HTTP status is stored instead, so a
            // plain 200 reply still passes the code == 200 tests in callers.
            if (json.optInt("code") == 0) json.put("code", code);
            return json;
        } finally {
            // Runs on every path, including the early return and any exception.
            conn.disconnect();
        }
    }

    // 秒数 -> 小时/分钟/秒（满 1 小时显示"X 小时 XX 分"）
    private String fmt(int sec) {
        // Zero and negative inputs both show 00:00.
        if (sec <= 0) return "00:00";
        // Example: 3725 gives h 1, m 2, s 5 and shows 1 小时 02 分 with the seconds dropped; 125
        // gives h 0 and shows 02:05.
        int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
        if (h > 0) return String.format("%d 小时 %02d 分", h, m);
        return String.format("%02d:%02d", m, s);
    }

    // 把"状态机"的英文状态，翻译成白话
    private String describe(JSONObject rec) {
        String status = rec.optString("status");
        String result = rec.optString("result");
        // Unknown or missing statuses fall out of the switch and are shown as the raw string; DEAD
        // with an unknown or missing result shows the plain 已结束.
        switch (status) {
            case "OPEN": return "等待有人来参与";
            case "SHELVED": return "已挂起（你在参与别人的局，结束后自动恢复）";
            case "ENGAGED": return "正在聊天 / 视频核验中";
            case "CLOSED": return "已成局";
            case "DEAD":
                if ("SUCCESS".equals(result)) return "已结束（成局）";
                if ("FAIL".equals(result)) return "已结束（未成局）";
                if ("VOID".equals(result)) return "已结束（超时作废）";
                if ("BAN_PUBLISHER".equals(result)) return "已结束（发布方造假被清退）";
                if ("BAN_PARTICIPANT".equals(result)) return "已结束（参与方造假被清退）";
                if ("BAN_BOTH".equals(result)) return "已结束（双方造假被清退）";
                return "已结束";
        }
        return status;
    }

    // 状态文字的颜色
    private int statusColor(String status) {
        switch (status) {
            case "OPEN": return 0xFF3F51B5;
            case "SHELVED": return 0xFF9E9E9E;
            case "ENGAGED": return 0xFFFF9800;
            case "CLOSED": return 0xFF4CAF50;
            // DEAD, unknown and missing statuses all share this grey.
            default: return 0xFF999999;
        }
    }
}
