/*
 * Shows a list of JSON card objects as RecyclerView rows and lets the user join a card after
 * confirming a warning dialog. CardViewHolder caches each row's views, and onBindViewHolder fills
 * them from the card's fields, falling back to defaults. Confirming the dialog calls doJoin, which
 * posts the user and card ids through postJson on a background thread. It then uses ui to act on
 * the response code on the main thread: the chat screen opens on 200, the recharge screen on 402,
 * and a toast shows otherwise.
 */
package com.norvevex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {

    private final Context context;
    /**
     * Held by reference, so getItemCount and onBindViewHolder always read the caller's current
     * list.
     */
    private final List<JSONObject> cards;

    public CardAdapter(Context context, List<JSONObject> cards) {
        this.context = context;
        this.cards = cards;
    }

    /**
     * Looks up the six child views once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        TextView tvCity, tvContent, tvNickname, tvTime, tvItemInfo;
        Button btnItemJoin;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            tvCity      = itemView.findViewById(R.id.tv_item_city);
            tvItemInfo  = itemView.findViewById(R.id.tv_item_info);
            tvContent   = itemView.findViewById(R.id.tv_item_content);
            tvTime      = itemView.findViewById(R.id.tv_item_time);
            tvNickname  = itemView.findViewById(R.id.tv_item_nickname);
            btnItemJoin = itemView.findViewById(R.id.btn_item_join);
        }
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's XML layout params apply, but attachToRoot is false
        // because RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_card, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
        // An exception anywhere in binding is only printed, leaving the row partly bound.
        try {
            // Every field uses optString or optInt with a fallback, so a missing key shows the
            // default instead of throwing; a card without publisher_age shows age 0.
            JSONObject card = cards.get(position);
            holder.tvCity.setText(card.optString("city", "未知城市"));
            holder.tvContent.setText(card.optString("content", "暂无内容"));
            holder.tvTime.setText("截止时间：" + card.optString("end_time", "未知时间"));
            holder.tvNickname.setText("发布者：" + card.optString("nickname", "神秘人"));

            int pubAge = card.optInt("publisher_age", 0);
            String pubDist = card.optString("distance_text", "未知");
            holder.tvItemInfo.setText("年龄: " + pubAge + " 岁 | 距离: " + pubDist);

            // A missing or non-numeric card_id gives 0, and the click then does nothing. The
            // listener is set again on each bind, replacing the one left by the recycled holder's
            // previous card.
            int cardId = card.optInt("card_id", 0);
            holder.btnItemJoin.setOnClickListener(v -> {
                if (cardId != 0) {
                    AlertDialog dialog = new AlertDialog.Builder(context)
                            .setTitle("⚠️ 温馨提示")
                            .setMessage("聊天室里不能发联系方式哦～\n\n通过 30 秒视频、两个人都同意之后，才会开 5 分钟自由交流。")
                            .setPositiveButton("知道啦，继续", (d, which) -> doJoin(cardId))
                            .setNegativeButton("取消", null)
                            .setCancelable(false)
                            .create();

                    // The message view exists only after show(), so the styling must follow it;
                    // the null check skips styling if the dialog has no such view.
                    dialog.show();
                    TextView msgView = dialog.findViewById(android.R.id.message);
                    if (msgView != null) {
                        msgView.setTextSize(18);
                        msgView.setLineSpacing(10, 1.0f);
                        msgView.setTextColor(Color.parseColor("#CC0000"));
                        msgView.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    // 网络请求
    private void doJoin(int cardId) {
        // The request runs on a new thread because Android forbids network calls on the main
        // thread.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("user_id", GlobalData.currentUserId);
                body.put("card_id", cardId);
                JSONObject res = postJson("/api/join", body);
                // optInt returns 0 when code is absent, as with the empty object postJson returns
                // for an empty body, so that case reaches the else branch.
                int code = res.optInt("code");

                if (code == 200) {
                    // 参与成功，并直接跳转到聊天室
                    ui(() -> {
                        Toast.makeText(context, "参与成功！聊天室已经开啦，祝你们赴约成功哦～", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("CARD_ID", cardId);
                        context.startActivity(intent);
                    });
                } else if (code == 402) {
                    // 币不够，去充值
                    ui(() -> {
                        Toast.makeText(context, "底仓不足啦，先去充一点点水蜜桃吧", Toast.LENGTH_SHORT).show();
                        Intent rechargeIntent = new Intent(context, RechargeActivity.class);
                        rechargeIntent.putExtra("ACTION_TYPE", "参与");
                        rechargeIntent.putExtra("CARD_ID", cardId);
                        context.startActivity(rechargeIntent);
                    });
                } else {
                    // Read into a local before posting so the lambda captures an effectively final
                    // value.
                    String msg = res.optString("message", "参与失败");
                    ui(() -> Toast.makeText(context, msg, Toast.LENGTH_LONG).show());
                }
            } catch (Exception e) {
                // Timeouts, connection failures and unparsable JSON all end here with the same
                // generic toast.
                ui(() -> Toast.makeText(context, "网络错误，请稍后重试", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    /**
     * Runs the task on the main thread only when context is an Activity; otherwise the task is
     * dropped, so no toast or navigation happens.
     */
    private void ui(Runnable r) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        }
    }

    /**
     * Sends the body as UTF-8 JSON to the base address plus path, with 8-second connect and read
     * timeouts.
     */
    private JSONObject postJson(String path, JSONObject body) throws Exception {
        URL url = new URL("https://api.example" + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8000);
        conn.setReadTimeout(8000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");

        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
            }

            int code = conn.getResponseCode();
            // For status 400 and above the error stream is read, so a 402 reply's JSON is still
            // parsed. getErrorStream may be null, which yields an empty object.
            InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) return new JSONObject();

            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                // readLine drops line breaks, which does not affect JSON parsing because they are
                // only whitespace there.
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }

            String text = sb.toString();
            if (text.length() == 0) return new JSONObject();
            return new JSONObject(text);
        } finally {
            // Runs whether parsing succeeds or throws, releasing the connection in both cases.
            conn.disconnect();
        }
    }
}
