package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EntryTest extends AppTest {

    @Test
    public void launchGoesToAgreementWithoutSavedIdAndHomeWithIt() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(first, AgreementActivity.class));

        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putInt("saved_user_id", 10042).apply();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(started(again, HomeActivity.class));
        assertEquals(10042, GlobalData.currentUserId);
    }

    @Test
    public void loginChecksFieldsThenLogsInOrShowsStatus() throws Exception {
        int uid = newUser("上海", "男");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.btn_login);
        assertTrue(toast("ID和密码都不能为空"));

        type(a, R.id.et_login_id, String.valueOf(uid));
        type(a, R.id.et_login_pwd, "wrong");
        click(a, R.id.btn_login);
        waitFor(() -> toast("登录失败，状态码：401"));

        type(a, R.id.et_login_pwd, "pw");
        click(a, R.id.btn_login);
        waitFor(() -> started(a, HomeActivity.class));
        assertEquals(uid, GlobalData.currentUserId);
        assertEquals(uid, a.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getInt("saved_user_id", 0));
    }
}
