/*
 * Lets the user request a withdrawal and shows the withdrawable balance and past requests. submit
 * checks the amount, name and account, posts them with the account type chosen in the spinner, and
 * reloads on success. load fetches the wallet and then the record list on a worker thread and
 * redraws both on the UI thread. A link opens the support chat.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {

    /**
     * These labels fill the spinner, and the chosen label is sent as the account_type text.
     */
    private static final String[] ACCOUNT_TYPES = {"支付宝", "微信", "银行卡"};

    private TextView tvAvailable;
    private EditText etAmount, etName, etAccount;
    private Spinner spType;
    private LinearLayout layoutList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);

        tvAvailable = findViewById(R.id.tv_withdraw_available);
        etAmount = findViewById(R.id.et_withdraw_amount);
        etName = findViewById(R.id.et_withdraw_name);
        etAccount = findViewById(R.id.et_withdraw_account);
        spType = findViewById(R.id.sp_account_type);
        layoutList = findViewById(R.id.layout_withdraw_list);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ACCOUNT_TYPES);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spType.setAdapter(adapter);

        findViewById(R.id.btn_withdraw_submit).setOnClickListener(v -> submit());
        findViewById(R.id.tv_withdraw_support).setOnClickListener(v ->
                startActivity(new Intent(this, SupportActivity.class)));
        // The balance and the records load once on creation and again after each successful
        // request.
        load();
    }

    private void submit() {
        String amountStr = etAmount.getText().toString().trim();
        String name = etName.getText().toString().trim();
        String account = etAccount.getText().toString().trim();
        double amount;
        // Text that is not a number becomes 0, which the next check rejects, so "abc", "" and "-5"
        // all get the same prompt.
        try { amount = Double.parseDouble(amountStr); } catch (Exception e) { amount = 0; }
        if (amount <= 0 || TextUtils.isEmpty(name) || TextUtils.isEmpty(account)) {
            Toast.makeText(this, "提现数量、姓名、账号都要填哦~", Toast.LENGTH_SHORT).show();
            return;
        }
        // A separate final copy is needed because amount is assigned in two places and so cannot
        // be captured by the lambda.
        final double finalAmount = amount;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", GlobalData.currentUserId);
                body.put("amount", finalAmount);
                body.put("name", name);
                body.put("account", account);
                // The spinner is read on the worker thread at send time.
                body.put("account_type", spType.getSelectedItem().toString());
                JSONObject res = Api.postJson("/api/withdraw", body);
                boolean ok = res.optInt("code") == 200;
                // A 200 reply gives the fixed success text; otherwise the server's message, or the
                // default if there is none.
                String msg = ok ? "提现申请已提交，1-3 个工作日到账" : res.optString("message", "提现失败");
                runOnUiThread(() -> {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    // Only success clears the amount and reloads; a failure keeps the input for
                    // another try.
                    if (ok) {
                        etAmount.setText("");
                        load();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 可提现数量 + 提现记录
    private void load() {
        // The id is read once, before the thread starts, so both requests use the same user.
        int uid = GlobalData.currentUserId;
        new Thread(() -> {
            try {
                // getJSONObject throws when wallet is missing, so a bad wallet reply shows the
                // load error and draws neither part.
                JSONObject wallet = Api.getJson("/api/get-wallet/" + uid).getJSONObject("wallet");
                // records may be null; the loop condition then draws no rows.
                JSONArray records = Api.getJson("/api/withdraw-list/" + uid).optJSONArray("records");
                runOnUiThread(() -> {
                    // The amount is printed as a double, so 20 shows as 20.0.
                    tvAvailable.setText("可提现：" + wallet.optDouble("withdrawable", 0) + " 个水蜜桃（1 个 = 1 元）");
                    layoutList.removeAllViews();
                    // Each row joins the time, amount, account type, account and status from one
                    // record.
                    for (int i = 0; records != null && i < records.length(); i++) {
                        JSONObject r = records.optJSONObject(i);
                        TextView tv = new TextView(this);
                        tv.setPadding(0, 12, 0, 12);
                        tv.setText(r.optString("time") + "　" + r.optDouble("amount") + " 个 → "
                                + r.optString("account_type") + " " + r.optString("account") + "　" + r.optString("status"));
                        layoutList.addView(tv);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "加载失败，检查一下网络", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
