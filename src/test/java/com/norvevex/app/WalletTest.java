/*
 * Tests the account screens against the in-process backend: MineActivity's wallet, credit and
 * navigation, RechargeActivity's order and payment flow, and PromoteActivity's invite details. A
 * payment is simulated by setting an order's status to PAID directly in Backend.orders. Some tests
 * shorten Backend timings or stop the stub server. The current user is chosen through
 * GlobalData.currentUserId before each screen is built, so that assignment must come before
 * buildActivity.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;
import backend.StubServer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WalletTest extends AppTest {

    /**
     * Returns the text of the primary clip's first item; it throws if nothing has been copied yet.
     */
    private static String clip(Activity a) {
        return ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A new user in 苏州 whom another user joined with the first one's invite code and recharged. */
    private static int inviter() throws Exception {
        int uid = newUser("苏州", "男");
        String code = http("/api/invite-info/" + uid, null).getString("invite_code");
        // Registers a second user with the first one's code and tops that user up. The backend
        // credits the inviter 4 when an invitee's paid order is read, which is the 4 of promotion
        // income the tests below expect.
        topUp(http("/api/register", "{\"nickname\":\"朋友\",\"age\":22,\"gender\":\"女\",\"city\":\"苏州\","
                + "\"password\":\"pw\",\"invite_code\":\"" + code + "\"}").getInt("user_id"));
        return uid;
    }

    @Test
    public void mineShowsWalletIncomesCreditAndOpensItsScreens() throws Exception {
        int uid = inviter();
        // Publishing freezes the 20 fee on the inviter's wallet and leaves the card OPEN, so it is
        // listed as a held card.
        publish(uid, "苏州", "31.3,120.6");
        GlobalData.currentUserId = uid;
        MineActivity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_user_info).equals("我的专属ID: " + uid));
        // A total of 24 less the 20 frozen by the open card leaves 4 withdrawable.
        assertEquals("底仓总额：24 个水蜜桃\n可提现：4 个水蜜桃\n持有：发布卡 ×1", text(a, R.id.tv_deposit));
        assertEquals("推广收入：4 个水蜜桃", text(a, R.id.tv_promote_income));
        assertEquals("信用分：0", text(a, R.id.tv_credit));
        // At a score of 0 the text keeps the dark grey colour; the next test expects red once the
        // score is negative.
        assertEquals(0xFF333333, ((TextView) a.findViewById(R.id.tv_credit)).getCurrentTextColor());
        assertEquals("男生信用分 -10 会被清退", text(a, R.id.tv_credit_tip));
        click(a, R.id.tv_drain_income);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The two arrays are paired by index, so each button must sit at the same position as the
        // screen it opens.
        int[] buttons = {R.id.btn_settings, R.id.btn_my_aa, R.id.btn_withdraw, R.id.btn_customer_service, R.id.btn_promote};
        Class<?>[] screens = {SettingsActivity.class, MyAAActivity.class, WithdrawActivity.class, SupportActivity.class, PromoteActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
    }

    @Test
    public void mineRetriesAfterAFailureShowsMarksInRedAndSendsAGoneAccountToRegister() throws Exception {
        int[] r = metRoom();
        // Cancelling the met card adds one mark to the canceller r[1]; the screen shows this as a
        // credit score of -1.
        http("/api/cancel-meet", "{\"user_id\":" + r[1] + ",\"card_id\":" + r[2] + "}");
        GlobalData.currentUserId = r[1];
        // Stopping the stub server first makes the initial load fail, so both the failure text and
        // the tap-to-retry path can be checked.
        StubServer.stop();
        MineActivity a = Robolectric.buildActivity(MineActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_user_info).contains("加载失败"));
        StubServer.start();
        // With the server running again, tapping the user line reloads the data.
        click(a, R.id.tv_user_info);
        waitFor(() -> text(a, R.id.tv_credit).equals("信用分：-1"));
        assertEquals(0xFFC62828, ((TextView) a.findViewById(R.id.tv_credit)).getCurrentTextColor());

        // A new user is made current and then deleted on the server, so the next screen finds no
        // account behind the stored id.
        GlobalData.currentUserId = newUser("苏州", "女");
        http("/api/delete-account", "{\"user_id\":" + GlobalData.currentUserId + "}");
        MineActivity gone = Robolectric.buildActivity(MineActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        confirmDialog();
        waitFor(() -> started(gone, AgreementActivity.class));
        Intent i = next(gone);
        // CLEAR_TASK means the existing task is dropped when the agreement screen opens.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The stored id is reset to 0 as part of sending the user away.
        assertEquals(0, GlobalData.currentUserId);
    }

    @Test
    public void rechargeForAJoinWaitsForPaymentThenOpensTheChat() throws Exception {
        int card = publish(newUser("苏州", "女"), "苏州", "31.3,120.6");
        int uid = newUser("苏州", "男");
        GlobalData.currentUserId = uid;
        // With the 参与 action and a card id, the backend ties the order to that card and locks the
        // card for this user for lockSeconds.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class)
                .putExtra("ACTION_TYPE", "参与").putExtra("CARD_ID", card);
        RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class, in).setup().get();
        assertTrue(text(a, R.id.tv_recharge_for).contains("#" + card));
        click(a, R.id.btn_make_order);
        waitFor(() -> text(a, R.id.tv_order_no).equals(String.valueOf(uid)));
        click(a, R.id.btn_copy_order);
        assertEquals(String.valueOf(uid), clip(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_pay).getVisibility());
        click(a, R.id.btn_save_qr);
        assertTrue(toast("已保存到「Pictures」"));
        click(a, R.id.btn_goto_service);
        assertEquals("weixin://scanqrcode", next(a).getDataString());

        // Order numbers are R plus a six-digit count, so the largest string key is the newest
        // order as long as counts stay at six digits (R100002 sorts above R100001).
        Backend.orders.get(Collections.max(Backend.orders.keySet())).status = "PAID";
        // The payment takes effect only when the order is read. The screen's next status check
        // credits 20, rewards any inviter and joins the locked card, after which the chat opens.
        waitFor(() -> started(a, ChatActivity.class));
        assertEquals(card, next(a).getIntExtra("CARD_ID", 0));
        // The joined card now counts as this user's running session.
        assertEquals(card, http("/api/session/" + uid, null).getInt("card_id"));
    }

    @Test
    public void aPaymentSeenAfterLeavingRechargeOpensNothing() throws Exception {
        int card = publish(newUser("苏州", "女"), "苏州", "31.3,120.6");
        GlobalData.currentUserId = newUser("苏州", "男");
        Intent in = new Intent(RuntimeEnvironment.getApplication(), RechargeActivity.class)
                .putExtra("ACTION_TYPE", "参与").putExtra("CARD_ID", card);
        ActivityController<RechargeActivity> screen = Robolectric.buildActivity(RechargeActivity.class, in).setup();
        RechargeActivity a = screen.get();
        click(a, R.id.btn_make_order);
        waitFor(() -> a.findViewById(R.id.btn_copy_order).getVisibility() == View.VISIBLE);
        Backend.orders.get(Collections.max(Backend.orders.keySet())).status = "PAID";
        synchronized (Backend.class) {   // the poll's answer waits until the screen is gone
            click(a, R.id.btn_copy_order);
            // Two seconds of main-looper time let the screen send its status check. That request
            // then blocks on the held monitor, because Backend.handle is a static synchronized
            // method.
            shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(2));
            screen.pause().stop().destroy();
        }
        // Once the monitor is released, the pending request finishes on its own thread; the sleep
        // gives it time before the looper is idled again.
        Thread.sleep(1000);
        // Any result posted back to the destroyed screen runs now, and it must not start the chat.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(started(a, ChatActivity.class));
    }

    @Test
    public void anUnpaidOrderIsCancelledAfterTheLock() throws Exception {
        // With a lock of zero seconds, a PENDING order is already past its lock at its first read
        // and is cancelled there.
        Backend.lockSeconds = 0;
        GlobalData.currentUserId = newUser("苏州", "男");
        RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        click(a, R.id.btn_make_order);
        waitFor(() -> a.findViewById(R.id.btn_copy_order).getVisibility() == View.VISIBLE);
        click(a, R.id.btn_copy_order);
        waitFor(() -> text(a, R.id.tv_order_status).equals("这个单被取消了，重新生成一个吧"));
    }

    @Test
    public void promoteShowsTheCodeQrAndCountAndCopies() throws Exception {
        // The inviter has exactly one invitee, which is the count checked below.
        int uid = inviter();
        String code = http("/api/invite-info/" + uid, null).getString("invite_code");
        GlobalData.currentUserId = uid;
        PromoteActivity a = Robolectric.buildActivity(PromoteActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_invite_code).equals(code));
        assertEquals("已经邀请：1 人", text(a, R.id.tv_invited_count));
        // A drawable shows that the QR image was fetched and decoded.
        assertNotNull(((ImageView) a.findViewById(R.id.iv_qr)).getDrawable());
        click(a, R.id.btn_copy_code);
        assertEquals(code, clip(a));
        click(a, R.id.btn_copy_link);
        // Only checks that the copied link text includes the code.
        assertTrue(clip(a).contains(code));
    }
}
