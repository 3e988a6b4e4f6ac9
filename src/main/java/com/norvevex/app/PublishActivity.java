/*
 * Collects a post (text, a city picked from the server's list of open cities, an end time and the
 * device location) and sends it to the server as JSON. onCreate starts a location request at once
 * and wires three handlers. The city label loads the open-city list on a background thread and
 * shows a picker. The time field opens a 24-hour picker that stores a display string and a UTC
 * string. The submit button checks every field before calling submitPublishToServer. The handlers
 * share state through selectedCity, finalUtcTime, currentLat and currentLng, and submit reads what
 * the others wrote. On success the screen closes; when the error message mentions "底仓不足",
 * RechargeActivity opens.
 */
package com.norvevex.app;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublishActivity extends AppCompatActivity {
    private EditText etContent, etTime;
    private TextView tvSelectCity;
    /**
     * Copied from GlobalData in onCreate and sent as user_id with the post.
     */
    private int currentUserId = 0;
    private String selectedCity = "";
    /**
     * Both stay 0 until the single location update arrives; the submit handler reads either one
     * being 0 as having no fix yet.
     */
    private double currentLat = 0, currentLng = 0;
    private String finalUtcTime = ""; // 选中的结束时间，提交给服务器
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        currentUserId = GlobalData.currentUserId;
        etContent = findViewById(R.id.et_content);
        etTime = findViewById(R.id.et_time);
        tvSelectCity = findViewById(R.id.tv_select_city);
        Button btnSubmit = findViewById(R.id.btn_submit_publish);
        // Started early so a fix is usually in place by the time submit is tapped; without
        // permission it only asks for it and returns.
        requestLocation();
        // ===================== 点击城市→拉取开城列表 =====================
        tvSelectCity.setOnClickListener(v -> {
            loadOpenCitiesAndPick();
        });
        etTime.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(this, (view, hourOfDay, minute) -> {
                // Only hour and minute are set, so the date is always today's, even when the
                // picked time has already passed.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, 0);
                SimpleDateFormat showSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                etTime.setText(showSdf.format(cal.getTime()));
                // Formats the same instant in UTC for the server. For example, 21:30 picked on a
                // device at UTC+8 shows as 21:30, while finalUtcTime ends in 13:30:00.
                SimpleDateFormat utcSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                finalUtcTime = utcSdf.format(cal.getTime());
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });
        btnSubmit.setOnClickListener(v -> {
            String content = etContent.getText().toString().trim();
            String time = etTime.getText().toString().trim();
            if (TextUtils.isEmpty(selectedCity)) { Toast.makeText(this, "请选择城市", Toast.LENGTH_SHORT).show(); return; }
            // time is only the displayed text; finalUtcTime is what gets sent. Both are set
            // together in the picker callback, and the next check covers text that got into the
            // field some other way.
            if (TextUtils.isEmpty(content) || TextUtils.isEmpty(time)) { Toast.makeText(this, "请填完整信息", Toast.LENGTH_SHORT).show(); return; }
            if (TextUtils.isEmpty(finalUtcTime)) { Toast.makeText(this, "时间转换失败，请重新选择时间", Toast.LENGTH_SHORT).show(); return; }
            // An actual coordinate of exactly 0 is rejected as well. requestLocation asks again
            // for a fix or for permission, and the user has to tap submit once more.
            if (currentLat == 0 || currentLng == 0) {
                Toast.makeText(this, "正在获取定位，请稍等1秒后再点...", Toast.LENGTH_SHORT).show();
                requestLocation(); return;
            }
            // The location goes out as one "lat,lng" string built from the two doubles.
            submitPublishToServer(currentUserId, selectedCity, content, finalUtcTime, currentLat + "," + currentLng);
        });
    }
    
    // ===================== 拉取线上开城列表并弹出选择框 =====================
    private void loadOpenCitiesAndPick() {
        new Thread(() -> {
            try {
                URL url = new URL("https://app-server.example/api/cities");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject obj = new JSONObject(sb.toString());
                // A missing open_cities key counts as an empty list, which leads to the
                // no-open-cities toast instead of an empty picker.
                JSONArray openArr = obj.optJSONArray("open_cities");
                List<String> opens = new ArrayList<>();
                if (openArr != null) {
                    for (int i = 0; i < openArr.length(); i++) opens.add(openArr.optString(i));
                }
                runOnUiThread(() -> {
                    if (opens.isEmpty()) {
                        Toast.makeText(PublishActivity.this, "目前还没有开城的城市，去「我的钱包」邀请同城朋友一起开城吧～", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The current selection is passed to the picker, and the callback updates both
                    // the field and the label.
                    CityPicker.showList(PublishActivity.this, "选择城市（只显示已开城的）", opens, selectedCity, city -> {
                        selectedCity = city;
                        tvSelectCity.setText(city);
                    });
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(PublishActivity.this, "网络错误，稍后再试", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }
    private void requestLocation() {
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Request code 100 is not handled in this class, so after permission is granted no
        // location is fetched until requestLocation runs again, for example from the submit check.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 100);
            return;
        }
        // One network-provider fix; with a null Looper the listener runs on the calling thread's
        // looper, which is the main thread here.
        lm.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                currentLat = location.getLatitude();
                currentLng = location.getLongitude();
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        }, null);
    }
    private void submitPublishToServer(int userId, String city, String content, String endTimeUtc, String gps) {
        new Thread(() -> {
            try {
                URL url = new URL("https://app-server.example/api/publish");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                // 用 JSONObject 组装请求体，内容里的引号、换行等会被正确转义
                JSONObject body = new JSONObject();
                body.put("user_id", userId);
                body.put("city", city);
                body.put("content", content);
                body.put("end_time", endTimeUtc);
                body.put("gps", gps);
                String jsonParam = body.toString();
                try (OutputStream os = conn.getOutputStream()) {
                    byte[] input = jsonParam.getBytes(StandardCharsets.UTF_8);
                    os.write(input, 0, input.length);
                }
                // Only status 200 counts as success; every other status reads the error body.
                int code = conn.getResponseCode();
                if (code == 200) {
                    runOnUiThread(() -> {
                        Toast.makeText(PublishActivity.this, "发布成功啦~", Toast.LENGTH_LONG).show();
                        finish();
                    });
                } else {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "utf-8"));
                    StringBuilder sb = new StringBuilder();
                    String l;
                    while ((l = br.readLine()) != null) sb.append(l);
                    br.close();
                    conn.disconnect();
                    String err = sb.toString();
                    // Takes the text between "message":" and the next quote in the raw body; a
                    // body without that key throws, and the outer catch shows the network-error
                    // toast instead.
                    String tip = err.split("\"message\":\"")[1].split("\"")[0];
                    runOnUiThread(() -> {
                        Toast.makeText(PublishActivity.this, tip, Toast.LENGTH_LONG).show();
                        // Opens RechargeActivity with ACTION_TYPE "发布" after the toast, only when
                        // the message contains "底仓不足".
                        if (tip.contains("底仓不足")) {
                            Intent intent = new Intent(PublishActivity.this, RechargeActivity.class);
                            intent.putExtra("ACTION_TYPE", "发布");
                            startActivity(intent);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(PublishActivity.this, "网络错误", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
}
