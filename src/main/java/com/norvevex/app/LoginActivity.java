/*
 * Signs a user in by posting the typed numeric id and password as JSON to the backend on a
 * background thread. A 200 reply stores the id both in GlobalData and in the app_settings
 * preferences, where the launcher screen reads it on later starts, then opens HomeActivity and
 * closes this screen. Any other code, or an exception, only shows a toast. The password field also
 * flips between hidden and visible text when its right-hand icon is tapped.
 */
package com.norvevex.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Current visibility state, flipped on each tap of the icon.
     */
    private boolean isPwdVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        EditText etId = findViewById(R.id.et_login_id);
        EditText etPwd = findViewById(R.id.et_login_pwd);
        PwdEye.attach(etPwd);
        Button btnLogin = findViewById(R.id.btn_login);

        // Tapping the right-hand drawable toggles password visibility
        etPwd.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Index 2 of the compound drawables is the right-hand one; with no icon, touches
                // pass through untouched.
                Drawable drawable = etPwd.getCompoundDrawables()[2];
                if (drawable != null && event.getRawX() >= (etPwd.getRight() - drawable.getBounds().width() - etPwd.getPaddingRight())) {
                    isPwdVisible = !isPwdVisible;
                    if (isPwdVisible) etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    else etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Changing the input type moves the cursor, so it is put back at the end of
                    // the text.
                    etPwd.setSelection(etPwd.getText().length());
                    // Consuming the release stops it from also reaching the field's default
                    // handling.
                    return true;
                }
            }
            return false;
        });

        btnLogin.setOnClickListener(v -> {
            String idStr = etId.getText().toString().trim();
            String pwdStr = etPwd.getText().toString().trim();

            // Both values are trimmed first, so input of only spaces counts as empty.
            if (TextUtils.isEmpty(idStr) || TextUtils.isEmpty(pwdStr)) {
                Toast.makeText(this, "ID和密码都不能为空哦~", Toast.LENGTH_SHORT).show();
                return;
            }

            new Thread(() -> {
                try {
                    URL url = new URL("https://app-backend.example/api/login");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    conn.setDoOutput(true);

                    // Long.parseLong throws on a non-numeric id, which the catch reports as a
                    // network error; JSONObject.quote escapes the password into a JSON string
                    // literal.
                    String jsonStr = "{\"user_id\": " + Long.parseLong(idStr) + ", \"password\": " + JSONObject.quote(pwdStr) + "}";
                    try (OutputStream os = conn.getOutputStream()) {
                        byte[] input = jsonStr.getBytes(StandardCharsets.UTF_8);
                        os.write(input, 0, input.length);
                    }

                    // Only the status code is used; the reply body is never read.
                    int code = conn.getResponseCode();

                    if (code == 200) {
                        runOnUiThread(() -> {
                            Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show();
                            GlobalData.currentUserId = Integer.parseInt(idStr);
                            android.content.SharedPreferences sp = getSharedPreferences("app_settings", MODE_PRIVATE);
                            sp.edit().putInt("saved_user_id", Integer.parseInt(idStr)).apply();

                            Intent intent = new Intent(this, HomeActivity.class);
                            startActivity(intent);

                            // Finishing removes the login screen from the back stack.
                            finish();
                        });
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "登录失败，状态码：" + code, Toast.LENGTH_LONG).show());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(this, "网络错误: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
            }).start();
        });
    }
}
