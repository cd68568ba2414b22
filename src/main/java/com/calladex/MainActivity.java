/*
 * Takes shared or pasted text, pulls the first http(s) link out of it and hands it to
 * WatermarkApi.parse on a background thread. It then shows the returned platform, title and direct
 * video URL in a result card. That URL is kept in currentUrl, which copy, replay, open-in-player
 * and download all read and refuse to act on while it is empty; parse and clear reset it first.
 * Playback goes through a VideoView with fixed request headers, and the videoReady and
 * pausedByLife flags let onPause and onResume pause and resume only a video that was really
 * playing. The remote configuration check is started before the layout is set.
 */
package com.calladex;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>接收到分享的带水印链接后可一键提取、播放、下载去水印直链。</p>
 */
public class MainActivity extends Activity {

    private static final boolean ENABLE_REMOTE_MANAGER = true;

    private EditText input;
    private TextView status;
    private TextView resultUrl;
    private TextView resultPlatform;
    private View resultCard;
    private View emptyState;
    private View statusRow;
    private ProgressBar progressBar;
    private Button btnParse;

    private VideoView videoView;
    private ImageView videoPlaceholder;
    private ProgressBar videoLoading;
    private TextView videoError;
    private MediaController mediaController;

    /**
     * Direct URL from the last successful parse; empty means there is no result yet.
     */
    private String currentUrl = "";
    /**
     * Set only by the prepared callback and cleared whenever playback is stopped, restarted or
     * fails, so lifecycle code never touches a player that is not prepared.
     */
    private boolean videoReady = false;
    /**
     * True only while onPause has paused a playing video, so onResume restarts only playback that
     * the lifecycle interrupted, not a video the user paused.
     */
    private boolean pausedByLife = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check only posts its reply back through runOnUiThread, which cannot run until
        // onCreate returns, so any dialog or block screen it shows comes after setContentView
        // below.
        SanjinUpdateManager.check(this, deviceId(), getPackageName(), BuildConfig.VERSION_CODE);
        setContentView(R.layout.activity_main);

        input = findViewById(R.id.input);
        status = findViewById(R.id.status);
        resultUrl = findViewById(R.id.result_url);
        resultPlatform = findViewById(R.id.result_platform);
        resultCard = findViewById(R.id.result_card);
        emptyState = findViewById(R.id.empty_state);
        statusRow = findViewById(R.id.status_row);
        progressBar = findViewById(R.id.progress_bar);
        btnParse = findViewById(R.id.btn_parse);

        videoView = findViewById(R.id.video_view);
        videoPlaceholder = findViewById(R.id.video_placeholder);
        videoLoading = findViewById(R.id.video_loading);
        videoError = findViewById(R.id.video_error);

