/*
 * While started, it repeats a poll on the main Handler every three seconds; each round starts a
 * thread that asks the session endpoint for the current user's room. Results are checked and
 * delivered on the UI thread, where lastCardId keeps the same card from being reported twice in a
 * row. The host must call start and stop as it becomes visible and hidden.
 */
package com.norvevex.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * 页面在前台时每隔几秒问一次服务器：我是不是在某个正在进行的房间里？
 * 发现一个还没通知过的房间，就在主线程回调：阶段 2 给类型 2（视频），其余给类型 1（聊天）。
 */
public class SessionWatcher {

    public interface Listener {
        void onSession(int type, int cardId);
    }

    private static final int INTERVAL_MS = 3000;

    private final Activity activity;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private int lastCardId = 0;   // 上次通知过的房间

    public SessionWatcher(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        ui.post(poll);
    }

    public void stop() {
        running = false;
        ui.removeCallbacks(poll);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // With no logged-in user the chain ends here without rescheduling; running stays true,
            // so only a stop followed by a start revives it.
            if (!running || GlobalData.currentUserId == 0) return;
            new Thread(() -> {
                try {
                    JSONObject res = Api.getJson("/api/session/" + GlobalData.currentUserId);
                    int cardId = res.optInt("card_id", 0);
                    // Any stage other than 2, including a missing one, maps to type 1.
                    int type = res.optInt("stage", 1) == 2 ? 2 : 1;
                    activity.runOnUiThread(() -> {
                        // running is checked again because stop may have come while the request
                        // was out; a card_id of 0 means there is no room.
                        if (!running || cardId == 0 || cardId == lastCardId) return;
                        lastCardId = cardId;
                        listener.onSession(type, cardId);
                    });
                } catch (Exception ignored) {
                }
                // 先撤掉已排上的下一次：暂停后很快恢复时，旧请求和新请求各排一次，轮询就会翻倍
                ui.removeCallbacks(poll);
                if (running) ui.postDelayed(poll, INTERVAL_MS);
            }).start();
        }
    };
}
