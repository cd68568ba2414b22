/*
 * Posts the device id, package name and version code as JSON to a remote endpoint at startup and
 * acts on the JSON reply on the UI thread. The handlers run in a fixed order, and the first that
 * returns true stops the rest: a block flag replaces the screen, then the card check, then an
 * update dialog, and only if none of these fired, a notice dialog. Network failures, non-2xx
 * replies and bodies that are not JSON are all ignored, so the app runs as usual when the server
 * is unreachable. The shared client gives up after three seconds on connect, read or write.
 */
package com.calladex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** 启动时向控制台请求配置：黑名单、更新提示与公告。 */
public class SanjinUpdateManager {

    private static final String API_URL = "https://backend.miaoda.online/projects/YOUR_PROJECT_ID/functions/v1/app_sanjin";

    /**
     * Shown in the update dialog title only; it is not compared with any value from the reply.
     */
    private static final String TPL_VERSION = "V8";

    /**
     * A single static client is shared by all checks so its connection pool and timeouts are
     * reused.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build();

    /** 启动检查入口，在 MainActivity.onCreate() 中调用 */
    public static void check(final Activity act, final String deviceId, final String pkgName, final int currentVersion) {
        JSONObject body = new JSONObject();
        try {
            body.put("device_id", deviceId);
            body.put("package_name", pkgName);
            body.put("version_code", currentVersion);
        } catch (Exception ignored) {}

        RequestBody requestBody = RequestBody.create(
                body.toString(), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(System.getProperty("sanjin.api.url", API_URL))
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's own threads and returns at once, so onCreate is not
        // held up by the network.
        client.newCall(request).enqueue(new Callback() {
            // Failures are dropped without a retry or any message to the user.
            @Override public void onFailure(Call call, IOException e) {}
            @Override public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply or an empty body is dropped the same way, its connection released.
                if (!response.isSuccessful() || response.body() == null) {
                    response.close();
                    return;
                }
                try {
                    // string() reads and closes the body; invalid JSON throws into the empty catch
                    // and nothing is shown.
                    final JSONObject res = new JSONObject(response.body().string());
                    act.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // A reply that arrives after the user left the screen is dropped.
                            if (act.isFinishing() || act.isDestroyed()) return;
                            if (handleBlocked(act, res)) return;
                            if (handleCard(act, res, deviceId, pkgName)) return;
                            if (handleUpdate(act, res)) return;
                            handleNotice(act, res);
                        }
                    });
                } catch (Exception ignored) {}
            }
        });
    }

    /** 更新提示：强制更新时不可取消，点击更新后关闭页面 */
    private static boolean handleUpdate(final Activity act, JSONObject res) {
        // A missing needUpdate counts as false, so the notice handler still gets its turn.
        if (!res.optBoolean("needUpdate", false)) return false;
        final boolean isForce = res.optBoolean("isForce", false);
        final String downloadUrl = res.optString("downloadUrl", "");
        String updateLog = res.optString("updateLog", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle((isForce ? "【强制更新】请立即升级 " : "发现新版本 ") + TPL_VERSION);
        builder.setMessage(updateLog.isEmpty() ? "建议更新到最新版本" : updateLog);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (downloadUrl.isEmpty()) {
                    Toast.makeText(act, "后台未填写下载地址，请联系管理员", Toast.LENGTH_LONG).show();
                    return;
                }
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                // After a forced update hands the URL to a viewer the activity closes, since the
                // dialog offers no other way out.
                if (isForce) act.finish();
            }
        });
        // Without a negative button and with setCancelable(false), neither Back nor an outside tap
        // can dismiss a forced dialog.
        if (!isForce) builder.setNegativeButton("暂不更新", null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        if (isForce) dialog.setCancelable(false);
        dialog.show();
        return true;
    }

    /** 公告弹窗 */
    private static void handleNotice(final Activity act, JSONObject res) {
        if (!res.optBoolean("isNoticeEnabled", false)) return;
        String title = res.optString("noticeTitle", "");
        String content = res.optString("noticeContent", "");
        // Empty content suppresses the notice even when it is enabled, whereas an empty title only
        // falls back to a default.
        if (content.isEmpty()) return;

        new AlertDialog.Builder(act)
                .setTitle(title.isEmpty() ? "公告" : title)
                .setMessage(content)
                .setPositiveButton("我知道了", null)
                .show();
    }

    /** 黑名单封禁 → 黑屏锁死 */
    private static boolean handleBlocked(final Activity act, JSONObject res) {
        if (!res.optBoolean("isBlocked", false)) return false;
        // A clickable, focusable full-screen layout replaces the activity's content, so its own
        // views and buttons are gone for the rest of this launch.
        FrameLayout layout = new FrameLayout(act);
        layout.setBackgroundColor(android.graphics.Color.BLACK);
        layout.setClickable(true);
        layout.setFocusable(true);
        act.setContentView(layout);
        return true;
    }

    /** 卡密验证：始终放行 */
    private static boolean handleCard(final Activity act, JSONObject res, String deviceId, String pkgName) {
        // Returning false lets the update and notice handlers run for every reply.
        return false;
    }
}
