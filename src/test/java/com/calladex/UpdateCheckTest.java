/*
 * Robolectric tests of the start-up check that SanjinUpdateManager makes against the local server,
 * whose reply follows the console file Stubs created. Each case writes that file, launches
 * MainActivity and waits for a dialog. The cases cover a blocked device, optional and forced
 * updates, the notice with and without a title or content, a reply that arrives after the activity
 * finished, and an unreachable console. ANDROID_ID is fixed, so the device id the app sends is
 * known.
 */
package com.calladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start-up check against the update console's stand-in, one console config a case. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The server sets needUpdate when the app's code is below latest and isForce when it is below
     * lowest. These cases therefore expect the app's code to be 1, which makes this update
     * optional.
     */
    static final String UPDATE = "latest=2\nlowest=1\ndownloadUrl=http://127.0.0.1/calladex.apk\nupdateLog=修复了若干问题\n";
    static final String NOTICE = "noticeEnabled=true\nnoticeTitle=停服通知\nnoticeContent=今晚十点维护\n";

    @BeforeClass public static void startStub() throws Exception {
        Stubs.start();
    }

    @AfterClass public static void stopStub() {
        Stubs.stop();
    }

    @Before public void pointAtStub() {
        // Any POST path ending in /app_sanjin reaches the server's console handler.
        System.setProperty("sanjin.api.url", Stubs.url("/projects/demo/functions/v1/app_sanjin"));
        // The blocked test lists this same id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev-42");
    }

    /** Starts the app with this console config and waits for its dialog, or lets the reply pass with none. */
    static MainActivity start(String config) throws Exception {
        // The server reloads this file on every request, so writing it before launch is enough to
        // change the reply.
        Files.write(Stubs.console, config.getBytes(StandardCharsets.UTF_8));
        MainActivity a = Stubs.launch(null);
        // Stops early on a dialog, or once the input view is gone, which is the blocked screen.
        // Otherwise the 1.5 s lets a reply that shows nothing pass.
        Stubs.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || a.findViewById(R.id.input) == null, 1500);
        return a;
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void blockedDeviceGetsABlackScreenBeforeAnyUpdate() throws Exception {
        // Blocked comes first: although an update and a notice are also on offer, no dialog
        // appears and the whole content is replaced.
        MainActivity a = start("blocked=dev-1,dev-42\n" + UPDATE + NOTICE);
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(root instanceof FrameLayout);
        assertEquals(Color.BLACK, ((ColorDrawable) root.getBackground()).getColor());
        // A clickable view consumes touches, so nothing under the black layer can be used.
        assertTrue(root.isClickable());
        assertNull(a.findViewById(R.id.input));
        assertNull(dialog());
    }

    @Test public void updateIsOfferedBeforeTheNotice() throws Exception {
        start(UPDATE + NOTICE);
        assertEquals("发现新版本 V8", shadowOf(dialog()).getTitle().toString());
        assertEquals("修复了若干问题", shadowOf(dialog()).getMessage().toString());
        assertEquals("暂不更新", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Only one dialog is shown although the notice is enabled too, because the update is
        // offered first.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test public void forcedUpdateCannotBeDismissed() throws Exception {
        // Properties keeps the last value of a repeated key, so this lowest=2 overrides UPDATE's
        // lowest=1 and isForce becomes true.
        MainActivity a = start(UPDATE + "lowest=2\n");
        assertFalse(shadowOf(dialog()).isCancelable());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/calladex.apk", browser.getDataString());
        // A forced update sends the user to the download address and closes the activity.
        assertTrue(a.isFinishing());
    }

    @Test public void forcedUpdateWithoutAddressStays() throws Exception {
        // The empty downloadUrl overrides UPDATE's. With nothing to open, the activity stays and
        // only toasts.
        MainActivity a = start(UPDATE + "lowest=2\ndownloadUrl=\n");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("后台未填写下载地址，请联系管理员", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test public void noticeShowsWithItsTitleOrTheDefault() throws Exception {
        start(NOTICE);
        assertEquals("停服通知", shadowOf(dialog()).getTitle().toString());
        assertEquals("今晚十点维护", shadowOf(dialog()).getMessage().toString());

        // Reset between starts so that the previous dialog isn't read as this one.
        ShadowAlertDialog.reset();
        start(NOTICE + "noticeTitle=\n");
        // An empty title falls back to the default title.
        assertEquals("公告", shadowOf(dialog()).getTitle().toString());

        ShadowAlertDialog.reset();
        // An empty content shows no notice at all, even though noticeEnabled is true.
        start(NOTICE + "noticeContent=\n");
        assertNull(dialog());
    }

    @Test public void replyAfterTheUserLeftShowsNothing() throws Exception {
        MainActivity a = start(UPDATE + NOTICE);
        ShadowAlertDialog.reset();
        // The activity is finished before the check runs, so the reply arrives for a finishing
        // activity and must show no dialog on it.
        a.finish();
        SanjinUpdateManager.check(a, "dev-42", a.getPackageName(), BuildConfig.VERSION_CODE);
        // The condition never holds, so this waits the full 1.5 s to let the reply come back.
        Stubs.await(() -> false, 1500);
        assertNull(dialog());
    }

    @Test public void noConsoleLeavesTheScreenWorking() throws Exception {
        // One address has nothing listening. The other reaches the server, which answers 404
        // because the path doesn't end in /app_sanjin.
        for (String url : new String[] {"http://127.0.0.1:1/app_sanjin", Stubs.url("/projects/demo/nothing")}) {
            System.setProperty("sanjin.api.url", url);
            MainActivity a = start(UPDATE + NOTICE);
            assertNull(dialog());
            assertNotNull(a.findViewById(R.id.input));
        }
    }
}
