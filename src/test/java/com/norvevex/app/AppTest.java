package com.norvevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;
import backend.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in once and gives the tests its client side: accounts, money, cards, waiting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        StubServer.start();
        Backend.openMale = 0;   // every city with a user is open, unless a test says otherwise
        Backend.openFemale = 0;
    }

    @After
    public void restoreSettings() {
        Backend.openMale = Backend.openFemale = 15;
        Backend.chatSeconds = 600;
        Backend.callSeconds = Backend.choiceSeconds = 30;
        Backend.freeSeconds = 300;
        Backend.lockSeconds = 600;
        GlobalData.currentUserId = 0;
    }

    /** A request as the app's own screens make it (Api), from the test's thread. */
    static JSONObject http(String path, String json) throws Exception {
        return json == null ? Api.getJson(path) : Api.postJson(path, new JSONObject(json));
    }

    static int newUser(String city, String gender) throws Exception {
        return http("/api/register", "{\"nickname\":\"小" + gender + "\",\"age\":25,\"gender\":\"" + gender
                + "\",\"city\":\"" + city + "\",\"password\":\"pw\"}").getInt("user_id");
    }

    /** A recharge order that a test marks paid, as billing would; the next read of it credits 20 peaches. */
    static String pay(int uid, String action, int cardId) throws Exception {
        String no = http("/api/recharge-order", "{\"user_id\":" + uid + ",\"action\":\"" + action
                + "\",\"card_id\":" + cardId + "}").getString("order_no");
        Backend.orders.get(no).status = "PAID";
        return no;
    }

    static void topUp(int uid) throws Exception {
        http("/api/recharge-order/" + pay(uid, "发布", 0), null);
    }

    static int publish(int uid, String city, String gps) throws Exception {
        topUp(uid);
        return http("/api/publish", "{\"user_id\":" + uid + ",\"city\":\"" + city + "\",\"content\":\"吃个夜宵\","
                + "\"end_time\":\"" + Backend.time(System.currentTimeMillis() + 86400000L) + "\",\"gps\":\"" + gps + "\"}").getInt("card_id");
    }

    /** A card of a new publisher, joined by a new participant with peaches: a running chat room. */
    static int[] room() throws Exception {
        int pub = newUser("杭州", "女"), part = newUser("杭州", "男");
        int card = publish(pub, "杭州", "30.2,120.1");
        topUp(part);
        http("/api/join", "{\"user_id\":" + part + ",\"card_id\":" + card + "}");
        return new int[]{pub, part, card};
    }

    /** The publisher's 11th message moves the room to the video check. */
    static void toVideo(int[] room) throws Exception {
        for (int i = 0; i < 11; i++) say(room[0], room[2], "第" + i + "句");
    }

    /** A room whose video check both sides agreed to: stage 3, result SUCCESS, meet feedback open. */
    static int[] metRoom() throws Exception {
        int[] r = room();
        toVideo(r);
        choose(r[0], r[2], "AGREE");
        choose(r[1], r[2], "AGREE");
        return r;
    }

    static int wallet(int uid, String field) throws Exception {
        return http("/api/get-wallet/" + uid, null).getJSONObject("wallet").getInt(field);
    }

    static void choose(int uid, int card, String choice) throws Exception {
        http("/api/video/choice", "{\"user_id\":" + uid + ",\"card_id\":" + card + ",\"choice\":\"" + choice + "\"}");
    }

    /** Opens a screen of the app as the given user, for the given card (CARD_ID). */
    static <T extends Activity> T open(Class<T> screen, int uid, int card) {
        GlobalData.currentUserId = uid;
        Intent i = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CARD_ID", card);
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static void say(int uid, int card, String text) throws Exception {
        http("/api/chat/send", "{\"user_id\":" + uid + ",\"card_id\":" + card + ",\"content\":\"" + text + "\"}");
    }

    /** Runs the main looper (advancing its clock) until the condition holds; fails after 15 s. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }

    static boolean toast(String part) {
        String t = ShadowToast.getTextOfLatestToast();
        return t != null && t.contains(part);
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static boolean started(Activity a, Class<?> target) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Picks the item with this text in the latest list dialog (CityPicker, the distance menu). */
    static void pick(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, 0);
        }
    }

    static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The first view under root whose text or hint contains the given text, or null. */
    static TextView findText(View root, String part) {
        if (root instanceof TextView && (((TextView) root).getText() + "|" + ((TextView) root).getHint()).contains(part)) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) root).getChildAt(i), part);
            if (t != null) return t;
        }
        return null;
    }
}
