/*
 * Robolectric tests of MainActivity's screen that need no server. They cover the start state,
 * taking the link out of shared or pasted text, clearing, and the toasts for actions that need an
 * extracted link. Each test first points the start-up check at an unused port, so no console
 * dialog gets in the way. text is the TextView reader that ExtractTest also uses.
 */
package com.calladex;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void noConsole() {
        System.setProperty("sanjin.api.url", "http://127.0.0.1:1/");
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test public void startShowsTheEmptyScreen() {
        MainActivity a = Stubs.launch(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_state).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.result_card).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.status_row).getVisibility());
    }

    @Test public void shareFillsTheInputWithTheLinkAlone() {
        // A share keeps only the link. With no link the input stays empty instead of taking the
        // whole text.
        assertEquals("https://v.example.com/x7Kp2Qa/",
                text(Stubs.launch("3.05 海边的日落 https://v.example.com/x7Kp2Qa/ 复制此链接，打开看看"), R.id.input));
        assertEquals("", text(Stubs.launch("没有链接的一段话"), R.id.input));
    }

    @Test public void pasteTakesTheLinkOrTheWholeText() {
        MainActivity a = Stubs.launch(null);
        // With an empty clipboard the button only toasts.
        a.findViewById(R.id.btn_paste).performClick();
        assertEquals("剪贴板里没有内容", ShadowToast.getTextOfLatestToast());

        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "看看 https://v.example.com/m3Rt8Zb/ 复制打开"));
        a.findViewById(R.id.btn_paste).performClick();
        assertEquals("https://v.example.com/m3Rt8Zb/", text(a, R.id.input));

        // Unlike a share, a paste with no link puts the whole text into the input.
        cm.setPrimaryClip(ClipData.newPlainText("", "只是文字"));
        a.findViewById(R.id.btn_paste).performClick();
        assertEquals("只是文字", text(a, R.id.input));
    }

    @Test public void clearEmptiesTheInputAndHidesTheStatus() throws Exception {
        MainActivity a = Stubs.launch(null);
        ((TextView) a.findViewById(R.id.input)).setText("没有链接");
        // pickUrl finds nothing, so parse throws before any request, and the short wait only has
        // to let the looper deliver the error.
        a.findViewById(R.id.btn_parse).performClick();
        Stubs.await(() -> a.findViewById(R.id.btn_parse).isEnabled(), 5000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.status_row).getVisibility());

        a.findViewById(R.id.btn_clear).performClick();
        assertEquals("", text(a, R.id.input));
        assertEquals(View.GONE, a.findViewById(R.id.status_row).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.result_card).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_state).getVisibility());
    }

    @Test public void nothingRunsBeforeAResult() {
        MainActivity a = Stubs.launch(null);
        // An empty input only toasts. The buttons below need a result first and answer with their
        // own toast.
        a.findViewById(R.id.btn_parse).performClick();
        assertEquals("先粘贴一条分享链接", ShadowToast.getTextOfLatestToast());
        for (int id : new int[] {R.id.btn_copy, R.id.btn_download, R.id.btn_preview}) {
            // The reset stops the previous button's toast from satisfying this check.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals("请先提取视频", ShadowToast.getTextOfLatestToast());
        }
    }
}