        // Anchoring the controller to the video view places its play and seek bar over the video.
        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // Preparation is asynchronous after setVideoURI, so only here does playback start
                // and the loading overlays disappear.
                videoReady = true;
                videoPlaceholder.setVisibility(View.GONE);
                videoLoading.setVisibility(View.GONE);
                videoError.setVisibility(View.GONE);
                videoView.start();
                if (mediaController != null) mediaController.show();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the error view, which opens the URL in another app, takes its place.
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                videoReady = false;
                videoLoading.setVisibility(View.GONE);
                videoPlaceholder.setVisibility(View.GONE);
                videoError.setVisibility(View.VISIBLE);
                return true;
            }
        });
        videoError.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { openExternal(); }
        });

        // One listener serves all six buttons and dispatches on the clicked view's id.
        View.OnClickListener click = new View.OnClickListener() {
            @Override public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_paste) paste();
                else if (id == R.id.btn_clear) clear();
                else if (id == R.id.btn_parse) parse();
                else if (id == R.id.btn_copy) copy();
                else if (id == R.id.btn_download) download();
                else if (id == R.id.btn_preview) replay();
            }
        };
        findViewById(R.id.btn_paste).setOnClickListener(click);
        findViewById(R.id.btn_clear).setOnClickListener(click);
        btnParse.setOnClickListener(click);
        findViewById(R.id.btn_copy).setOnClickListener(click);
        findViewById(R.id.btn_download).setOnClickListener(click);
        findViewById(R.id.btn_preview).setOnClickListener(click);

        // Only the intent that created this activity is read here.
        fromShare(getIntent());
    }

    private String deviceId() {
        // ANDROID_ID can come back null or empty; the fallback keeps the device_id sent to the
        // update check non-empty.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(id) ? "unknown" : id;
    }

    /** 处理从系统分享面板进入的分享信息，预填链接；不自动触发视频播放。 */
    private void fromShare(Intent intent) {
        // Anything other than an ACTION_SEND with text/plain returns without touching the input.
        if (intent == null) return;
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        if (!"text/plain".equals(intent.getType())) return;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) return;
        // If the shared text holds no URL nothing is filled in, unlike paste, which then falls
        // back to the whole clipboard text.
        String url = pickUrl(text);
        if (url != null) {
            input.setText(url);
        }
    }

    // ==== 解析 & 操作 ====

    private void parse() {
        final String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            toast("先粘贴一条分享链接");
            return;
        }
        // Clearing the old URL and result first means a failed parse leaves nothing stale for
        // copy, download or replay to use.
        currentUrl = "";
        stopVideo();
        resultCard.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
        // Disabling the button keeps a second parse thread from starting while one runs; both the
        // success and the error callback enable it again.
        btnParse.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        statusRow.setVisibility(View.VISIBLE);
        status.setText("正在解析链接…");

        // WatermarkApi.parse runs on a plain thread, and every view change is posted back with
        // runOnUiThread because views may only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final WatermarkApi.Result r = WatermarkApi.parse(text);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            currentUrl = r.url;
                            resultPlatform.setText(r.platform + "  ·  " + r.title);
                            resultUrl.setText(r.url);
                            emptyState.setVisibility(View.GONE);
                            resultCard.setVisibility(View.VISIBLE);
                            // Hiding the whole status row ends the progress display on success;
                            // the error path below keeps the row visible so its message can be
                            // read.
                            statusRow.setVisibility(View.GONE);
                            btnParse.setEnabled(true);
                            startPlayback(r.url);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            progressBar.setVisibility(View.GONE);
                            // A null exception message falls back to a generic failure text.
                            status.setText(e.getMessage() == null ? "解析失败，换个链接试试" : e.getMessage());
                            btnParse.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private void startPlayback(String url) {
        videoReady = false;
        videoError.setVisibility(View.GONE);
        videoPlaceholder.setVisibility(View.VISIBLE);
        videoLoading.setVisibility(View.VISIBLE);
        // Stopping first releases any previous player before the new URI is set, so replay
        // restarts the video from the beginning.
        videoView.stopPlayback();

        // The same User-Agent and Referer are sent by download, so preview and saved file are
        // requested the same way.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1");
        headers.put("Referer", "https://www.iesdouyin.com/share/video/");
        videoView.setVideoURI(Uri.parse(url), headers);
        videoView.requestFocus();
    }

    private void stopVideo() {
        videoReady = false;
        // Resetting pausedByLife here keeps a later onResume from restarting a video that was
        // stopped.
        pausedByLife = false;
        if (videoView != null) videoView.stopPlayback();
    }

    private void replay() {
        if (TextUtils.isEmpty(currentUrl)) {
            toast("请先提取视频");
            return;
        }
        startPlayback(currentUrl);
        toast("正在重新播放");
    }

    private void openExternal() {
        // Does nothing without a URL; it is reached only from the error view after a parse.
        if (TextUtils.isEmpty(currentUrl)) return;
        try {
            Intent v = new Intent(Intent.ACTION_VIEW);
            v.setDataAndType(Uri.parse(currentUrl), "video/mp4");
            // When no installed app handles video/mp4 the start throws, and the catch tells the
            // user to copy or download instead.
            startActivity(v);
        } catch (Exception e) {
            toast("没找到能播放视频的应用，可复制直链或下载后观看");
        }
    }

    private void paste() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A primary clip can hold zero items, so the count is checked before getItemAt(0).
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence clip = cm.getPrimaryClip().getItemAt(0).getText();
            if (!TextUtils.isEmpty(clip)) {
                String url = pickUrl(clip.toString());
                input.setText(url == null ? clip.toString() : url);
                // The cursor moves to the end only when a URL was extracted.
                if (url != null) input.setSelection(url.length());
                return;
            }
        }
        toast("剪贴板里没有内容");
    }

    private void clear() {
        input.setText("");
        currentUrl = "";
        stopVideo();
        resultCard.setVisibility(View.GONE);
        emptyState.setVisibility(View.VISIBLE);
        // Unlike parse, clear hides the status row and does not touch the parse button.
        statusRow.setVisibility(View.GONE);
    }

    private void copy() {
        if (TextUtils.isEmpty(currentUrl)) {
            toast("请先提取视频");
            return;
        }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip label is not shown to the user; only the URL text matters for pasting
            // elsewhere.
            cm.setPrimaryClip(ClipData.newPlainText("Label", currentUrl));
            toast("复制链接成功");
        }
    }

    /** 把去水印直链交给系统 DownloadManager，通知栏可见 */
    private void download() {
        if (TextUtils.isEmpty(currentUrl)) {
            toast("请先提取视频");
            return;
        }
        // The runtime permission is asked for only on API 23 to 28: below 23 it is granted at
        // install, and from 29 the file goes to the app's own external files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 is matched in onRequestPermissionsResult, which calls download
            // again once the permission is granted.
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            toast("授予存储权限后再点一次下载");
            return;
        }
        try {
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(currentUrl));
            req.addRequestHeader("User-Agent",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1");
            req.addRequestHeader("Referer", "https://www.iesdouyin.com/share/video/");
            req.setMimeType("video/mp4");
            req.setTitle("去水印视频");
            req.setDescription("正在保存无水印视频");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The millisecond timestamp makes each name distinct, giving QS_<millis>.mp4.
            String fileName = "QS_" + System.currentTimeMillis() + ".mp4";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_MOVIES, fileName);
            } else {
                // The shared Movies directory with its own subfolder is the destination that needs
                // the permission checked above.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                        "去水印/" + fileName);
            }
            // Enqueue returns at once and the system notification reports completion; a URI the
            // request rejects or an unavailable destination throws into the catch.
            dm.enqueue(req);
            toast("已加入下载队列，完成后在通知栏查看");
        } catch (Exception e) {
            toast("下载失败：" + (e.getMessage() == null ? "链接不可用" : e.getMessage()));
        }
    }

    // ==== 生命周期：离开页面时暂停视频 ====

    @Override protected void onPause() {
        super.onPause();
        // isPlaying is checked so a video the user had already paused is not marked as paused by
        // the lifecycle.
        if (videoReady && videoView.isPlaying()) {
            pausedByLife = true;
            videoView.pause();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // videoReady keeps onResume from starting a player that was stopped or failed in the
        // meantime.
        if (pausedByLife && videoReady) {
            videoView.start();
            pausedByLife = false;
        }
    }

    @Override protected void onDestroy() {
        // Stopping playback before super releases the media player while the view still exists.
        stopVideo();
        super.onDestroy();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, hence the length check before
        // reading element 0.
        if (requestCode == 100 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            download();
        }
    }

    /**
     * Returns the first http or https link in the text, or null when there is none or the text is
     * null.
     */
    static String pickUrl(String text) {
        if (text == null) return null;
        // A match ends at whitespace, a quote, an angle bracket, an ASCII or full-width comma or
        // an enumeration comma, so trailing share text is cut off.
        Matcher m = Pattern.compile("https?://[^\\s，,、\"'<>]+").matcher(text);
        return m.find() ? m.group() : null;
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
