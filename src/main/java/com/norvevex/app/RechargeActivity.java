/*
 * Runs a recharge screen: it asks the backend for a recharge order, shows a fixed WeChat payment
 * QR code, tells the user to put their user id in the transfer note, and then polls the order
 * until the server reports it confirmed or cancelled. makeOrder stores the server's order number
 * in innerOrderNo from a worker thread. copyOrderNo copies the user id, reveals the payment and
 * waiting panels and starts the poll chain, which only queries once innerOrderNo is set. Polling
 * state is shared through the polling flag and the main-thread Handler, and onDestroy clears both.
 * All network calls go through getJson or postJson, which both hand the response to read.
 */
package com.norvevex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONObject;

public class RechargeActivity extends AppCompatActivity {

    private TextView tvFor, tvOrderNo, tvStatus, tvCopyHint, tvPayNote;
    private Button btnMake, btnCopy;
    private ImageView ivQr;
    private LinearLayout layoutPay, layoutWait;

    /**
     * Holds the publish action unless the launching intent carries an ACTION_TYPE extra. The join
     * path needs both the 参与 action value and a positive card id.
     */
    private String action = "发布";
    private int targetCardId = 0;
    /**
     * Written on makeOrder's worker thread and read by poll. While it is empty, poll returns at
     * once, so copying before any order exists shows the waiting panel but never queries the
     * server.
     */
    private String innerOrderNo = "";
    private boolean copied = false;
    /**
     * Stops startPolling from launching a second chain, and lets callbacks that are already in
     * flight see that the screen has stopped polling.
     */
    private boolean polling = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_recharge);

        tvFor      = findViewById(R.id.tv_recharge_for);
        tvOrderNo  = findViewById(R.id.tv_order_no);
        tvStatus   = findViewById(R.id.tv_order_status);
        tvCopyHint = findViewById(R.id.tv_copy_hint);
        tvPayNote  = findViewById(R.id.tv_pay_note);
        btnMake    = findViewById(R.id.btn_make_order);
        btnCopy    = findViewById(R.id.btn_copy_order);
        ivQr       = findViewById(R.id.iv_pay_qr);
        layoutPay  = findViewById(R.id.layout_pay);
        layoutWait = findViewById(R.id.layout_wait);

        String a = getIntent().getStringExtra("ACTION_TYPE");
        if (a != null) action = a;
        // A missing CARD_ID extra gives 0, which every later check treats as no card.
        targetCardId = getIntent().getIntExtra("CARD_ID", 0);

        if ("参与".equals(action) && targetCardId > 0) {
            tvFor.setText("本次充值是为了参与局 #" + targetCardId + "：20 元 = 20 个水蜜桃");
        } else {
            tvFor.setText("本次充值是为了发布新局：20 元 = 20 个水蜜桃");
        }

        // 显示二维码
        ivQr.setImageResource(R.drawable.wechat_pay_qr);
        ivQr.setOnClickListener(v -> showPayDialog());

        btnMake.setOnClickListener(v -> makeOrder());
        btnCopy.setOnClickListener(v -> copyOrderNo());
        findViewById(R.id.btn_save_qr).setOnClickListener(v -> saveQr());
        findViewById(R.id.btn_goto_service).setOnClickListener(v -> openWechatScan());
    }

    private void makeOrder() {
        // The button stays disabled while the request is in flight, so repeated taps can't send
        // duplicate orders; every outcome re-enables it through ui.post.
        btnMake.setEnabled(false);
        btnMake.setText("生成中…");
        new Thread(() -> {
            try {
                JSONObject b = new JSONObject();
                b.put("user_id", GlobalData.currentUserId);
                b.put("action", action);
                // card_id is only sent when it is positive, so a publish request carries just
                // user_id and action.
                if (targetCardId > 0) b.put("card_id", targetCardId);
                JSONObject res = postJson("/api/recharge-order", b);
                // Any code other than 200 counts as failure. That includes a body with no code
                // field, where optInt gives 0, and an empty body, which read turns into an empty
                // object. The server's message is shown if present, otherwise the fallback text.
                if (res.optInt("code") != 200) {
                    String m = res.optString("message", "生成失败");
                    ui.post(() -> {
                        btnMake.setEnabled(true);
                        btnMake.setText("生成充值单号");
                        Toast.makeText(this, m, Toast.LENGTH_LONG).show();
                    });
                    return;
                }
                // Pressing the button again replaces this value, so a running poll chain follows
                // the newest order from its next run.
                innerOrderNo = res.optString("order_no");
                // The number shown to the user is their user id, not order_no. The user id is what
                // they paste into the transfer note, while order_no is used only for status
                // polling.
                final String shownOrderNo = String.valueOf(GlobalData.currentUserId);
                ui.post(() -> {
                    tvOrderNo.setText(shownOrderNo);
                    btnCopy.setVisibility(View.VISIBLE);
                    btnMake.setText("重新生成");
                    btnMake.setEnabled(true);
                    tvCopyHint.setText("请先点下面「复制单号」，不然待会付款时备注不了哦～");
                    String peachHint = "";
                    // The note about the card being held for the user is added only on the join
                    // path with a real card id.
                    if ("参与".equals(action) && targetCardId > 0) {
                        peachHint = "\n\n付款慢一点没关系，这个局已经帮你锁住了（10 分钟内有效），不会被别人抢走，不用着急。";
                    }
                    tvPayNote.setText("请转 20 元，在「添加备注」里粘贴单号 "
                            + shownOrderNo + "\n\n收款方是「示例收款方」，这是我们的收款账号，请放心。" + peachHint);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    btnMake.setEnabled(true);
                    btnMake.setText("生成充值单号");
                    Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void copyOrderNo() {
        String userId = String.valueOf(GlobalData.currentUserId);
        // A user id of 0 is treated as no user, and the method does nothing.
        if (userId.equals("0")) return;
        copy(userId);
        copied = true;
        btnCopy.setText("已复制 ✓");
        btnCopy.setBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFF4CAF50));
        tvCopyHint.setText("单号已复制，去微信转账时粘贴到备注里就行～");
        tvCopyHint.setTextColor(0xFF4CAF50);

        layoutPay.setVisibility(View.VISIBLE);
        layoutWait.setVisibility(View.VISIBLE);
        tvStatus.setText("等待到账…转账备注记得写 " + userId);
        // Copying again leaves the existing chain in place, because startPolling returns early
        // while polling is true.
        startPolling();
        Toast.makeText(this, "已复制：" + userId, Toast.LENGTH_SHORT).show();
    }

    private void startPolling() {
        if (polling) return;
        polling = true;
        // The first status check runs 2 s after the copy.
        ui.postDelayed(poll, 2000);
    }
    /**
     * Each run makes one GET on a new thread and handles the result on the main thread. CONFIRMED
     * or CANCELLED ends the chain. Any other status, including an empty one, reschedules after 2.5
     * s, and a thrown error reschedules after 3 s.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning here schedules nothing, so the chain ends at this point.
            if (!polling || innerOrderNo.isEmpty()) return;
            new Thread(() -> {
                try {
                    JSONObject r = getJson("/api/recharge-order/" + innerOrderNo);
                    String st = r.optString("status");
                    ui.post(() -> {
                        if (!polling) return; // the screen was left while this poll was under way
                        if ("CONFIRMED".equals(st)) {
                            polling = false;
                            tvStatus.setText("已到账！20 个水蜜桃已经进你钱包了");
                            Toast.makeText(RechargeActivity.this, "充值到账，20 个水蜜桃已到账～", Toast.LENGTH_LONG).show();
                            // On a join, the user is sent to the chat for that card after 1.2 s.
                            // Otherwise the screen closes after 1.5 s. Both delays go through ui,
                            // so onDestroy can cancel them.
                            if ("参与".equals(action) && targetCardId > 0) {
                                ui.postDelayed(() -> {
                                    Intent i = new Intent(RechargeActivity.this, ChatActivity.class);
                                    i.putExtra("CARD_ID", targetCardId);
                                    startActivity(i);
                                    finish();
                                }, 1200);
                            } else {
                                ui.postDelayed(RechargeActivity.this::finish, 1500);
                            }
                        } else if ("CANCELLED".equals(st)) {
                            polling = false;
                            tvStatus.setText("这个单被取消了，重新生成一个吧");
                        } else {
                            if (polling) ui.postDelayed(poll, 2500);
                        }
                    });
                } catch (Exception e) {
                    // This check runs on the worker thread, and posting to the Handler from there
                    // is allowed.
                    if (polling) ui.postDelayed(poll, 3000);
                }
            }).start();
        }
    };

    private void showPayDialog() {
        ImageView img = new ImageView(this);
        img.setImageResource(R.drawable.wechat_pay_qr);
        img.setAdjustViewBounds(true);
        // Converts 8 dp to pixels; for example, a density of 2.0 gives 16 px of padding on each
        // side.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        img.setPadding(pad, pad, pad, pad);
        new AlertDialog.Builder(this)
                .setTitle("微信扫码付款 20 元")
                .setMessage("记得在「添加备注」里粘贴单号：" + GlobalData.currentUserId)
                .setView(img)
                .setPositiveButton("保存到相册", (d, w) -> saveQr())
                .setNeutralButton("打开微信", (d, w) -> openWechatScan())
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 打开微信扫一扫 */
    private void openWechatScan() {
        try {
            // If nothing handles the weixin scheme, startActivity throws and the catch shows the
            // fallback toast.
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://scanqrcode"));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(it);
        } catch (Exception e) {
            Toast.makeText(this, "没装微信？那用另一台设备扫这个码吧", Toast.LENGTH_LONG).show();
        }
    }

    /** 保存二维码到相册（Pictures），用户可从微信相册选择识别 */
    private void saveQr() {
        try {
            // On Android Q and later, the bitmap is inserted through MediaStore with a Pictures
            // relative path. Older versions use insertImage. Each success path returns, so falling
            // through means the insert produced no uri or path.
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.wechat_pay_qr);
            // The timestamp gives each save a different file name.
            String name = "晚风局收款码_" + System.currentTimeMillis() + ".jpg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (uri != null) {
                    OutputStream os = getContentResolver().openOutputStream(uri);
                    // Writes JPEG at quality 95 into the stream that MediaStore opened.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, os);
                    if (os != null) os.close();
                    Toast.makeText(this, "已保存到「Pictures」。打开微信 → 扫一扫 → 相册 → 选它", Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, name, "微信收款码");
                if (path != null) {
                    Toast.makeText(this, "已保存到「Pictures」。打开微信 → 扫一扫 → 相册 → 选它", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // Reached only when MediaStore returned a null uri or a null path.
            Toast.makeText(this, "保存失败，直接截图也行哦", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "保存失败，直接截图也行哦", Toast.LENGTH_LONG).show();
        }
    }

    private void copy(String t) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("晚风局单号", t));
    }

    // --- 网络 ---
    private JSONObject getJson(String path) throws Exception {
        // Uses 6 s connect and read timeouts. The finally block disconnects even when reading the
        // response throws.
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
        c.setConnectTimeout(6000); c.setReadTimeout(6000);
        try { return read(c, c.getResponseCode()); } finally { c.disconnect(); }
    }
    private JSONObject postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.service.example" + path).openConnection();
        // Uses 8 s timeouts, a little longer than the GET.
        c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            // Try-with-resources closes the request body before getResponseCode waits for the
            // server's reply.
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }
            return read(c, c.getResponseCode());
        } finally { c.disconnect(); }
    }
    private JSONObject read(HttpURLConnection c, int code) throws Exception {
        // For status codes of 400 and above, the error stream is read so that a JSON error body
        // still reaches the caller. If that stream is null, the caller gets an empty object.
        InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
        if (is == null) return new JSONObject();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            // readLine drops line breaks, which JSON parsing doesn't need.
            String l; while ((l = br.readLine()) != null) sb.append(l);
        }
        // An empty body becomes an empty object. A body that isn't JSON throws, and the callers'
        // catch blocks treat that like a network error.
        return sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Setting polling to false makes in-flight poll results return early. Removing all
        // callbacks drops pending polls and any delayed finish or chat navigation.
        polling = false; ui.removeCallbacksAndMessages(null);
    }
}
