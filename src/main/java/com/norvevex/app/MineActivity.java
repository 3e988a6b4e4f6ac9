/*
 * Shows the signed-in user's wallet, income lines and credit score, and links to the app's other
 * account screens. onCreate binds the views, wires the buttons and the two income help dialogs,
 * and leaves at once when GlobalData holds no user id. Each onResume starts the SessionWatcher and
 * calls fetchWalletData, which loads the wallet on a worker thread and posts the text back through
 * runOnUiThread. A 404 goes to showAccountGone, which wipes local settings and restarts at the
 * agreement screen; other failures go to showLoadFailed, which turns the id line into a
 * tap-to-retry link.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MineActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate; tvCredit and tvCreditTip are null-checked before each use, so a layout
     * without them still works.
     */
    private TextView tvDeposit, tvPromoteIncome, tvDrainIncome, tvUserInfo, tvCredit, tvCreditTip;
    /**
     * Copied once from GlobalData; zero means no signed-in user, and the value becomes the last
     * path segment of the wallet URL.
     */
    private int currentUserId = 0;

    private SessionWatcher watcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);

        // The callback gets a session type and card id, opens the matching screen and passes the
        // id on as the CARD_ID extra.
        watcher = new SessionWatcher(this, (type, cardId) -> {
            // 类型 2 进视频房间，其余进聊天
            Intent i = new Intent(this, type == 2 ? VideoActivity.class : ChatActivity.class);
            i.putExtra("CARD_ID", cardId);
            startActivity(i);
        });

        tvDeposit        = findViewById(R.id.tv_deposit);
        tvPromoteIncome  = findViewById(R.id.tv_promote_income);
        tvDrainIncome    = findViewById(R.id.tv_drain_income);
        // Taps on either income line only explain the rule; the amounts themselves are written
        // later by fetchWalletData.
        tvPromoteIncome .setOnClickListener(v -> showIncomeHelp(
                "推广收入是怎么来的？",
                "你推荐的人注册后充值，你能拿到 4 个水蜜桃。\n\n"
                        + "他每充一次就有一次，不用他消费。\n"
                        + "这笔钱直接进你的钱包，可以和底仓一起提现。"));
        tvDrainIncome   .setOnClickListener(v -> showIncomeHelp(
                "引流收入是怎么来的？",
                "你发的局被人参与，而且对方是充值后参与的，你能拿到 4 个水蜜桃。\n\n"
                        + "这笔钱会先挂着，等视频接通、服务完成之后，才正式进你的钱包。"));
        tvUserInfo      = findViewById(R.id.tv_user_info);
        tvCredit        = findViewById(R.id.tv_credit);
        tvCreditTip     = findViewById(R.id.tv_credit_tip);

        // Later refreshes and retries use this copy, so a change to GlobalData after creation is
        // not seen by this screen.
        currentUserId = GlobalData.currentUserId;
        // Returning here skips all the button wiring below, since the activity is already
        // finishing.
        if (currentUserId == 0) {
            Toast.makeText(this, "未获取到ID，请重新登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        findViewById(R.id.btn_settings).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.btn_my_aa).setOnClickListener(v ->
                startActivity(new Intent(this, MyAAActivity.class)));
        findViewById(R.id.btn_withdraw).setOnClickListener(v ->
                startActivity(new Intent(this, WithdrawActivity.class)));

        findViewById(R.id.btn_customer_service).setOnClickListener(v -> {
            startActivity(new Intent(this, SupportActivity.class));
        });

        findViewById(R.id.btn_promote).setOnClickListener(v ->
                startActivity(new Intent(this, PromoteActivity.class)));
    }

    /**
     * The watcher runs only while the screen is in the foreground; onResume restarts it.
     */
    @Override protected void onPause()  { super.onPause();  if (watcher != null) watcher.stop();  }
    @Override protected void onResume() {
        super.onResume();
        if (watcher != null) watcher.start();
        // The wallet is fetched again on every resume, so totals are fresh after coming back from
        // any screen opened here.
        fetchWalletData(currentUserId);
    }

    /**
     * Builds a dialog holding the QR image, scaled to fit with padding on all sides.
     */
    private void showCustomerService() {
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.wechat_qr);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Converts 12 dp to pixels: at a density of 3.0 the padding is 36 px.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        iv.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle("加客服微信")
                .setMessage("有问题随时找我，扫码加一下～")
                .setView(iv)
                .setPositiveButton("好啦", null)
                .show();
    }

    private void showIncomeHelp(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("知道啦", null)
                .show();
    }

    /**
     * Loads the wallet for userId and fills every text view, or routes to the gone or failed
     * state.
     */
    private void fetchWalletData(int userId) {
        // Network I/O cannot run on the main thread, so the request runs here and every view
        // change goes through runOnUiThread.
        new Thread(() -> {
            try {
                URL url = new URL("https://app-server.example/api/get-wallet/" + userId);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);

                // getResponseCode sends the request; 404 is taken as a deleted account, and any
                // other code but 200 as a failure that can be retried.
                int code = conn.getResponseCode();
                if (code == 404) {
                    showAccountGone();
                    return;
                }
                if (code != 200) {
                    showLoadFailed();
                    return;
                }

                BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();

                // getJSONObject throws when "wallet" is absent, which the catch turns into the
                // retry state; "cards" may be missing.
                JSONObject json = new JSONObject(sb.toString());
                JSONObject wallet = json.getJSONObject("wallet");
                JSONArray cards = json.optJSONArray("cards");

                double total            = wallet.optDouble("total", 0);
                double withdrawable     = wallet.optDouble("withdrawable", 0);
                // The server's balance field is shown as promotion income and pending_amount as
                // referral income.
                double promoteIncome    = wallet.optDouble("balance", 0);
                double drainIncome      = wallet.optDouble("pending_amount", 0);
                int userXCount          = wallet.optInt("x_count",0);
                String gender           = wallet.optString("gender","");
                String status           = wallet.optString("status","ACTIVE");
                // The score is x_count negated, so 3 marks give -3; it is above zero only if
                // x_count is negative.
                int creditScore         = -userXCount;
                // The limit is 10 when gender is "男" and 5 for anything else, an empty value
                // included; a female account with 3 marks has 2 left, which is not above 2, so the
                // tip takes the warning colour.
                int dangerThreshold     = "男".equals(gender)?10:5;
                int remaining           = dangerThreshold - userXCount;

                String walletText = "底仓总额：" + fmt(total) + " 个水蜜桃\n"
                        + "可提现：" + fmt(withdrawable) + " 个水蜜桃";
                // Only the first card's type is shown, always with ×1.
                if (cards != null && cards.length() > 0) {
                    walletText += "\n持有：" + cards.optJSONObject(0).optString("card_type") + " ×1";
                }

                // walletText is reassigned above, so the lambda needs this final copy.
                final String finalWalletText = walletText;

                // Clears the warning colour and retry listener that showLoadFailed may have set.
                runOnUiThread(() -> {
                    tvUserInfo.setTextColor(0xFF666666);
                    tvUserInfo.setOnClickListener(null);
                    tvUserInfo.setText("我的专属ID: " + userId);
                    tvDeposit.setText(finalWalletText);
                    tvPromoteIncome.setText("推广收入：" + fmt(promoteIncome) + " 个水蜜桃");
                    tvDrainIncome.setText("引流收入：" + fmt(drainIncome) + " 个水蜜桃（待对方成局解冻）");
                    if (tvCredit != null) {
                        // Positive scores get an explicit plus sign; zero and negatives print as
                        // they are.
                        String ds = creditScore > 0 ? "+" + creditScore : String.valueOf(creditScore);
                        tvCredit.setText("信用分：" + ds);
                        tvCredit.setTextColor(creditScore > 0 ? 0xFF2E7D32 : creditScore == 0 ? 0xFF333333 : 0xFFC62828);
                    }
                    if (tvCreditTip != null) {
                        tvCreditTip.setText("男".equals(gender) ? "男生信用分 -10 会被清退" : "女生信用分 -5 会被清退");
                        tvCreditTip.setTextColor(remaining > 2 ? 0xFF999999 : 0xFFC62828);
                    }
                });

            } catch (Exception e) {
                // IO and JSON errors alike end in the retry state.
                e.printStackTrace();
                showLoadFailed();
            }
        }).start();
    }
    /**
     * The dialog cannot be dismissed, so the only way out is re-registering.
     */
    private void showAccountGone() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("账号不在了")
                    .setMessage("服务器上找不到你的账号（可能数据已重置）。\n\n请重新注册一个吧。")
                    .setCancelable(false)
                    .setPositiveButton("重新注册", (d,w) -> {
                        // Wipes the app_settings preferences and the global id; the clear-task
                        // flags stop Back from returning to this screen.
                        getSharedPreferences("app_settings", MODE_PRIVATE).edit().clear().apply();
                        GlobalData.currentUserId = 0;
                        Intent i = new Intent(this, AgreementActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }).show();
        });
    }

    /**
     * Tapping the warning shows a loading text and reruns fetchWalletData with the same id.
     */
    private void showLoadFailed() {
        runOnUiThread(() -> {
            if (tvUserInfo != null) {
                tvUserInfo.setText("⚠ 加载失败，检查一下网络，点我重试");
                tvUserInfo.setTextColor(0xFFC62828);
                tvUserInfo.setOnClickListener(v -> {
                    tvUserInfo.setTextColor(0xFF666666);
                    tvUserInfo.setText("我的专属ID: 加载中...");
                    fetchWalletData(currentUserId);
                });
            }
        });
    }

    /**
     * Whole numbers print with no decimals and others with two: 12.0 gives "12", 12.5 gives
     * "12.50".
     */
    private String fmt(double v) {
        return v == Math.floor(v) ? String.valueOf((long) v)
                : String.format("%.2f", v);
    }

    /**
     * Sends body as UTF-8 JSON and returns the parsed reply; for codes of 400 and above the error
     * stream is read, so server error bodies come back as JSON rather than throwing.
     */
    private JSONObject postJson(String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://app-server.example" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            try (OutputStream os = conn.getOutputStream()) { os.write(body.toString().getBytes("UTF-8")); }

            int code = conn.getResponseCode();
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            // A missing stream or an empty body yields an empty object; a body that is not JSON
            // throws.
            if (is == null) return new JSONObject();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                String s; while ((s = br.readLine()) != null) sb.append(s);
            }
            return sb.length() == 0 ? new JSONObject() : new JSONObject(sb.toString());
        } finally {
            // Runs whether reading succeeded or threw.
            conn.disconnect();
        }
    }
}
