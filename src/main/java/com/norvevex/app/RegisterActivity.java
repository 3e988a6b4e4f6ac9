/*
 * Collects nickname, age, gender, city, password and an optional invite code, checks them locally,
 * then posts them to the register endpoint on a worker thread. On a 200 reply it stores the
 * returned user id in GlobalData and in the app_settings preferences, then opens HomeActivity and
 * closes itself. Side links show the terms and privacy texts in dialogs, or switch to login.
 */
package com.norvevex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    private static final List<String> CITIES = Arrays.asList(
            "北京", "上海", "广州", "深圳", "杭州", "成都", "重庆", "武汉", "南京", "西安");

    private EditText etNickname, etAge, etPassword, etPasswordConfirm, etInviteCode;
    private RadioGroup rgGender;
    private TextView tvCity;
    private CheckBox cbAgree;
    /**
     * Stays empty until the picker returns a city; register refuses to submit while it is empty.
     */
    private String selectedCity = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etNickname = findViewById(R.id.et_nickname);
        etAge = findViewById(R.id.et_age);
        rgGender = findViewById(R.id.rg_gender);
        tvCity = findViewById(R.id.tv_register_city);
        etPassword = findViewById(R.id.et_password);
        etPasswordConfirm = findViewById(R.id.et_password_confirm);
        etInviteCode = findViewById(R.id.et_invite_code);
        cbAgree = findViewById(R.id.cb_agree);
        PwdEye.attach(etPassword);
        PwdEye.attach(etPasswordConfirm);

        // Passing selectedCity lets the dialog check the current city; the callback updates both
        // the field and the label.
        tvCity.setOnClickListener(v -> CityPicker.showList(this, "选择你所在的城市", CITIES, selectedCity, city -> {
            selectedCity = city;
            tvCity.setText(city);
        }));
        findViewById(R.id.tv_open_terms).setOnClickListener(v -> showText("用户协议",
                "1. 你需要年满 18 岁。\n2. 发布、参与一个局都需要 20 个水蜜桃底仓。\n"
                        + "3. 聊天室内禁止发送联系方式。\n4. 视频核验造假、爽约会扣信用分，严重的会被清退。"));
        findViewById(R.id.tv_open_privacy).setOnClickListener(v -> showText("隐私政策",
                "我们只收集昵称、年龄、性别、城市和发布时的定位，用于匹配同城的局；\n"
                        + "视频画面只在核验的 30 秒内转发给对方，不做保存。"));
        // Going to login finishes this screen, so back does not return to the form.
        findViewById(R.id.tv_go_login).setOnClickListener(v -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        findViewById(R.id.btn_register).setOnClickListener(v -> register());
    }

    private void showText(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("知道啦", null).show();
    }

    /**
     * Checks run in order and stop at the first failure with a toast: required fields, then city,
     * then matching passwords, then the agreement box. Passwords are trimmed, so leading or
     * trailing spaces are not part of what is sent.
     */
    private void register() {
        String nickname = etNickname.getText().toString().trim();
        String age = etAge.getText().toString().trim();
        String pwd = etPassword.getText().toString().trim();
        String pwd2 = etPasswordConfirm.getText().toString().trim();
        String invite = etInviteCode.getText().toString().trim();
        int genderId = rgGender.getCheckedRadioButtonId();

        // getCheckedRadioButtonId returns -1 when no gender button is checked.
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(age) || TextUtils.isEmpty(pwd) || genderId == -1) {
            Toast.makeText(this, "昵称、年龄、性别、密码都要填哦~", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(selectedCity)) { Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show(); return; }
        if (!pwd.equals(pwd2)) { Toast.makeText(this, "两次输入的密码不一样", Toast.LENGTH_SHORT).show(); return; }
        if (!cbAgree.isChecked()) { Toast.makeText(this, "请先勾选同意用户协议和隐私政策", Toast.LENGTH_SHORT).show(); return; }

        // Api blocks, so the request runs on a new thread and every UI change is posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("nickname", nickname);
                // parseInt throws on age text that is not a whole number, for example "18.5";
                // control then reaches the catch below, which shows the exception message after
                // the network-error label.
                body.put("age", Integer.parseInt(age));
                // Any checked button other than rb_male is sent as female.
                body.put("gender", genderId == R.id.rb_male ? "男" : "女");
                body.put("city", selectedCity);
                body.put("password", pwd);
                // A blank invite code is left out of the body entirely.
                if (!invite.isEmpty()) body.put("invite_code", invite);
                JSONObject res = Api.postJson("/api/register", body);
                // Api fills in code with the HTTP status when the server omits it, so any non-200
                // reply shows the server's message or the default text.
                if (res.optInt("code") != 200) {
                    String msg = res.optString("message", "注册失败");
                    runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
                    return;
                }
                // getInt throws if user_id is missing, which also lands in the catch.
                int uid = res.getInt("user_id");
                runOnUiThread(() -> {
                    GlobalData.currentUserId = uid;
                    // The id is saved under saved_user_id in app_settings, the same file that
                    // SettingsActivity clears on logout.
                    getSharedPreferences("app_settings", MODE_PRIVATE).edit().putInt("saved_user_id", uid).apply();
                    Toast.makeText(this, "注册成功！你的专属ID是 " + uid + "，登录要用，记好哦", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(this, HomeActivity.class));
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }
}
