/*
 * Account settings screen: change the password through a small dialog, delete the account after a
 * confirmation, log out, or go back. Password change and deletion post the current GlobalData user
 * id on worker threads and report the outcome through toasts. Logout and a successful deletion
 * both go through leaveTo, which wipes the saved settings and the in-memory id before starting a
 * fresh task.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.btn_change_pwd).setOnClickListener(v -> showChangePwd());
        // Deletion runs only from the confirmation dialog's positive button.
        findViewById(R.id.btn_delete_account).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("确定注销账号？")
                .setMessage("注销后账号和钱包都会被删除，不能恢复。")
                .setPositiveButton("确认注销", (d, w) -> deleteAccount())
                .setNegativeButton("算了", null)
                .show());
        // 退出登录：清掉保存的 ID，回到登录页
        findViewById(R.id.btn_logout).setOnClickListener(v -> leaveTo(LoginActivity.class));
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }

    /**
     * The dialog is built in code: two password fields with the eye toggle, stacked in a padded
     * vertical box.
     */
    private void showChangePwd() {
        EditText etOld = new EditText(this);
        etOld.setHint("旧密码");
        EditText etNew = new EditText(this);
        etNew.setHint("新密码");
        PwdEye.attach(etOld);
        PwdEye.attach(etNew);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(40, 20, 40, 0);
        box.addView(etOld);
        box.addView(etNew);
        new AlertDialog.Builder(this)
                .setTitle("修改密码")
                .setView(box)
                .setPositiveButton("确定", (d, w) -> {
                    String oldPwd = etOld.getText().toString().trim();
                    String newPwd = etNew.getText().toString().trim();
                    // Empty input is rejected before any request. The dialog has already closed on
                    // the button press, so the user must reopen it to retry.
                    if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd)) {
                        Toast.makeText(this, "旧密码和新密码都不能为空哦~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new Thread(() -> {
                        try {
                            JSONObject body = new JSONObject();
                            // The id is read when the request is built, so it belongs to whoever
                            // is logged in at that moment.
                            body.put("user_id", GlobalData.currentUserId);
                            body.put("old_password", oldPwd);
                            body.put("new_password", newPwd);
                            JSONObject res = Api.postJson("/api/change-password", body);
                            // A 200 reply gives the success text; otherwise the server's message,
                            // or the default if there is none.
                            String msg = res.optInt("code") == 200 ? "密码改好啦" : res.optString("message", "修改失败");
                            runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
                        } catch (Exception e) {
                            runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
                        }
                    }).start();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void deleteAccount() {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", GlobalData.currentUserId);
                JSONObject res = Api.postJson("/api/delete-account", body);
                // The reply is handled on the UI thread because success leads to leaveTo, which
                // starts an activity.
                runOnUiThread(() -> {
                    if (res.optInt("code") != 200) {
                        Toast.makeText(this, res.optString("message", "注销失败"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show();
                    // After deletion the user lands on the agreement screen, where sign-up starts,
                    // rather than on login.
                    leaveTo(AgreementActivity.class);
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // 和「重新注册」一样：先清掉保存的设置和全局 ID，再以新任务打开目标页，返回键回不来
    private void leaveTo(Class<?> target) {
        // clear removes every key in app_settings, including the saved_user_id written at
        // registration.
        getSharedPreferences("app_settings", MODE_PRIVATE).edit().clear().apply();
        GlobalData.currentUserId = 0;
        Intent i = new Intent(this, target);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so back cannot reach screens
        // of the old account.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
