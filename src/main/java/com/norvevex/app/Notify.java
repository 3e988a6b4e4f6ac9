/*
 * Plays one notification sound. It uses the default notification ringtone when one can be
 * obtained, and otherwise a 250 ms beep on the notification stream at volume 80. Exceptions in
 * either step are ignored.
 */
package com.norvevex.app;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

// 提示音：优先播放系统默认通知铃声，拿不到就退回到一声短促的哔声
public class Notify {

    public static void ping(Context c) {
        try {
            Ringtone r = RingtoneManager.getRingtone(c,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null) { r.play(); return; }
        } catch (Exception ignored) {}

        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 250);
            // Releases the tone generator 300 ms later on the main looper, just after the 250 ms
            // beep ends.
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 300);
        } catch (Exception ignored) {}
    }
}
