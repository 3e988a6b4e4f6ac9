/*
 * Runs the video check for one card. The camera preview goes to a SurfaceView, one JPEG frame per
 * second is uploaded, and a poll each second fetches the room state and the other side's latest
 * frame. applyState drives the screen from that state: CALL shows the countdown, CHOICE shows the
 * choice buttons, and DEAD or stage 3 and up leaves the screen. The camera opens only when the
 * surface exists, permission is granted and the page has not stopped; once stopped is set, polling
 * ends and the camera stays shut.
 */
package com.norvevex.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 30 秒视频核验：双方点「开始视频」→ 30 秒通话 → 限时选择（同意 / 不同意 / 举报造假）。
 * 本地预览帧每秒压成一张 JPEG 发给服务器，同时拉对方最新的一帧显示在右边。
 */
public class VideoActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    private SurfaceView surfacePreview;
    private ImageView ivRemote;
    private TextView tvStatus, tvTimer, tvChoiceTimer;
    private Button btnStart;
    private View layoutChoice, layoutWait;

    /**
     * cardId comes from the CARD_ID extra and myId from GlobalData at creation; both are sent with
     * every request.
     */
    private int cardId, myId;
    private Camera camera;
    private boolean facingFront = true;
    /**
     * Set by the surface callbacks; openCamera requires it because the preview needs a live
     * surface.
     */
    private boolean surfaceReady = false;
    /**
     * Once set, later CHOICE states no longer show the choice panel.
     */
    private boolean chosen = false;
    /**
     * Set when the room ends or the page is destroyed; after that no poll reschedules and
     * openCamera refuses to open.
     */
    private boolean stopped = false;
    /**
     * volatile because the upload thread clears it while the preview callback reads it.
     */
    private volatile boolean sending = false;
    /**
     * Time of the last frame sent; starting at 0 lets the first frame go out at once.
     */
    private long lastFrameAt = 0;

    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        cardId = getIntent().getIntExtra("CARD_ID", 0);
        myId = GlobalData.currentUserId;

        surfacePreview = findViewById(R.id.surface_preview);
        ivRemote = findViewById(R.id.surface_remote);
        tvStatus = findViewById(R.id.tv_video_status);
        tvTimer = findViewById(R.id.tv_video_timer);
        tvChoiceTimer = findViewById(R.id.tv_choice_timer);
        btnStart = findViewById(R.id.btn_start_video);
        layoutChoice = findViewById(R.id.layout_choice);
        layoutWait = findViewById(R.id.layout_wait);

        // Without a card or a user there is nothing to check, so the page closes before any camera
        // or poll is set up.
        if (cardId == 0 || myId == 0) {
            Toast.makeText(this, "参数缺失，无法进入视频", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        surfacePreview.getHolder().addCallback(this);
        // Switching closes the camera and reopens it; openCamera reads facingFront to pick the
        // lens.
        findViewById(R.id.btn_switch_camera).setOnClickListener(v -> {
            facingFront = !facingFront;
            closeCamera();
            openCamera();
        });
        btnStart.setOnClickListener(v -> {
            // Disabling the button keeps repeated taps from sending start twice; a later CALL or
            // CHOICE state hides it.
            btnStart.setEnabled(false);
            btnStart.setText("等对方开始…");
            post("/api/video/start", null);
        });
        // The reject button on the main view sends the same REJECT choice as the one in the choice
        // panel.
        findViewById(R.id.btn_reject_video).setOnClickListener(v -> choose("REJECT"));
        findViewById(R.id.btn_choice_agree).setOnClickListener(v -> choose("AGREE"));
        findViewById(R.id.btn_choice_reject).setOnClickListener(v -> choose("REJECT"));
        findViewById(R.id.btn_choice_fake).setOnClickListener(v -> choose("FAKE"));

        // When permission is missing, it is requested here, and openCamera is called from the
        // result callback once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
        }
        // Polling starts after 200 ms and runs whether or not the camera is open.
        ui.postDelayed(pollTask, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code passed to requestPermissions in onCreate.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "必须允许摄像头才能视频哦~", Toast.LENGTH_LONG).show();
            }
        }
    }

    // ======================== 摄像头 ========================
    @Override public void surfaceCreated(@NonNull SurfaceHolder holder) { surfaceReady = true; openCamera(); }
    @Override public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}
    /**
     * A destroyed surface cannot show the preview, so the camera is released with it.
     */
    @Override public void surfaceDestroyed(@NonNull SurfaceHolder holder) { surfaceReady = false; closeCamera(); }

    /**
     * onResume and surfaceCreated both call openCamera; the camera null check makes the second
     * call do nothing.
     */
    @Override protected void onResume() { super.onResume(); openCamera(); }
    @Override protected void onPause()  { super.onPause();  closeCamera(); }

    private void openCamera() {
        // Any unmet condition returns quietly; a later surfaceCreated, onResume or permission
        // grant tries again.
        if (camera != null || !surfaceReady || stopped
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int want = facingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // If no camera faces the wanted way, id stays 0 and the first camera is opened; for
        // example, a device with only a back camera opens camera 0 even when facingFront is true.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == want) { id = i; break; }
        }
        try {
            camera = Camera.open(id);
            // Rotating by 90 degrees suits a portrait screen; only the on-screen preview turns,
            // and the callback frames keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(surfacePreview.getHolder());
            camera.setPreviewCallback(this::onFrame);
            camera.startPreview();
        } catch (Exception e) {
            // closeCamera releases a half-opened camera and resets the field, so a later attempt
            // can start over.
            closeCamera();
            Toast.makeText(this, "打开摄像头失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void closeCamera() {
        if (camera == null) return;
        // The callback is cleared before stopPreview and release, so no frame arrives for a
        // released camera.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    // 每秒最多发一帧，上一帧没发完就跳过
    private void onFrame(byte[] data, Camera c) {
        long now = System.currentTimeMillis();
        // For example, frames at 0, 400 and 1000 ms send only the first and the third, and the
        // third is also skipped if the first upload is still running.
        if (sending || now - lastFrameAt < 1000) return;
        sending = true;
        lastFrameAt = now;
        // The preview size is read here, while the camera is open, rather than in the thread,
        // which may run after release.
        Camera.Size size = c.getParameters().getPreviewSize();
        new Thread(() -> {
            try {
                // Preview frames use NV21 by default in this camera API, so the buffer is wrapped
                // as such and the whole frame is compressed at quality 50.
                YuvImage img = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (img.compressToJpeg(new Rect(0, 0, size.width, size.height), 50, out)) {
                    HttpURLConnection conn = (HttpURLConnection) new URL(Api.BASE_URL + framePath()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "image/jpeg");
                    try (OutputStream os = conn.getOutputStream()) { os.write(out.toByteArray()); }
                    // getResponseCode makes the request complete; the reply body is not read.
                    conn.getResponseCode();
                    conn.disconnect();
                }
            } catch (Exception ignored) {
            }
            // sending is cleared after failures too, so a lost upload only skips frames until the
            // next second.
            sending = false;
        }).start();
    }

    private String framePath() {
        return "/api/video/frame?card_id=" + cardId + "&user_id=" + myId;
    }

    // ======================== 按钮 ========================
    private void choose(String choice) {
        // chosen is set before the network call, so the panel stays hidden even if the next poll
        // still reports CHOICE.
        chosen = true;
        layoutChoice.setVisibility(View.GONE);
        layoutWait.setVisibility(View.VISIBLE);
        post("/api/video/choice", choice);
    }

    /**
     * Shared sender for start and choice: the body always holds user_id and card_id, plus choice
     * when one is given; failures show a toast through the main Handler.
     */
    private void post(String path, String choice) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", myId);
                body.put("card_id", cardId);
                if (choice != null) body.put("choice", choice);
                JSONObject res = Api.postJson(path, body);
                if (res.optInt("code") != 200) {
                    String msg = res.optString("message", "操作失败");
                    ui.post(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                ui.post(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ======================== 轮询状态 + 对方画面 ========================
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Checking stopped here ends the chain once the room has ended or the page is
            // destroyed.
            if (stopped) return;
            new Thread(() -> {
                try {
                    JSONObject st = Api.getJson("/api/video/state?card_id=" + cardId + "&user_id=" + myId);
                    Bitmap remote = null;
                    // The same frame path serves the GET that reads the other side's frame and the
                    // POST in onFrame that uploads this side's.
                    HttpURLConnection conn = (HttpURLConnection) new URL(Api.BASE_URL + framePath()).openConnection();
                    // A non-200 reply leaves frame null, so the last image stays on screen.
                    if (conn.getResponseCode() == 200) remote = BitmapFactory.decodeStream(conn.getInputStream());
                    conn.disconnect();
                    final Bitmap frame = remote;
                    // If either request throws, nothing is applied this round, but the next poll
                    // is still queued below.
                    ui.post(() -> applyState(st, frame));
                } catch (Exception ignore) {
                }
                // The next poll is queued one second after this round ends, so slow replies
                // stretch the interval rather than stacking requests.
                if (!stopped) ui.postDelayed(pollTask, 1000);
            }).start();
        }
    };

    private void applyState(JSONObject st, Bitmap frame) {
        // A state that arrives after the page stopped is dropped, so finish or the chat start is
        // not repeated.
        if (stopped) return;
        if (frame != null) ivRemote.setImageBitmap(frame);

        // DEAD is checked before stage; describe turns the result code into the message shown.
        if ("DEAD".equals(st.optString("status"))) {
            stopped = true;
            Toast.makeText(this, "本局已结束：" + describe(st.optString("result")), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // 双方都同意 → 回聊天室，开始 5 分钟自由交流
        if (st.optInt("stage", 2) >= 3) {
            stopped = true;
            Intent it = new Intent(this, ChatActivity.class);
            it.putExtra("CARD_ID", cardId);
            startActivity(it);
            finish();
            return;
        }

        // A negative or missing left_sec shows as 0.
        int left = Math.max(0, st.optInt("left_sec", 0));
        String phase = st.optString("phase");
        if ("CALL".equals(phase)) {
            btnStart.setVisibility(View.GONE);
            tvStatus.setText("视频核验中，看清楚对方哦");
            tvTimer.setText("剩余 " + left + " 秒");
        } else if ("CHOICE".equals(phase)) {
            btnStart.setVisibility(View.GONE);
            tvStatus.setText("时间到，请做出选择");
            tvTimer.setText("");
            if (!chosen) layoutChoice.setVisibility(View.VISIBLE);
            tvChoiceTimer.setText("请在 " + left + " 秒内选择，超时本局作废");
        } else {
            tvStatus.setText("双方都点「开始视频」后，开始 30 秒视频核验");
            tvTimer.setText("");
        }
    }

    /**
     * An unknown or empty result falls through to the generic ended text.
     */
    private String describe(String result) {
        switch (result) {
            case "FAIL": return "有人选择了不同意";
            case "VOID": return "超时没有选择，本局作废";
            case "BAN_PUBLISHER": return "发布方造假被清退";
            case "BAN_PARTICIPANT": return "参与方造假被清退";
            case "BAN_BOTH": return "双方造假被清退";
        }
        return "本局已熔断";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With stopped set and callbacks removed, queued polls and state updates do nothing, and a
        // poll thread still running will not reschedule.
        stopped = true;
        ui.removeCallbacksAndMessages(null);
        closeCamera();
    }
}
