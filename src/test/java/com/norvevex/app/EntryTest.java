/*
 * Covers the way into the app: launch routing by the saved id, login checks and status, agreement
 * then register, registration itself, and the home screen's buttons. Login and registration both
 * set GlobalData.currentUserId and store the id as saved_user_id in app_settings. That stored id
 * is what MainActivity reads on the next launch to pick home over the agreement.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.RadioButton;

import backend.Backend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EntryTest extends AppTest {

    @Test
    public void launchGoesToAgreementWithoutSavedIdAndHomeWithIt() {
        // With no saved id stored, the launch goes to the agreement.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(first, AgreementActivity.class));

        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putInt("saved_user_id", 10042).apply();
        // A second launch with the stored id goes home and takes that id as the current user.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(again, HomeActivity.class));
        assertEquals(10042, GlobalData.currentUserId);
    }

    @Test
    public void loginChecksFieldsThenLogsInOrShowsStatus() throws Exception {
        int uid = newUser("上海", "男");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.btn_login);
        // Empty fields are refused before any request is made, so the toast is checked without
        // waiting.
        assertTrue(toast("ID和密码都不能为空"));

        type(a, R.id.et_login_id, String.valueOf(uid));
        type(a, R.id.et_login_pwd, "wrong");
        click(a, R.id.btn_login);
        // With a wrong password, the backend's 401 is shown in the toast.
        waitFor(() -> toast("登录失败，状态码：401"));

        type(a, R.id.et_login_pwd, "pw");
        click(a, R.id.btn_login);
        waitFor(() -> started(a, HomeActivity.class));
        assertEquals(uid, GlobalData.currentUserId);
        assertEquals(uid, a.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("saved_user_id", 0));
    }

    @Test
    public void agreeingOpensRegister() {
        AgreementActivity a = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        click(a, R.id.btn_agree);
        assertTrue(started(a, RegisterActivity.class));
    }

    @Test
    public void registerChecksPasswordsThenCreatesTheAccount() throws Exception {
        // Counting users beforehand lets the test show that mismatched passwords create no
        // account.
        int before = Backend.users.size();
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.et_nickname, "阿晚");
        type(a, R.id.et_age, "24");
        ((RadioButton) a.findViewById(R.id.rb_female)).setChecked(true);
        click(a, R.id.tv_register_city);
        pick("上海");
        type(a, R.id.et_password, "abc123");
        type(a, R.id.et_password_confirm, "abc124");
        ((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
        click(a, R.id.btn_register);
        assertTrue(toast("两次输入的密码不一样"));
        assertEquals(before, Backend.users.size());

        type(a, R.id.et_password_confirm, "abc123");
        click(a, R.id.btn_register);
        waitFor(() -> started(a, HomeActivity.class));
        int uid = GlobalData.currentUserId;
        // The success toast contains the new user's id.
        assertTrue(toast(String.valueOf(uid)));
        assertEquals(uid, a.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("saved_user_id", 0));
        // The city chosen in the picker is what the backend stores for the account.
        assertEquals("上海", http("/api/get-wallet/" + uid, null).getJSONObject("wallet").getString("city"));
    }

    @Test
    public void homeOpensItsScreensAndJumpsIntoARoomOnMyCard() throws Exception {
        int pub = newUser("南京", "女");
        int card = publish(pub, "南京", "32.0,118.8");
        GlobalData.currentUserId = pub;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        click(home, R.id.btn_go_publish);
        click(home, R.id.btn_go_join);
        click(home, R.id.btn_go_mine);
        // Three clicks queue three intents, and getNextStartedActivity hands them back in reverse
        // order of the clicks.
        assertEquals(MineActivity.class.getName(), next(home).getComponent().getClassName());
        assertEquals(JoinActivity.class.getName(), next(home).getComponent().getClassName());
        assertEquals(PublishActivity.class.getName(), next(home).getComponent().getClassName());

        int part = newUser("南京", "男");
        topUp(part);
        http("/api/join", "{\"user_id\":" + part + ",\"card_id\":" + card + "}");
        // The home screen, while open, sees the join on its user's card and starts the chat for it
        // without any click.
        waitFor(() -> started(home, ChatActivity.class));
        assertEquals(card, next(home).getIntExtra("CARD_ID", 0));
    }
}
