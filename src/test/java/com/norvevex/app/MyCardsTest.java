/*
 * Checks the record list of MyAAActivity, both for a publisher's open card and for a room that
 * matched. myCards sets the current user and builds the screen. records returns the list container
 * that findText searches, so each check looks for a piece of a record's text or a button label.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyCardsTest extends AppTest {

    private static MyAAActivity myCards(int uid) {
        GlobalData.currentUserId = uid;
        return Robolectric.buildActivity(MyAAActivity.class).setup().get();
    }

    private static View records(MyAAActivity a) {
        return a.findViewById(R.id.layout_aa_records);
    }

    @Test
    public void myOpenCardCountsDownAndCanBeCancelled() throws Exception {
        int uid = newUser("苏州", "女");
        int card = publish(uid, "苏州", "31.3,120.6");
        MyAAActivity a = myCards(uid);
        // A record's header holds "#" and the card id, then the city and the user's role.
        waitFor(() -> findText(records(a), "#" + card + "　苏州　发布方") != null);
        assertNotNull(findText(records(a), "等待有人来参与"));
        // The remaining time is shown in hours.
        assertNotNull(findText(records(a), " 小时 "));
        findText(records(a), "取消发布（发布费退回）").performClick();
        confirmDialog();
        waitFor(() -> findText(records(a), "取消发布") == null && findText(records(a), "已结束") != null);
        // Cancelling refunds the publish fee, so withdrawable is back to 20, the amount topUp
        // paid.
        assertEquals(20, wallet(uid, "withdrawable"));
    }

    @Test
    public void afterAMatchEachSideReportsTheMeetOrCancelsIt() throws Exception {
        int[] r = metRoom();
        MyAAActivity part = myCards(r[1]);
        // Once the room has matched, the participant gets both meet-feedback buttons and the
        // cancel.
        waitFor(() -> findText(records(part), "未见面") != null);
        assertNotNull(findText(records(part), "已见面"));
        assertNotNull(findText(records(part), "取消赴约"));
        findText(records(part), "未见面").performClick();
        confirmDialog();
        waitFor(() -> findText(records(part), "已反馈，等对方") != null);
        assertNull(findText(records(part), "取消赴约"));
        // The participant's not-met report raises the publisher's x_count to 1 and removes the
        // participant's cancel.
        assertEquals(1, wallet(r[0], "x_count"));

        MyAAActivity pub = myCards(r[0]);
        waitFor(() -> findText(records(pub), "取消赴约") != null);
        findText(records(pub), "取消赴约").performClick();
        confirmDialog();
        waitFor(() -> findText(records(pub), "你取消了这次赴约（信用 -1）") != null);
        // The publisher's own cancel raises x_count to 2.
        assertEquals(2, wallet(r[0], "x_count"));
    }
}
