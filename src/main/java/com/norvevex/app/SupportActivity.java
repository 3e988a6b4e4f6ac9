/*
 * Runs a support chat that lists the conversation and sends new messages. While the screen is
 * resumed, refreshTask reloads the list every five seconds; send posts the trimmed text and
 * reloads on success. load fetches the messages on a worker thread and rebuilds the whole list on
 * the UI thread.
 */
package com.norvevex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {

    private ScrollView scroll;
    private LinearLayout layoutMsgs;
    private EditText etInput;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        scroll = findViewById(R.id.scroll_support);
        layoutMsgs = findViewById(R.id.layout_support_msgs);
        etInput = findViewById(R.id.et_support_input);
        ((TextView) findViewById(R.id.tv_support_tip)).setText("客服在线时间 10:00-24:00，留言后会尽快回复你～");

        findViewById(R.id.btn_support_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_support_send).setOnClickListener(v -> send());
    }

    // 页面在前台时每 5 秒刷新一次对话
    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Posting instead of calling run directly loads once right away and starts the five-second
        // chain.
        ui.post(refreshTask);
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
        // Removing all callbacks ends the chain, and running false also stops a run that was
        // already dequeued.
        ui.removeCallbacksAndMessages(null);
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // load only starts a thread and returns, so the next run is queued five seconds after
            // the request starts, not after it ends.
            if (!running) return;
            load();
            ui.postDelayed(this, 5000);
        }
    };

    private void send() {
        String content = etInput.getText().toString().trim();
        // Blank or all-space text sends nothing.
        if (TextUtils.isEmpty(content)) return;
        // The box is cleared at once; both failure paths below put the text back, so nothing typed
        // is lost.
        etInput.setText("");
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", GlobalData.currentUserId);
                body.put("content", content);
                JSONObject res = Api.postJson("/api/support/send", body);
                if (res.optInt("code") == 200) {
                    runOnUiThread(this::load);
                } else {
                    runOnUiThread(() -> {
                        Toast.makeText(this, res.optString("message", "发送失败"), Toast.LENGTH_SHORT).show();
                        etInput.setText(content);
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "网络异常，消息未发出", Toast.LENGTH_SHORT).show();
                    etInput.setText(content);
                });
            }
        }).start();
    }

    private void load() {
        new Thread(() -> {
            try {
                JSONArray arr = Api.getJson("/api/support/" + GlobalData.currentUserId).optJSONArray("messages");
                // A reply without a messages array leaves the current list unchanged.
                if (arr == null) return;
                runOnUiThread(() -> {
                    // Each refresh removes and recreates every row, so the view matches the
                    // server's full list.
                    layoutMsgs.removeAllViews();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject m = arr.optJSONObject(i);
                        // Messages whose from field is "user" are shown as mine in dark grey;
                        // anything else is labelled as support, in blue.
                        boolean mine = "user".equals(m.optString("from"));
                        TextView tv = new TextView(this);
                        tv.setPadding(0, 10, 0, 10);
                        tv.setTextColor(mine ? 0xFF333333 : 0xFF3F51B5);
                        tv.setText((mine ? "我：" : "客服：") + m.optString("content") + "\n" + m.optString("time"));
                        layoutMsgs.addView(tv);
                    }
                    // The scroll is posted so it runs after the new rows are laid out, which
                    // leaves the newest message in view.
                    scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
                });
            } catch (Exception ignored) {
            }
        }).start();
    }
}
