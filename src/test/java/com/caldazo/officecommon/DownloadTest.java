/*
 * Signs in against the server from the base class, then checks that files requested by the web
 * client or the SAML page's bridge are written to the public Downloads folder and opened with a
 * viewer intent. It also checks that the write permission is asked for first, that failures
 * produce a toast and no file, and how office content types are mapped. Before each test, the
 * provider's cached roots are dropped and external storage is pointed at the parent of Downloads,
 * so content URIs resolve against this test's folders.
 */
package com.caldazo.officecommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.caldazo.officecommon.activities.SamlActivity;
import com.caldazo.officecommon.activities.WebActivity;
import com.caldazo.officecommon.javascript.NativeJs;
import com.caldazo.officecommon.operations.OpenFile;
import com.caldazo.officecommon.web.Api;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class DownloadTest extends AppTest {

    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void forgetProviderRoots() throws Exception {
        // FileProvider keeps its roots statically, while each test has new folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection has to open it before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The folder must exist before external storage is set to its parent, so the download has
        // somewhere to go.
        downloads.mkdirs();
        // as on a device, the public Downloads folder lies in the external storage
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
    }

    /**
     * The permission is granted before the activity is built, so the first download already finds
     * it.
     */
    private WebActivity openWebClient(boolean mayWrite) throws Exception {
        if (mayWrite) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        }
        // signIn returns the intent that SignInActivity started next, and that intent opens the
        // web client.
        return Robolectric.buildActivity(WebActivity.class, signIn("anna", "anna-pass")).setup().get();
    }

    /**
     * The name is not escaped, so a path such as ../outside.txt reaches the server unchanged.
     */
    private String fileUrl(String name) {
        return server.url() + "/filedownload?name=" + name;
    }

    private void loadResource(WebActivity web, String url) {
        WebView webView = web.findViewById(R.id.webview);
        shadowOf(webView).getWebViewClient().onLoadResource(webView, url);
    }

    /**
     * Downloads finish on a worker thread, so this waits for an activity start and then consumes
     * it, leaving none pending for the next check.
     */
    private Intent opened(android.app.Activity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The toast is posted once the background download fails, so this polls until one exists.
     */
    private String toast() throws InterruptedException {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The expected bytes are the UTF-8 text that the server data holds for that name. An unknown
     * name fails the test, naming the file.
     */
    private byte[] served(String name) {
        for (stubs.BiServer.StoredFile file : server.data.files) {
            if (file.name.equals(name)) {
                return file.text.getBytes(StandardCharsets.UTF_8);
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void fileOfTheWebClientLandsInDownloadsAndOpensThroughTheProvider() throws Exception {
        WebActivity web = openWebClient(true);
        // Loading a file URL as a page resource is what starts the download.
        loadResource(web, fileUrl("budget.xlsx"));

        Intent view = opened(web);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.ms-excel", view.getType());
        // The viewer gets a content URI under the provider's downloads root rather than a file
        // path.
        assertEquals("content://pyramid.analytics.provider/downloads/budget.xlsx", view.getDataString());
        assertArrayEquals(served("budget.xlsx"), Files.readAllBytes(new File(downloads, "budget.xlsx").toPath()));
    }

    @Test
    public void samlClientDownloadsThroughTheBridge() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        // The intent from sign-in is sent to SamlActivity instead, with the server URL added, so
        // the SAML screen opens already signed in.
        Intent intent = signIn("anna", "anna-pass").setClass(RuntimeEnvironment.getApplication(), SamlActivity.class).putExtra("url", server.url());
        SamlActivity saml = Robolectric.buildActivity(SamlActivity.class, intent).setup().get();
        // The page reaches the download code through the JavaScript interface registered as
        // nativeJs.
        NativeJs nativeJs = (NativeJs) shadowOf((WebView) saml.findViewById(R.id.webview)).getJavascriptInterface("nativeJs");
        nativeJs.download(fileUrl("summary.pdf"));

        Intent view = opened(saml);
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(served("summary.pdf"), Files.readAllBytes(new File(downloads, "summary.pdf").toPath()));
    }

    @Test
    public void withoutTheWritePermissionItAsksAndDownloadsOnlyOnceGranted() throws Exception {
        WebActivity web = openWebClient(false);
        loadResource(web, fileUrl("budget.xlsx"));
        // Without the permission, the load only asks for it.
        assertArrayEquals(new String[] {WRITE}, shadowOf(web).getLastRequestedPermission().requestedPermissions);
        // Consumes the activity start left by the permission request, so opened() below waits for
        // the viewer.
        shadowOf(web).getNextStartedActivity();

        // A denial under request code 1 must not download. The pause gives any download time to
        // run before the file is checked as absent.
        web.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        Thread.sleep(300);
        assertFalse(new File(downloads, "budget.xlsx").exists());

        // The permission is also granted in the package manager, so a later check of the
        // permission passes as well as the result code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        web.onRequestPermissionsResult(1, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        opened(web);
        assertArrayEquals(served("budget.xlsx"), Files.readAllBytes(new File(downloads, "budget.xlsx").toPath()));
    }

    @Test
    public void failedDownloadsToastTheirMessageAndLeaveNoFile() throws Exception {
        WebActivity web = openWebClient(true);
        loadResource(web, fileUrl("missing.txt"));
        // The server answers 404 for an unknown name, and the status code is shown.
        assertEquals("Download failed, code 404", toast());

        ShadowToast.reset();
        // A name that climbs out of Downloads is refused before anything is written, so nothing
        // appears in the parent folder.
        loadResource(web, fileUrl("../outside.txt"));
        assertEquals("Error downloading file Invalid file name ../outside.txt", toast());
        assertFalse(new File(downloads.getParentFile(), "outside.txt").exists());

        ShadowToast.reset();
        // After sign-out the request carries no session, so the server answers 401.
        Api.signOut();
        loadResource(web, fileUrl("budget.xlsx"));
        assertEquals("Download failed, code 401", toast());
        assertFalse(new File(downloads, "budget.xlsx").exists());
    }

    @Test
    public void officeTypesMapToTheTypesViewersKnow() {
        // Matching ignores case and trailing spaces: DOCX, XLS and PPTX map to the older Word,
        // Excel and PowerPoint types, and a PDF keeps its own type.
        assertEquals("application/msword", OpenFile.contentTypeToAppType("application/DOCX "));
        assertEquals("application/vnd.ms-excel", OpenFile.contentTypeToAppType("application/xls"));
        assertEquals("application/vnd.ms-powerpoint", OpenFile.contentTypeToAppType("application/pptx"));
        assertEquals("application/pdf", OpenFile.contentTypeToAppType("application/pdf"));
    }
}
