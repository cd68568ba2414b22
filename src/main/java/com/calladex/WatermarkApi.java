/*
 * Turns pasted share text into a direct video address. parse picks the link with
 * MainActivity.pickUrl and fetches it with the shared OkHttpClient, which follows the short link's
 * redirect to the share page. It then reads the first application/json script in that HTML for the
 * description and the first play address. Every failure (no link, an HTTP error, or missing JSON
 * keys) leaves as an IOException, and the screen shows its message as it stands. The call blocks,
 * so it must run off the main thread.
 */
package com.calladex;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** 解析分享链接：跟随短链跳转到分享页，从页面数据里取出描述和去水印直链。 */
public class WatermarkApi {

    private static final String UA =
            "Mozilla/5.0 (iPhone; CPU iPhone OS 13_2_3 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0.3 Mobile/15E148 Safari/604.1";

    /** 分享页把视频数据以 JSON 嵌在 script 里。 */
    private static final Pattern DATA =
            Pattern.compile("<script[^>]*application/json[^>]*>(.*?)</script>", Pattern.DOTALL);

    /**
     * One client for every call, so its connection pool is shared. By default OkHttp follows
     * redirects, so the 302 from a short code is followed before the status is checked.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static class Result {
        public final String url;
        public final String platform;
        public final String title;

        Result(String url, String platform, String title) {
            this.url = url;
            this.platform = platform;
            this.title = title;
        }
    }

    /** 在后台线程调用：会发起网络请求。 */
    public static Result parse(String text) throws IOException {
        String link = MainActivity.pickUrl(text);
        if (link == null) throw new IOException("没有找到链接，请粘贴完整的分享内容");

        Request request = new Request.Builder().url(link).header("User-Agent", UA).build();
        String html;
        try (Response response = client.newCall(request).execute()) {
            // This check comes after redirects. A share code that the server doesn't know
            // therefore surfaces as its 404, which is the text failuresStayOnTheStatusLine
            // expects.
            if (!response.isSuccessful()) throw new IOException("链接打不开（HTTP " + response.code() + "）");
            html = response.body().string();
        }

        Matcher m = DATA.matcher(html);
        try {
            // With no matching script the JSON is "{}", so the lookups below throw JSONException
            // and the caller gets the not-found message instead of a null.
            JSONObject item = new JSONObject(m.find() ? m.group(1) : "{}");
            // Only the first entry of url_list is used. replace swaps every "playwm", so a path
            // like /aweme/v1/playwm/?video_id=5 becomes /aweme/v1/play/?video_id=5.
            String playwm = item.getJSONObject("video").getJSONObject("play_addr")
                    .getJSONArray("url_list").getString(0);
            // 带水印地址的路径是 playwm，换成 play 就是无水印直链。
            return new Result(playwm.replace("playwm", "play"), "抖音", item.optString("desc"));
        } catch (JSONException e) {
            throw new IOException("页面里没有找到视频地址");
        }
    }
}
