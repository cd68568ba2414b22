/*
 * Robolectric tests that drive MainActivity's extract flow against the local server process that
 * Stubs runs. They then check what the screen does with the address it gets back: the result card,
 * the player, copy, download and the error paths. The server starts once per class and is shared
 * by all its tests, while each test launches a fresh activity. extract fills the input, clicks
 * parse and pumps the main looper until the parse button is enabled again, which marks the end of
 * the background request.
 */
package com.calladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Extraction against the share site's stand-in, then what the screen does with the link. */
@RunWith(RobolectricTestRunner.class)
public class ExtractTest {

    MainActivity a;
    VideoView video;

    @BeforeClass public static void startStub() throws Exception {
        Stubs.start();
    }

    @AfterClass public static void stopStub() {
        Stubs.stop();
    }

    @Before public void launch() {
        // Points the start-up check at port 1 on loopback, where nothing listens, so no console
        // dialog covers the screen; noConsoleLeavesTheScreenWorking relies on the same address.
        System.setProperty("sanjin.api.url", "http://127.0.0.1:1/");
        a = Stubs.launch(null);
        video = a.findViewById(R.id.video_view);
    }

    String play() {
        return Stubs.url("/aweme/v1/play/?video_id=7301234567890123456");
    }

    void extract(String text) throws Exception {
        ((TextView) a.findViewById(R.id.input)).setText(text);
        a.findViewById(R.id.btn_parse).performClick();
        Stubs.await(() -> a.findViewById(R.id.btn_parse).isEnabled(), 10000);
    }

    String videoUri() {
        // VideoView keeps its source in the private mUri field, so reading it by reflection shows
        // what setVideoURI last received.
        return ReflectionHelpers.<Object>getField(video, "mUri").toString();
    }

    /** The player reports prepared; on a device VideoView has handed itself to the controller by then. */
    void prepared() {
        ReflectionHelpers.<MediaController>getField(a, "mediaController").setMediaPlayer(video);
        // onPrepared gets a null MediaPlayer, so these tests pass only while MainActivity's
        // prepared listener doesn't use that argument.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
    }

    @Test public void extractShowsTheLinkWithoutWatermarkAndPlaysIt() throws Exception {
        extract("3.05 海边的日落 " + Stubs.url("/x7Kp2Qa/") + " 复制此链接，打开看看");
        assertEquals(View.VISIBLE, a.findViewById(R.id.result_card).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.status_row).getVisibility());
        assertEquals("抖音  ·  海边的日落 #旅行", MainActivityTest.text(a, R.id.result_platform));
        assertEquals(play(), MainActivityTest.text(a, R.id.result_url));
        assertEquals(play(), videoUri());
    }

    @Test public void playbackShowsTheVideoOrTheWayOut() throws Exception {
        extract(Stubs.url("/x7Kp2Qa/"));
        // The loading indicator is already showing right after extraction and stays until the
        // prepared callback.
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_loading).getVisibility());
        prepared();
        assertEquals(View.GONE, a.findViewById(R.id.video_placeholder).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.video_loading).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // An error with what 1 and extra 0. The error view then opens the same address in another
        // app as video/mp4.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_error).getVisibility());
        a.findViewById(R.id.video_error).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(play(), view.getDataString());
    }

    @Test public void replayCopyAndDownloadUseTheLink() throws Exception {
        extract(Stubs.url("/x7Kp2Qa/"));
        // Playback fails first, so the preview click can be seen both hiding the error view and
        // loading the same URI again.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        a.findViewById(R.id.btn_preview).performClick();
        assertEquals("正在重新播放", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.video_error).getVisibility());
        assertEquals(play(), videoUri());

        a.findViewById(R.id.btn_copy).performClick();
        assertEquals("复制链接成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(play(), cm.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.btn_download).performClick();
        assertEquals("已加入下载队列，完成后在通知栏查看", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // Exactly one request is queued by one click, and it carries the play address.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals(play(), shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test public void leavingPausesAndComingBackPlays() throws Exception {
        extract(Stubs.url("/m3Rt8Zb/"));
        prepared();
        // The lifecycle methods are called directly, not through the controller, so only the
        // activity's own onPause and onResume decide the video state.
        a.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        a.onResume();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test public void failuresStayOnTheStatusLine() throws Exception {
        // The server doesn't know this code and answers 404, and the status line shows that code.
        extract("看看 " + Stubs.url("/nosuchcode/"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.result_card).getVisibility());
        assertEquals("链接打不开（HTTP 404）", MainActivityTest.text(a, R.id.status));
        assertTrue(a.findViewById(R.id.btn_parse).isEnabled());

        // Same activity, second failure: the new message must replace the HTTP one on the status
        // line.
        extract("只有文字，没有链接");
        assertEquals("没有找到链接，请粘贴完整的分享内容", MainActivityTest.text(a, R.id.status));
    }
}
