/*
 * Shows the signed-in user's invite code, invite QR image and invited-people count, and lets two
 * buttons copy the code or a ready-made invite message to the clipboard. onCreate wires the
 * buttons and then calls loadInfo. loadInfo fetches the invite data on a background thread through
 * getJson, fetches the QR image through getBitmap, and posts the results to the views with
 * runOnUiThread. The three string fields start empty, and the copy buttons treat an empty value as
 * still loading, so copying only works after a successful load.
 */
package com.norvevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * —— 推广中心：展示邀请码、邀请二维码，一键复制邀请码/邀请文案，显示已邀请人数 ——
 */
public class PromoteActivity extends AppCompatActivity {

    private TextView tvCode, tvCount;
    private ImageView ivQr;
    /**
     * Filled from the server response in loadInfo; while it is empty, the copy-code button shows
     * the still-loading toast instead of copying.
     */
    private String inviteCode = "";   // 服务器发来的邀请码
    private String inviteUrl  = "";   // 服务器下发的邀请链接
    private String inviteText = "";   // 服务器下发的邀请文案，一键复制用

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promote);

        tvCode   = findViewById(R.id.tv_invite_code);
        tvCount  = findViewById(R.id.tv_invited_count);
        ivQr     = findViewById(R.id.iv_qr);

        // A value of 0 means nobody is signed in; loadInfo then closes the screen before any
        // request is made.
        int uid = GlobalData.currentUserId;

        // 复制邀请码
        findViewById(R.id.btn_copy_code).setOnClickListener(v -> {
            if (inviteCode.isEmpty()) {
                Toast.makeText(this, "还在加载，稍等一下哦", Toast.LENGTH_SHORT).show();
                return;
            }
            copy(inviteCode);
            Toast.makeText(this, "邀请码已复制：" + inviteCode, Toast.LENGTH_SHORT).show();
        });

        // 复制邀请文案
        findViewById(R.id.btn_copy_link).setOnClickListener(v -> {
            if (inviteText.isEmpty()) {
                Toast.makeText(this, "还在加载，稍等一下哦", Toast.LENGTH_SHORT).show();
                return;
            }
            copy(inviteText);
            Toast.makeText(this, "邀请文案已复制，直接发给朋友就行", Toast.LENGTH_SHORT).show();
        });

        loadInfo(uid);
    }

    private void copy(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("晚风局", text));
        }
    }

    private void loadInfo(int uid) {
        if (uid == 0) {
            Toast.makeText(this, "还没登录哦", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        new Thread(() -> {
            try {
                JSONObject res = getJson("/api/invite-info/" + uid);
                // Covers server rejections and empty bodies alike: getJson returns an empty
                // JSONObject when there is no body, its optInt("code") is 0, and the toast falls
                // back to "加载失败".
                if (res.optInt("code") != 200) {
                    runOnUiThread(() -> Toast.makeText(this, res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show());
                    return;
                }
                inviteCode = res.optString("invite_code");
                inviteUrl  = res.optString("invite_url");
                // Must run after inviteCode is set, because the fallback message embeds it;
                // without invite_text the copied text is built from the code alone.
                inviteText = res.optString("invite_text", "我在用「晚风局」，邀请码 " + inviteCode);
                String qrUrl = res.optString("qr_url");
                int invitedCount = res.optInt("invited_count");

                Bitmap qrBmp = null;
                // A failed or undecodable QR download leaves qrBmp null; the code and count are
                // still shown and the image view keeps its previous content.
                try { qrBmp = getBitmap(qrUrl); } catch (Exception ignored) {}

                final Bitmap qr = qrBmp;
                runOnUiThread(() -> {
                    tvCode.setText(inviteCode);
                    tvCount.setText("已经邀请：" + invitedCount + " 人");
                    if (qr != null) ivQr.setImageBitmap(qr);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 通用 GET JSON
    private JSONObject getJson(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app-server.example" + path).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try {
            // Responses of 400 and above are read from the error stream, so the server's JSON with
            // its code and message still reaches loadInfo; a null stream yields an empty object.
            InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is == null) return new JSONObject();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
            return sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    // 拉图片
    private Bitmap getBitmap(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://app-server.example" + path).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try {
            // getInputStream throws for error status codes, and decodeStream returns null when the
            // bytes are not an image; loadInfo treats both as having no QR image.
            return BitmapFactory.decodeStream(c.getInputStream());
        } finally {
            c.disconnect();
        }
    }
}
