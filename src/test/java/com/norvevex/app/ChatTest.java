/*
 * Drives ChatActivity on rooms built through the API by AppTest.room, where r[0] is the publisher,
 * r[1] the participant and r[2] the card. One test checks which side each message is shown on, the
 * refusal of contact details, and the hand-off to VideoActivity after toVideo. The other test
 * shortens Backend's timers to reach three different end states.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;

import org.junit.Test;

public class ChatTest extends AppTest {

    /**
     * The row's holder must already be bound, which is why the test waits for
     * findViewHolderForAdapterPosition(1) to be non-null before calling this.
     */
    private static View row(ChatActivity a, int position, int id) {
        RecyclerView rv = a.findViewById(R.id.rv_chat);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void chatShowsBothSidesSendsPutsBlockedTextBackAndGoesToVideo() throws Exception {
        int[] r = room();
        ChatActivity a = open(ChatActivity.class, r[1], r[2]);
        RecyclerView rv = a.findViewById(R.id.rv_chat);
        say(r[0], r[2], "你好呀");
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // With chatSeconds at 600 the countdown starts from 10:00, so just after opening it reads
        // 09:xx.
        assertTrue(text(a, R.id.tv_countdown).startsWith("剩余时间：09:"));

        type(a, R.id.et_chat_input, "在的");
        click(a, R.id.btn_chat_send);
        waitFor(() -> rv.getAdapter().getItemCount() == 2 && rv.findViewHolderForAdapterPosition(1) != null);
        // The other side's message fills only the left view, and the user's own message fills only
        // the right one.
        assertEquals(View.VISIBLE, row(a, 0, R.id.tv_msg_left).getVisibility());
        assertEquals(View.GONE, row(a, 0, R.id.tv_msg_right).getVisibility());
        assertEquals(View.VISIBLE, row(a, 1, R.id.tv_msg_right).getVisibility());
        assertEquals(View.GONE, row(a, 1, R.id.tv_msg_left).getVisibility());

        type(a, R.id.et_chat_input, "加我微信 abc");
        click(a, R.id.btn_chat_send);
        waitFor(() -> toast("不能发联系方式"));
        // A refused message stays in the input box.
        assertEquals("加我微信 abc", text(a, R.id.et_chat_input));

        toVideo(r);
        waitFor(() -> started(a, VideoActivity.class));
        assertEquals(r[2], next(a).getIntExtra("CARD_ID", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void roomEndsWhenDeadAfterFreeChatAndOnTimeOut() throws Exception {
        // With chatSeconds at 0, the room is already over when the screen opens, and sending is
        // disabled.
        Backend.chatSeconds = 0;
        int[] dr = room();
        ChatActivity d = open(ChatActivity.class, dr[1], dr[2]);
        waitFor(() -> text(d, R.id.tv_hint).equals("这局已经结束啦"));
        assertFalse(d.findViewById(R.id.btn_chat_send).isEnabled());

        Backend.chatSeconds = 600;
        // With freeSeconds at 0, a room that met closes as soon as the match is made.
        Backend.freeSeconds = 0;
        int[] r = metRoom();
        ChatActivity closed = open(ChatActivity.class, r[0], r[2]);
        waitFor(() -> text(closed, R.id.tv_hint).equals("聊天室关闭啦"));
        assertTrue(toast("聊天室关闭"));

        // With chatSeconds at 2, the room times out while the screen is open. Input is disabled,
        // but the screen stays.
        Backend.chatSeconds = 2;
        int[] late = room();
        ChatActivity timeout = open(ChatActivity.class, late[1], late[2]);
        waitFor(() -> text(timeout, R.id.tv_hint).contains("这局熔断咯"));
        assertFalse(timeout.findViewById(R.id.et_chat_input).isEnabled());
        assertFalse(timeout.isFinishing());
    }
}
