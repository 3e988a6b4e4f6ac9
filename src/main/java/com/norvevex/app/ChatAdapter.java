/*
 * Shows chat messages as a list, putting the current user's messages in a right-side text view and
 * everyone else's in a left-side one. It reads the very list it was given, so the owner appends to
 * that list and then calls notifyDataSetChanged to show new entries.
 */
package com.norvevex.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MsgViewHolder> {

    public static class Msg {
        /**
         * uid is compared with myId to choose the side.
         */
        public final int uid;
        public final String content;

        public Msg(int uid, String content) {
            this.uid = uid;
            this.content = content;
        }
    }

    private final List<Msg> messages;
    private final int myId;

    public ChatAdapter(List<Msg> messages, int myId) {
        // The caller's list is kept rather than a copy, so its changes show on the next refresh.
        this.messages = messages;
        this.myId = myId;
    }

    @NonNull
    @Override
    public MsgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_msg, parent, false);
        return new MsgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MsgViewHolder holder, int position) {
        Msg msg = messages.get(position);
        // Both views' visibility is set on every bind because a recycled holder keeps whatever the
        // previous message set.
        if (msg.uid == myId) {
            // 自己的消息靠右：隐藏左侧，显示右侧
            holder.tvLeft.setVisibility(View.GONE);
            holder.tvRight.setVisibility(View.VISIBLE);
            holder.tvRight.setText(msg.content);
        } else {
            // 对方的消息靠左：隐藏右侧，显示左侧
            holder.tvRight.setVisibility(View.GONE);
            holder.tvLeft.setVisibility(View.VISIBLE);
            holder.tvLeft.setText(msg.content);
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static class MsgViewHolder extends RecyclerView.ViewHolder {
        TextView tvLeft, tvRight;

        public MsgViewHolder(@NonNull View itemView) {
            super(itemView);
            // Each item layout holds both text views, and binding shows exactly one of them.
            tvLeft = itemView.findViewById(R.id.tv_msg_left);
            tvRight = itemView.findViewById(R.id.tv_msg_right);
        }
    }
}
