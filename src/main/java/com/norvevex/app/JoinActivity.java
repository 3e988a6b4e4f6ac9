/*
 * Shows a swipeable list of cards from the backend, filtered by a chosen open city and a distance
 * limit, with each card labelled by its distance from the device. On create it asks for a one-off
 * network location and, on a background thread, fetches the open city list and the user's wallet
 * city; a wallet city that is open becomes the selection and triggers a card load. Card loads run
 * on their own threads and are also started by resume, by a location fix and by either picker.
 * Each result is posted back to the UI thread, where only the newest request may replace the
 * pager's adapter. A session watcher runs between resume and pause and opens a video or chat
 * screen for the card it reports.
 */
package com.norvevex.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager2.widget.ViewPager2;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinActivity extends AppCompatActivity {

    private ViewPager2 viewPager2;
    private TextView tvEmpty;
    private TextView tvJoinCity;
    private TextView tvJoinDistance;

    /**
     * A latitude of 0.0 serves as "no fix yet": loadCards skips distance work while myLat is still
     * 0.0.
     */
    private double myLat = 0.0, myLng = 0.0;

    /**
     * Initial city value, sent as the city query until a wallet city or a pick replaces it.
     */
    private String selectedCity = "全部";
    private final List<String> openCities = new ArrayList<>();
    // 0 means no distance limit (whole city)
    private int maxKm = 0;
    private SessionWatcher watcher;
    // Only the latest card request may fill the list; an earlier one that answers late is dropped
    private int cardsRequest = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        // Type 2 opens VideoActivity and any other type opens ChatActivity; the card id goes along
        // as the CARD_ID extra.
        watcher = new SessionWatcher(this, (type, cardId) -> {
            Intent i = new Intent(this, type == 2 ? VideoActivity.class : ChatActivity.class);
            i.putExtra("CARD_ID", cardId);
            startActivity(i);
        });

        tvJoinCity = findViewById(R.id.tv_join_city);
        tvJoinDistance = findViewById(R.id.tv_join_distance);
        tvEmpty = findViewById(R.id.tv_empty);
        viewPager2 = findViewById(R.id.view_pager);

        // Without permission this only asks for it; the location fix then comes through
        // onRequestPermissionsResult.
        requestLocation();

        loadCityContext();

        tvJoinCity.setOnClickListener(v -> {
            // The list is filled only after loadCityContext succeeds, so before that, or after it
            // fails, no picker is shown.
            if (openCities.isEmpty()) {
                Toast.makeText(this, "还没有开城的城市，先去「发布」看看哪些城市能发", Toast.LENGTH_LONG).show();
                return;
            }
            CityPicker.showList(this, "选择城市（只显示已开城的）",
                openCities, selectedCity, city -> {
                    selectedCity = city;
                    tvJoinCity.setText("城市：" + selectedCity + " ▼");
                    loadCards();
                });
        });

        tvJoinDistance.setOnClickListener(v -> {
            String[] options = new String[]{"1km内", "2km内", "5km内", "全城"};
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("选择距离")
                    .setItems(options, (dialog, which) -> {
                        tvJoinDistance.setText("距离：" + options[which] + " ▼");
                        // Maps the option index to kilometres: 0 gives 1, 1 gives 2, 2 gives 5,
                        // and 3 (whole city) gives 0, which means no limit.
                        maxKm = (which == 0) ? 1 : (which == 1) ? 2 : (which == 2) ? 5 : 0;
                        loadCards();
                        loadCards();
                    })
                    .show();
        });
    }

    private void loadCityContext() {
        // Both requests run in sequence on one thread; an exception in either skips the UI update,
        // so openCities keeps its old contents and only a toast appears.
        new Thread(() -> {
            try {
                URL cUrl = new URL("https://app-backend.example/api/cities");
                HttpURLConnection c = (HttpURLConnection) cUrl.openConnection();
                c.setConnectTimeout(6000);
                c.setReadTimeout(6000);

                BufferedReader cr = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
                StringBuilder cb = new StringBuilder();
                String cl;
                while ((cl = cr.readLine()) != null) cb.append(cl);
                cr.close();

                JSONObject cj = new JSONObject(cb.toString());
                // A missing open_cities key yields an empty list rather than an error.
                JSONArray open = cj.optJSONArray("open_cities");
                List<String> list = new ArrayList<>();
                if (open != null) {
                    for (int i = 0; i < open.length(); i++) list.add(open.optString(i));
                }

                URL wUrl = new URL("https://app-backend.example/api/get-wallet/" + GlobalData.currentUserId);
                HttpURLConnection w = (HttpURLConnection) wUrl.openConnection();
                w.setConnectTimeout(6000);
                w.setReadTimeout(6000);

                BufferedReader wr = new BufferedReader(new InputStreamReader(w.getInputStream(), "utf-8"));
                StringBuilder wb = new StringBuilder();
                String wl;
                while ((wl = wr.readLine()) != null) wb.append(wl);
                wr.close();

                JSONObject wj = new JSONObject(wb.toString());
                JSONObject wallet = wj.optJSONObject("wallet");
                // A missing wallet object or city field both give an empty string, which leaves
                // the selection unchanged.
                String myCity = (wallet != null) ? wallet.optString("city", "") : "";

                runOnUiThread(() -> {
                    openCities.clear();
                    openCities.addAll(list);

                    // Only a wallet city that is also open is auto-selected and loaded; a closed
                    // one just sets the empty-state text, whose visibility loadCards controls, and
                    // an empty one changes nothing.
                    if (!myCity.isEmpty() && openCities.contains(myCity)) {
                        selectedCity = myCity;
                        tvJoinCity.setText("城市：" + selectedCity + " ▼");
                        loadCards();
                    } else if (!myCity.isEmpty()) {

                        tvEmpty.setText("你所在的「" + myCity + "」还在筹备中\n" +
                                "凑满 30 位用户（男女各 15）就会开城");

                    }
                });

            } catch (Exception e) {
                String err = e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, "城市列表加载失败：" + err, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The watcher runs only while the screen is in front; onPause stops it.
        if (watcher != null) watcher.start();

        // This is the first card load after onCreate, and it refreshes the list each time the
        // screen returns.
        loadCards();

    }
    private void requestLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, which calls back into
            // this method once permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 100);
            return;
        }

        // Asks for one network-provider fix; with a null looper the callback runs on this thread's
        // looper, here the main thread, and reloads the cards so distances can be filled in.
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,new android.location.LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {
                myLat = location.getLatitude();
                myLng = location.getLongitude();
                loadCards();
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(@NonNull String provider) {}
            public void onProviderDisabled(@NonNull String provider) {}

        }, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Only the first entry, fine location, decides whether to retry; a denial leaves myLat
            // at 0.0, so cards get the fallback distance text.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
            } else {
                Toast.makeText(this, "必须允许定位才能参与哦~", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (watcher != null) watcher.stop();
    }


    private void loadCards() {
        // Pre-incremented on the UI thread: calls 1 and 2 get ids 1 and 2, and if call 1 answers
        // last, its check against cardsRequest (now 2) fails and its list is dropped. The error
        // paths below do not check the id, so a stale request can still show its toast.
        final int request = ++cardsRequest;
        new Thread(() -> {
            try {
                // A user id of 0 means no login was stored, so no request is sent.
                if (GlobalData.currentUserId == 0) {
                    runOnUiThread(() -> Toast.makeText(this, "Error: GlobalData.currentUserId 是 0！(抽屉没拿到ID)", Toast.LENGTH_LONG).show());
                    return;
                }
                URL url = new URL("https://app-backend.example/api/get-cards/" + GlobalData.currentUserId+ "?city=" + selectedCity+ "&maxKm=" + maxKm );
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");

                if (conn.getResponseCode() != 200) {
                    int realCode = conn.getResponseCode();
                    runOnUiThread(() -> Toast.makeText(this, "Error: 接口报错，状态码 " + realCode, Toast.LENGTH_LONG).show());
                    return;
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();
                JSONObject result = new JSONObject(sb.toString());
                // getJSONArray throws when cards is missing, which lands in the catch and shows
                // the error toast.
                JSONArray arr = result.getJSONArray("cards");

                List<JSONObject> tempList = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject card = arr.getJSONObject(i);

                    // Cards get a distance only once a fix exists; otherwise the fallback text is
                    // set. A gps value without a comma leaves distance_text unset, and an
                    // unparsable number throws and aborts the whole load.
                    if (myLat != 0.0 && card.has("gps")) {
                        // "gps" is stored as "lat,lng"
                        String gps = card.getString("gps");
                        if (gps.contains(",")) {
                            String[] p = gps.split(",");
                            double dist = calculateDistance(myLat, myLng, Double.parseDouble(p[0]), Double.parseDouble(p[1]));
                            // Rounds to one decimal place, e.g. 2.345 becomes "2.3 km".
                            card.put("distance_text", String.format("%.1f km", dist));
                        }
                    } else {
                        card.put("distance_text", "未知");
                    }

                    tempList.add(card);
                }

                runOnUiThread(() -> {
                    // Drops results from any request older than the newest one.
                    if (request != cardsRequest) return;
                    if (tempList.isEmpty()) {
                        tvEmpty.setVisibility(View.VISIBLE);
                        viewPager2.setVisibility(View.GONE);
                    } else {
                        tvEmpty.setVisibility(View.GONE);
                        viewPager2.setVisibility(View.VISIBLE);
                        // A fresh adapter each time replaces the old list entirely.
                        viewPager2.setAdapter(new CardAdapter(this, tempList));
                        Toast.makeText(this, "成功加载 " + tempList.size() + " 张卡片", Toast.LENGTH_SHORT).show();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                String err = e.getMessage();

                runOnUiThread(() -> {Toast.makeText(this, "Error: " + err, Toast.LENGTH_LONG).show();

                });
            }

        }).start();
    }


    // Haversine great-circle distance in km
    private double calculateDistance(double lat1, double lon1, double lat2, double lon2){
        // R is the Earth's mean radius in km. Example: two points one degree of latitude apart on
        // one meridian give dLat ≈ 0.017453 rad, a ≈ 7.615e-5 and c ≈ 0.017453, so about 111.2 km.
        double R = 6371; double dLat = Math.toRadians(lat2 - lat1); double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // atan2 keeps the angle accurate for nearly coincident and nearly antipodal points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }
}
