/*
 * Exercises publishing and browsing cards: the publish form with and without balance, the join
 * list by city and distance, joining a card, and a race between two city requests. Before each
 * test a hook grants location permissions and enables the network provider on the shadow
 * LocationManager, so at() can feed a fix to the screens. Cards that a test needs beforehand are
 * created through AppTest.publish, which tops up the publisher first, so their balances come from
 * the backend rather than from the UI.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import backend.Backend;
import backend.StubServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class CardsTest extends AppTest {

    /**
     * Shadow of the application's LocationManager, set up before each test and driven by at.
     */
    private ShadowLocationManager location;

    @Before
    public void allowLocation() {
        // Grants both location permissions to the test application before any screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"));
        // Only the network provider is enabled, which matches the provider of the fixes that at()
        // simulates.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Sets the simulated position. For example, at(34.26, 108.95) in the join test places the user
     * exactly on their own card.
     */
    private void at(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        location.simulateLocation(l);
    }

    /**
     * Builds a fresh publish screen and fills it in order: position, city from the picker, end
     * time 23:59, then content. The submit click is left to the caller.
     */
    private PublishActivity fillPublish(String city) throws Exception {
        PublishActivity a = Robolectric.buildActivity(PublishActivity.class).setup().get();
        at(30.66, 104.06);
        click(a, R.id.tv_select_city);
        // pick reads the latest dialog's list, so this waits until that dialog is a showing
        // AlertDialog rather than some earlier one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        pick(city);
        click(a, R.id.et_time);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 23:59 and pressing the positive button hands the time to the screen the way a
        // user's choice would.
        picker.updateTime(23, 59);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        type(a, R.id.et_content, "一起去吃火锅");
        return a;
    }

    @Test
    public void publishSendsTheCardOrGoesToRechargeWhenShort() throws Exception {
        TimeZone zone = TimeZone.getDefault();   // a phone off UTC, where 23:59 is still ahead today
        // The offset of 8 hours is chosen so that today's 23:59 is still ahead. Before 12:00 UTC
        // the zone is GMT+08:00, so 03:00 UTC becomes 11:00 local. From 12:00 UTC it is GMT-08:00,
        // so 15:00 UTC becomes 07:00 local.
        TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .get(Calendar.HOUR_OF_DAY) < 12 ? "GMT+08:00" : "GMT-08:00"));
        try {
            publishIn成都();
        } finally {
            // Restoring the zone keeps later tests in the same JVM from running under the shifted
            // one.
            TimeZone.setDefault(zone);
        }
    }

    private void publishIn成都() throws Exception {
        int uid = newUser("成都", "女");
        GlobalData.currentUserId = uid;
        PublishActivity poor = fillPublish("成都");
        // With no balance, submitting leads to RechargeActivity with ACTION_TYPE 发布 instead of
        // publishing.
        click(poor, R.id.btn_submit_publish);
        waitFor(() -> started(poor, RechargeActivity.class));
        assertTrue(toast("底仓不足"));
        assertEquals("发布", next(poor).getStringExtra("ACTION_TYPE"));

        // After the top-up, the same form publishes, the screen finishes, and the wallet's first
        // card is a publish card.
        topUp(uid);
        PublishActivity a = fillPublish("成都");
        click(a, R.id.btn_submit_publish);
        waitFor(a::isFinishing);
        assertTrue(toast("发布成功"));
        assertEquals("发布卡", http("/api/get-wallet/" + uid, null).getJSONArray("cards").getJSONObject(0).getString("card_type"));
        // The expected end_time is today's 23:59:00 in the shifted zone, written in UTC. Under
        // GMT+08:00 that is 15:59:00 UTC on the same date.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The cards are read as a different user from the same city, and the last entry of the
        // answer is taken as the card just published.
        JSONArray cards = http("/api/get-cards/" + newUser("成都", "男") + "?city=成都&maxKm=0", null).getJSONArray("cards");
        assertEquals(utc.format(end.getTime()), cards.getJSONObject(cards.length() - 1).getString("end_time"));
    }

    @Test
    public void joinListsMyCityByDistanceAndSaysWhenACityIsNotOpen() throws Exception {
        // The first card lies 0.01° of longitude from the user: at latitude 34.26 that is about
        // 111.3 × cos 34.26° × 0.01 ≈ 0.92 km, shown as 0.9 km. The second card is 0.14° north,
        // about 15.6 km away. The user's own card is not listed, hence a count of 2 and then 1
        // within 1 km.
        publish(newUser("西安", "女"), "西安", "34.26,108.94");
        publish(newUser("西安", "女"), "西安", "34.40,108.94");
        int me = newUser("西安", "男");
        publish(me, "西安", "34.26,108.95");
        GlobalData.currentUserId = me;
        JoinActivity a = Robolectric.buildActivity(JoinActivity.class).setup().get();
        at(34.26, 108.95);
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        waitFor(() -> text(a, R.id.tv_join_city).contains("西安") && pager.getAdapter() != null
                && pager.getAdapter().getItemCount() == 2);

        click(a, R.id.tv_join_distance);
        pick("1km内");
        waitFor(() -> pager.getAdapter().getItemCount() == 1);
        View item = ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).getChildAt(0);
        assertNotNull(findText(item, "年龄: 25 岁 | 距离: 0.9 km"));

        // Setting openMale back to 15 undoes the hook's 0, so a city whose only user is this new
        // one counts as not open.
        Backend.openMale = 15;
        GlobalData.currentUserId = newUser("拉萨", "男");
        JoinActivity closed = Robolectric.buildActivity(JoinActivity.class).setup().get();
        waitFor(() -> text(closed, R.id.tv_empty).contains("「拉萨」还在筹备中"));
    }

    @Test
    public void aLateAnswerForAnEarlierCityDoesNotReplaceTheCardsShown() throws Exception {
        publish(newUser("兰州", "女"), "兰州", "36.06,103.83");
        publish(newUser("兰州", "女"), "兰州", "36.07,103.83");
        publish(newUser("银川", "女"), "银川", "38.49,106.23");
        GlobalData.currentUserId = newUser("银川", "男");
        JoinActivity a = Robolectric.buildActivity(JoinActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        waitFor(() -> text(a, R.id.tv_join_city).contains("银川") && pager.getAdapter() != null
                && pager.getAdapter().getItemCount() == 1);

        StubServer.stop();   // the request for 兰州 is held until the one for 银川 has answered
        Socket held;
        try (ServerSocket hold = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            // The 10 s timeout makes accept throw instead of hanging if the app never connects.
            hold.setSoTimeout(10000);
            click(a, R.id.tv_join_city);
            pick("兰州");
            held = hold.accept();
        }
        // The listener is closed by now, so the restarted server serves the second city's request
        // normally, and its answer is shown first.
        StubServer.start();
        click(a, R.id.tv_join_city);
        pick("银川");
        waitFor(() -> toast("成功加载 1 张卡片"));

        // Only now is the held connection relayed to the live server. A thread copies the app's
        // request up, and this thread copies the reply back, so the stale answer reaches the app
        // last.
        try (Socket app = held; Socket up = new Socket("127.0.0.1", 443)) {
            new Thread(() -> {
                try { app.getInputStream().transferTo(up.getOutputStream()); } catch (Exception ignored) { }
            }).start();
            up.getInputStream().transferTo(app.getOutputStream());
        }
        // The sleep gives the app's background work time to finish, and idle runs whatever it
        // posted. The label and the count must still belong to the later city.
        Thread.sleep(500);
        shadowOf(a.getMainLooper()).idle();
        assertEquals("城市：银川 ▼", text(a, R.id.tv_join_city));
        assertEquals(1, pager.getAdapter().getItemCount());
    }

    @Test
    public void joiningACardOpensTheChatOrRechargeForThatCard() throws Exception {
        int card = publish(newUser("重庆", "女"), "重庆", "29.56,106.55");
        GlobalData.currentUserId = newUser("重庆", "男");
        JoinActivity a = Robolectric.buildActivity(JoinActivity.class).setup().get();
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() == 1);
        // The join button comes from the first item of the ViewPager2's inner RecyclerView, and
        // this same view is clicked again after the top-up.
        View join = ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).getChildAt(0)
                .findViewById(R.id.btn_item_join);
        join.performClick();
        confirmDialog();
        // Without balance, the confirmed join leads to recharge, carrying ACTION_TYPE 参与 and the
        // card's id.
        waitFor(() -> started(a, RechargeActivity.class));
        Intent recharge = next(a);
        assertEquals("参与", recharge.getStringExtra("ACTION_TYPE"));
        assertEquals(card, recharge.getIntExtra("CARD_ID", 0));

        topUp(GlobalData.currentUserId);
        join.performClick();
        confirmDialog();
        // After the top-up, the same confirmed join opens the chat for that card.
        waitFor(() -> started(a, ChatActivity.class));
        assertEquals(card, next(a).getIntExtra("CARD_ID", 0));
    }
}
