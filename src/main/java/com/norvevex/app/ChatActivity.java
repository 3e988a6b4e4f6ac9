/*
 * Runs a timed chat room for one card: a main-thread Handler schedules polls, each poll fetches
 * room state and messages newer than lastMsgId on a background thread, and applyState applies the
 * result back on the main thread by appending messages, updating the countdown and hint, or ending
 * the screen. Sending posts the typed text on its own thread and reports only failures, so a sent
 * message appears when a later poll returns it. The stopped and leaving flags are shared by
 * polling, sending and goVideo, so the loop halts once the room ends and the video screen is
 * started at most once.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class ChatActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://chat-server.example";

    private TextView tvCountdown, tvHint;
    private RecyclerView rvChat;
    private EditText etInput;
    private Button btnSend;

    private ChatAdapter adapter;
    private final List<ChatAdapter.Msg> messages = new ArrayList<>();

    private int cardId;
    private int myId;

    /**
     * Sent as the after parameter so the server returns only newer messages, and also used to drop
     * repeats.
     */
    private long lastMsgId = 0;   // 已显示的最后一条消息 id
    private int stage = 1;        // 当前阶段，2 时跳转视频页
    /**
     * Once stopped is true, pollTask does not reschedule and applyState ignores results; leaving
     * is set only by goVideo.
     */
    private boolean stopped = false;
    private boolean leaving = false;

    /**
     * Views are updated and the poll timer runs only through this main-thread handler, and
     * onDestroy clears it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        cardId = getIntent().getIntExtra("CARD_ID", 0);
        myId = GlobalData.currentUserId;

        tvCountdown = findViewById(R.id.tv_countdown);
        tvHint = findViewById(R.id.tv_hint);
        rvChat = findViewById(R.id.rv_chat);
        etInput = findViewById(R.id.et_chat_input);
        btnSend = findViewById(R.id.btn_chat_send);

        adapter = new ChatAdapter(messages, myId);
        rvChat.setLayoutManager(new LinearLayoutManager(this));
        rvChat.setAdapter(adapter);

        btnSend.setOnClickListener(v -> doSend());

        // Checked after the views and send listener are set up; 0 is what a missing extra or unset
        // user gives, and returning here keeps the poll from starting.
        if (cardId == 0 || myId == 0) {
            Toast.makeText(this, "参数缺失，无法进入聊天室", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        Notify.ping(this);
        // The first poll runs after 200 ms, and each later one is scheduled 1000 ms after the
        // previous request finishes, so this loop never overlaps requests.
        ui.postDelayed(pollTask, 200);
    }

    // ======================== 发送 ========================
    private void doSend() {
        String content = etInput.getText().toString().trim();
        if (TextUtils.isEmpty(content)) return;
        // The input is cleared before the request goes out, and a blocked message is put back
        // below.
        etInput.setText("");

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", myId);
                body.put("card_id", cardId);
                body.put("content", content);
                JSONObject res = postJson("/api/chat/send", body);
                // An empty response body gives an empty object, so code reads as 0 and counts as a
                // failure.
                boolean ok = res.optInt("code") == 200;
                if (!ok) {
                    String msg = res.optString("message", "发送失败");
                    boolean blocked = res.optBoolean("blocked");

                    ui.post(() -> {
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        // 命中规则：把内容放回输入框让用户改
                        if (blocked) etInput.setText(content);
                    });
                }

                // 如果发送后已推进到视频阶段
                if (res.optInt("stage", 1) == 2) {
                    // Checked whether or not the send succeeded; the leaving guard in goVideo
                    // stops a second launch if a poll also sees stage 2.
                    ui.post(this::goVideo);
                }
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "网络异常，消息未发出", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ======================== 轮询 pull ========================
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            new Thread(() -> {
                try {
                    JSONObject st = getJson("/api/chat/pull?card_id=" + cardId
                            + "&user_id=" + myId + "&after=" + lastMsgId);
                    // applyState runs on the main thread because it touches views and the list the
                    // adapter reads.
                    ui.post(() -> applyState(st));
                } catch (Exception ignore) {
                }
                // Rescheduled even when the request fails, so a network error silently skips one
                // tick.
                if (!stopped) ui.postDelayed(pollTask, 1000);
            }).start();
        }
    };

    private void applyState(JSONObject st) {
        // A poll already in flight can still post here after the room ended, goVideo ran or
        // onDestroy ran, so its result is dropped.
        if (stopped || leaving) return;

        String status = st.optString("status", "");
        // Missing fields default to stage 1 and 0 seconds, so a stage-1 response without left_sec
        // reaches the check at the end and stops the room.
        stage = st.optInt("stage", 1);
        int leftSec = st.optInt("left_sec", 0);

        // 局面已熔断/结束
        if ("DEAD".equals(status) || "OPEN".equals(status)) {
            // Both statuses end the room the same way: polling stops, input is disabled and the
            // screen closes 1.8 s later.
            stopped = true;
            tvHint.setText("这局已经结束啦");
            tvCountdown.setText("--:--");
            etInput.setEnabled(false);
            btnSend.setEnabled(false);
            Toast.makeText(this, "本局已熔断或结束，费用按规则处理", Toast.LENGTH_LONG).show();
            ui.postDelayed(this::finish, 1800);
            return;
        }

        // 阶段 4 及以后：关闭聊天室
        if (stage >= 4) {
            // Stage 3 falls through to the normal refresh, while stage 4 or higher disables input
            // and closes after 1.5 s.
            stopped = true;
            tvHint.setText("聊天室关闭啦");
            etInput.setEnabled(false);
            btnSend.setEnabled(false);
            Toast.makeText(this, "时间到啦，聊天室关闭咯", Toast.LENGTH_LONG).show();
            ui.postDelayed(this::finish, 1500);
            return;
        }
        if (stage == 2) {
            // 跳到视频页
            goVideo();
            return;
        }

        // 刷新倒计时与提示
        if (leftSec < 0) leftSec = 0;
        // Example: left_sec 125 gives m 2 and s 5 and shows 02:05; negative values were already
        // clamped to 00:00.
        int m = leftSec / 60, s = leftSec % 60;
        tvCountdown.setText(String.format("剩余时间：%02d:%02d", m, s));

        // A stage reaching here is below 4 and not 2, and any value other than 1 gets the second
        // hint.
        if (stage == 1) {
            tvHint.setText("请勿在聊天室中发送联系方式，以免被骚扰；\n视频同意后会给予交换联系方式的时间。");
        } else {
            tvHint.setText("已成局～请尽快交换联系方式，5 分钟后房间关闭哦");
        }

        // 拉新消息追加
        JSONArray arr = st.optJSONArray("messages");
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                long mid = o.optLong("msg_id", 0);
                // Only ids above the last shown one are added, and lastMsgId advances as the loop
                // goes, so overlap with the previous poll is skipped and a lower id after a higher
                // one in the same batch is dropped.
                if (mid > lastMsgId) {
                    lastMsgId = mid;
                    messages.add(new ChatAdapter.Msg(
                            o.optInt("user_id", 0),
                            o.optString("content", "")));
                }
            }
            // The whole list is refreshed and scrolled to the end whenever the batch is non-empty,
            // even if every entry was skipped.
            adapter.notifyDataSetChanged();
            rvChat.scrollToPosition(messages.size() - 1);
        }

        // 第一阶段倒计时归零 → 本局熔断
        if (stage == 1 && leftSec <= 0) {
            // Unlike the branches above, this stops polling but leaves the screen open, and
            // messages from this final response were already appended.
            stopped = true;
            etInput.setEnabled(false);
            btnSend.setEnabled(false);
            tvHint.setText("时间到啦，没聊够，这局熔断咯");
        }
    }

    private void goVideo() {
        // Repeat calls from doSend and applyState return here; setting stopped ends the poll loop
        // before this screen finishes.
        if (leaving) return;
        leaving = true;
        stopped = true;
        Intent it = new Intent(this, VideoActivity.class);
        it.putExtra("CARD_ID", cardId);
        startActivity(it);
        finish();
    }

    // ======================== HTTP 辅助 ========================
    private JSONObject getJson(String pathWithQuery) throws Exception {
        // Both helpers use 5 s connect and read timeouts and disconnect in finally, even when
        // reading throws.
        URL url = new URL(BASE_URL + pathWithQuery);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        try {
            int code = conn.getResponseCode();
            return readJson(conn, code);
        } finally {
            conn.disconnect();
        }
    }

    private JSONObject postJson(String pathWithQuery, JSONObject body) throws Exception {
        URL url = new URL(BASE_URL + pathWithQuery);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream os = conn.getOutputStream()) {
                // The body must be written before getResponseCode, which sends the request and
                // reads the status.
                os.write(body.toString().getBytes("UTF-8"));
            }
            int code = conn.getResponseCode();
            return readJson(conn, code);
        } finally {
            conn.disconnect();
        }
    }

    private JSONObject readJson(HttpURLConnection conn, int code) throws Exception {
        // Statuses of 400 and up are read from the error stream so the server's JSON, such as its
        // message field, still reaches the caller.
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        if (is == null) return new JSONObject();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        // readLine drops line breaks, so lines are joined with none, which JSON parsing accepts.
        String data = sb.toString();
        // A missing stream or empty body gives an empty object so callers fall back to defaults,
        // while non-JSON text throws.
        if (data.length() == 0) return new JSONObject();
        return new JSONObject(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopped = true;
        // This cancels the pending poll and any delayed finish; a request already running can
        // still post, and applyState ignores it because stopped is true.
        ui.removeCallbacksAndMessages(null);
    }
}
