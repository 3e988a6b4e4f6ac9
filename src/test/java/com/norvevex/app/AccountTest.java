/*
 * Drives the settings, withdrawal and support screens under Robolectric and checks each one's
 * effect through the backend's own API. Each test registers a fresh user with newUser and sets
 * GlobalData.currentUserId before building the activity, because the screens act as that user.
 * Replies arrive asynchronously, so the tests await them with waitFor, which idles the main looper
 * until a toast, a text or a started intent appears.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTest {

    @Test
    public void settingsChangePasswordDeleteAndLogOut() throws Exception {
        // newUser always registers with the password "pw", which the dialog below has to enter as
        // the old password.
        int uid = newUser("苏州", "男");
        GlobalData.currentUserId = uid;
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(a, R.id.btn_change_pwd);
        // The dialog's two fields have no ids used here, so findText locates them by their text or
        // hint.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        findText(dialog, "旧密码").setText("pw");
        findText(dialog, "新密码").setText("new-pw");
        confirmDialog();
        waitFor(() -> toast("密码改好啦"));
        // A login with the new password answering 200 shows that the change reached the backend,
        // not just that a toast appeared.
        assertEquals(200, http("/api/login", "{\"user_id\":" + uid + ",\"password\":\"new-pw\"}").getInt("code"));

        click(a, R.id.btn_logout);
        Intent login = next(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logging out resets the current user to 0, so the delete step below has to set the id
        // again first.
        assertEquals(0, GlobalData.currentUserId);

        GlobalData.currentUserId = uid;
        click(a, R.id.btn_delete_account);
        confirmDialog();
        waitFor(() -> started(a, AgreementActivity.class));
        // After deletion the wallet lookup answers 404, so the user record is gone.
        assertEquals(404, http("/api/get-wallet/" + uid, null).getInt("code"));
    }

    @Test
    public void withdrawLowersTheAmountListsTheRequestAndRefusesTooMuch() throws Exception {
        GlobalData.currentUserId = newUser("苏州", "女");
        // topUp credits 20 peaches, which is the 20.0 the screen must show as available.
        topUp(GlobalData.currentUserId);
        WithdrawActivity a = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_withdraw_available).startsWith("可提现：20.0"));
        click(a, R.id.btn_withdraw_submit);
        // With the fields empty, the submit only shows a toast, so this is checked at once without
        // waiting.
        assertTrue(toast("都要填"));
        type(a, R.id.et_withdraw_amount, "5");
        type(a, R.id.et_withdraw_name, "张三");
        type(a, R.id.et_withdraw_account, "zs@example.com");
        click(a, R.id.btn_withdraw_submit);
        // Withdrawing 5 of 20 leaves 15.0, and the request is listed with its amount, method,
        // account and review status.
        waitFor(() -> text(a, R.id.tv_withdraw_available).startsWith("可提现：15.0"));
        assertNotNull(findText(a.findViewById(R.id.layout_withdraw_list), "5.0 个 → 支付宝 zs@example.com　审核中"));

        type(a, R.id.et_withdraw_amount, "100");
        click(a, R.id.btn_withdraw_submit);
        // Asking for 100 when 15 are left is refused, and the toast names 15.0 as the cap.
        waitFor(() -> toast("最多可提 15.0 个"));
        click(a, R.id.tv_withdraw_support);
        assertEquals(SupportActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void supportShowsASentMessage() throws Exception {
        GlobalData.currentUserId = newUser("苏州", "女");
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        type(a, R.id.et_support_input, "提现多久到账？");
        click(a, R.id.btn_support_send);
        // A sent message shows up in the message list, prefixed with the sender's label.
        waitFor(() -> findText(a.findViewById(R.id.layout_support_msgs), "我：提现多久到账？") != null);
    }
}
