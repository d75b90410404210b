/*
 * Drives the update flow through the test server. The download helper releases version 1.0.1,
 * launches the app, sets whether the app may install packages, waits for the update dialog and
 * presses its positive button, leaving the progress dialog showing. The tests check the steps that
 * follow a download: handing the APK to the installer, asking for the unknown-sources setting, and
 * closing the activity after a failed or cancelled download. Separate tests cover the version
 * comparison and the back-key confirmation.
 */
package h5.by.com.h5android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // 服务器给出 1.0.1 时启动，等到更新对话框出现后点“下载”
    private void download(String apkUrl, boolean mayInstall) {
        server.release("1.0.1", apkUrl);
        launch();
        // This is set before the download can finish, which is when the permission decides between
        // the installer and the settings request.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        waitFor(() -> latest() != null && latest().isShowing());
        assertEquals("检测到新版本！", shadowOf(latest()).getTitle());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void noticeOnlyForNewerVersion() {
        launch();
        // Gives the first check time to answer, so the null below means no dialog rather than no
        // reply yet.
        runLooperFor(1000);
        assertNull(latest());
        server.release("1.0.1", server.url("/app.apk"));
        // Rerunning the check by hand, now that the server announces 1.0.1, must show the dialog.
        UpdateAppManager.getInstance().checkUpdate(Contents.UPDATE_URL, activity, activity);
        waitFor(() -> latest() != null && latest().isShowing());
    }

    @Test
    public void downloadedApkGoesToInstaller() throws Exception {
        // Three bytes are enough, because the test only compares the length of the downloaded
        // file.
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[]{1, 2, 3});
        download(server.url("/app.apk"), true);
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The intent's path points at the downloaded copy, which must hold all 3 bytes.
        assertEquals(3, new File(install.getData().getPath()).length());
        // The progress dialog must be closed once the installer has been started.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadWithoutInstallPermissionAsksForIt() throws Exception {
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), new byte[]{1});
        download(server.url("/app.apk"), false);
        ShadowActivity shadow = shadowOf(activity);
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.intent.getAction());
        assertEquals(1000, asked.requestCode);
    }

    @Test
    public void failedDownloadToastsAndCloses() {
        // missing.apk is not in the server folder, so the download gets an error response instead
        // of a file.
        download(server.url("/missing.apk"), true);
        waitFor(() -> activity.isFinishing());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsDownloadAndCloses() throws Exception {
        // The socket is bound but never answers, so the download connects and then waits with no
        // reply. It is therefore still running when Cancel is pressed.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            download("http://127.0.0.1:" + silent.getLocalPort() + "/app.apk", true);
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            waitFor(() -> activity.isFinishing());
            // A cancel must not show the failure toast, and it must not start the installer.
            assertNull(ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        launch();
        activity.onBackPressed();
        Dialog exit = latest();
        assertEquals("确定要退出游戏吗？", shadowOf(latest()).getMessage());
        // The negative button means stay: the dialog closes and the activity keeps running.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
    }
}
