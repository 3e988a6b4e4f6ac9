/*
 * Drives VideoActivity through the video check against the in-process backend, with the test
 * acting over HTTP as the other side of each room. Each test builds a room with room() and
 * toVideo(). The returned array is used as follows: r[0] is the user the test posts for, r[1] is
 * passed to open() along with the card id r[2]. inChoice lowers Backend.callSeconds so that a room
 * reaches the agree/fake choice without waiting out the call.
 */
package com.norvevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import backend.Backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

public class VideoTest extends AppTest {

    /** A room in the video check with the participant's screen open and both started; the call ends at once. */
    private VideoActivity inChoice(int[] r) throws Exception {
        // With a call length of zero, the deadline set when both sides start has already passed by
        // the next request. The backend's tick then turns the CALL phase into CHOICE at once
        // instead of after 30 seconds.
        Backend.callSeconds = 0;
        toVideo(r);
        VideoActivity a = open(VideoActivity.class, r[1], r[2]);
        click(a, R.id.btn_start_video);
        // The backend moves to the call only once two distinct user ids have started, so the
        // screen's button alone is not enough; r[0] starts here as the other side.
        http("/api/video/start", "{\"user_id\":" + r[0] + ",\"card_id\":" + r[2] + "}");
        // Polls until the choice layout appears; at least one more request must reach the backend
        // after both starts before the tick can switch phases.
        waitFor(() -> a.findViewById(R.id.layout_choice).getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void bothStartThenBothAgreeOpensFreeChat() throws Exception {
        int[] r = room();
        VideoActivity a = inChoice(r);
        assertTrue(text(a, R.id.tv_choice_timer).contains("秒内选择"));
        click(a, R.id.btn_choice_agree);
        // Agreeing alone only shows the waiting layout, because the backend settles a card only
        // when both sides have a recorded choice.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_wait).getVisibility());
        // The second AGREE gives two choices with no FAKE, so the card closes as SUCCESS at stage
        // 3 and the screen can move on to the chat.
        choose(r[0], r[2], "AGREE");
        waitFor(() -> started(a, ChatActivity.class));
        assertEquals(r[2], next(a).getIntExtra("CARD_ID", 0));
    }

    @Test
    public void rejectEndsTheRoomAndAFakeReportBansTheReported() throws Exception {
        int[] r = room();
        toVideo(r);
        VideoActivity rejected = open(VideoActivity.class, r[1], r[2]);
        // Rejecting needs no started call; the screen is closed from the step before the video.
        click(rejected, R.id.btn_reject_video);
        waitFor(rejected::isFinishing);
        assertTrue(toast("有人选择了不同意"));

        // A fresh room is needed because the first card is finished after the rejection.
        int[] f = room();
        VideoActivity reported = inChoice(f);
        // The screen's user reports the other side as fake while that side agrees. One FAKE among
        // the two choices bans the reported side and spends its fee.
        click(reported, R.id.btn_choice_fake);
        choose(f[0], f[2], "AGREE");
        waitFor(reported::isFinishing);
        assertTrue(toast("发布方造假被清退"));
        // f[0] is the side that was reported, so its wallet is where the ban shows.
        assertEquals("BANNED", http("/api/get-wallet/" + f[0], null).getJSONObject("wallet").getString("status"));
    }

    @Test
    public void cameraPreviewsAndThePeersFrameIsShown() throws Exception {
        // Grants the camera permission and registers one front-facing camera at index 0, so the
        // activity has a camera to open under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        int[] r = room();
        toVideo(r);
        VideoActivity a = open(VideoActivity.class, r[1], r[2]);
        // The surface callback is invoked directly rather than waiting for the view to create a
        // surface.
        a.surfaceCreated(((SurfaceView) a.findViewById(R.id.surface_preview)).getHolder());
        // The camera is held in a private field, so reflection is used to reach the instance and
        // inspect its shadow.
        Field f = VideoActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) f.get(a));
        assertTrue(camera.isPreviewing());

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes an 8 by 8 all-black image as JPEG to post as the peer's frame.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String frame = "https://app-server.example/api/video/frame?card_id=" + r[2] + "&user_id=";
        // The backend parses a POST body as JSON only when its first byte is '{', so these JPEG
        // bytes are stored as sent, keyed by r[0]. A frame read by the card's other member returns
        // them.
        HttpURLConnection c = (HttpURLConnection) new URL(frame + r[0]).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) { os.write(jpeg.toByteArray()); }
        assertEquals(200, c.getResponseCode());
        ImageView remote = a.findViewById(R.id.surface_remote);
        // Waits until the screen has fetched the peer's frame and set it on the remote view.
        waitFor(() -> remote.getDrawable() != null);
        assertNotNull(remote.getDrawable());
    }
}
