/*
 * Hub screen with buttons to publish, join and open the user's own page. A SessionWatcher pulls
 * the user into a running room: its callback opens VideoActivity for type 2 and ChatActivity
 * otherwise, passing the card id as CARD_ID.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    private SessionWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // 有人参与了我的局：直接进房间（阶段 2 进视频，其余进聊天）
        watcher = new SessionWatcher(this, (type, cardId) -> {
            Intent i = new Intent(this, type == 2 ? VideoActivity.class : ChatActivity.class);
            i.putExtra("CARD_ID", cardId);
            startActivity(i);
        });

        findViewById(R.id.btn_go_publish).setOnClickListener(v ->
                startActivity(new Intent(this, PublishActivity.class)));
        findViewById(R.id.btn_go_join).setOnClickListener(v ->
                startActivity(new Intent(this, JoinActivity.class)));
        findViewById(R.id.btn_go_mine).setOnClickListener(v ->
                startActivity(new Intent(this, MineActivity.class)));
    }

    /**
     * start and stop pair with resume and pause, so no polling runs while another screen covers
     * this one; start ignores a repeat call.
     */
    @Override protected void onResume() { super.onResume(); watcher.start(); }
    @Override protected void onPause()  { super.onPause();  watcher.stop();  }
}
