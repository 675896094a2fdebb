/*
 * Tests DownloadMgr's two download paths. The system download runs against Robolectric's
 * DownloadManager, reports progress by polling and installs on the completion broadcast. The HTTP
 * download runs against a local HTTPS MockWebServer, writes wptcc/<name>.apk under external
 * storage and opens it for install through the FileProvider. Also covered are an empty URL, an APK
 * already on disk, a server error and the installed-package check. The listener's progress values
 * are collected in order, and await drains the main looper while answers from other threads
 * arrive.
 */
package demo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class DownloadMgrTest {
    /**
     * MIME type that the install intent must carry.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * Built once for the class and used by every HTTPS server below.
     */
    private static HandshakeCertificates serverCertificates;
    private static Path externalStorage;
    /**
     * Progress fractions the listener reported in this test, in order.
     */
    private final List<Float> progress = new ArrayList<>();
    private Application app;

    /** The HTTPS server here is localhost with a certificate that the app's HTTP client is made to trust. */
    @BeforeClass
    public static void trustLocalhost() throws Exception {
        // FileProvider keeps the external root it first saw, so every test here uses the same one
        externalStorage = Files.createTempDirectory("external");
        // Self-signed certificate for localhost, matching the host name used in the download URLs.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        serverCertificates = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        // A PKCS12 store holding only this certificate becomes the JVM's default trust store
        // through the properties below. These are read when the default SSL context is first
        // built, so they are set before any HTTPS use in the run.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("localhost", localhost.certificate());
        File file = File.createTempFile("trust", ".p12");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Before
    public void mountStorage() {
        // Robolectric resets shadow state between tests, so each test points external storage back
        // at the shared directory and mounts it.
        ShadowEnvironment.setExternalStorageDirectory(externalStorage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), draining the main looper until the
     * condition holds. It never fails by itself, so a timeout shows up in the asserts that follow,
     * and the last idle runs anything posted at the end.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next started activity must be a VIEW intent with the APK type and a content URI under
     * the provider's external root, mirroring the file's path below external storage.
     */
    private void assertInstallStarted(String pathUnderExternalStorage) {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("content://com.qm.cyxyz.fileprovider/external/" + pathUnderExternalStorage,
                install.getData().toString());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void systemDownloadReportsProgressAndInstallsWhenComplete() throws Exception {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager downloads = shadowOf(manager);
        // An empty URL enqueues nothing.
        DownloadMgr.getInstance().downloadBySelf(app, "", "game", "Game", progress::add);
        assertEquals(0, downloads.getRequestCount());

        DownloadMgr.getInstance().downloadBySelf(app, "cdn.game.example/game.apk", "game", "Game", progress::add);
        assertEquals(1, downloads.getRequestCount());
        Cursor row = manager.query(new DownloadManager.Query());
        assertTrue(row.moveToFirst());
        long id = row.getLong(row.getColumnIndex(DownloadManager.COLUMN_ID));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals("https://cdn.game.example/game.apk", request.getUri().toString());
        assertEquals("Game", request.getTitle().toString());
        File apk = new File(request.getDestination().getPath());
        assertEquals(Environment.getExternalStorageDirectory(), apk.getParentFile());

        // 500 of 2000 bytes should be reported as 0.25.
        request.setTotalSize(2000);
        request.setBytesSoFar(500);
        for (int i = 0; i < 3; i++) {
            app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        }
        // Waits for the first value, then gives any further polls 300 ms to post before the list
        // is checked.
        await(() -> !progress.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // one poll every 5 s however often the download changes
        assertEquals(Arrays.asList(0.25f), progress);

        // Nothing is installed before the completion broadcast.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The broadcast names the download id, so the file of that request is the one installed.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertInstallStarted(apk.getName());
    }

    @Test
    public void httpDownloadFetchesTheApkOverHttpsAndInstallsIt() throws Exception {
        // A fixed seed makes the 300,000-byte body repeatable for the byte-by-byte comparison.
        byte[] body = new byte[300_000];
        new Random(7).nextBytes(body);
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
            server.start();
            // No scheme is given; the server only speaks HTTPS, so the download succeeding shows
            // https was used.
            DownloadMgr.getInstance().downloadByHttp(app, "localhost:" + server.getPort() + "/game.apk",
                    "game", "Game", progress::add);
            // The download is finished once progress reaches 1.0.
            await(() -> progress.contains(1.0f));
            assertEquals("/game.apk", server.takeRequest().getPath());
        }
        // The file is named from the last argument, not from the URL's file name.
        File apk = new File(Environment.getExternalStorageDirectory(), "wptcc/Game.apk");
        assertArrayEquals(body, Files.readAllBytes(apk.toPath()));
        assertInstallStarted("wptcc/Game.apk");
    }

    @Test
    public void httpDownloadInstallsAnApkAlreadyThereAndNothingAfterAServerError() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "wptcc/Old.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        try (MockWebServer server = new MockWebServer()) {
            server.useHttps(serverCertificates.sslSocketFactory(), false);
            server.enqueue(new MockResponse().setResponseCode(500));
            server.start();
            String url = "localhost:" + server.getPort() + "/game.apk";
            DownloadMgr.getInstance().downloadByHttp(app, url, "old", "Old", progress::add);
            // An APK already on disk reports 1.0 at once, inside the call and without await, and
            // is installed without contacting the server.
            assertEquals(1.0f, progress.get(0), 0f);
            assertInstallStarted("wptcc/Old.apk");

            progress.clear();
            // New.apk is absent, so this call does request, and the 500 answer ends in an onError
            // log line.
            DownloadMgr.getInstance().downloadByHttp(app, url, "new", "New", progress::add);
            await(() -> ShadowLog.getLogsForTag("DownloadMgr").stream().anyMatch(l -> l.msg.startsWith("onError")));
            // Only the New request reached the server; the Old call never did.
            assertEquals(1, server.getRequestCount());
        }
        // After the error there is no progress, no install and no file left behind.
        assertTrue(progress.isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "wptcc/New.apk").exists());
    }

    @Test
    public void checkIsInstall() {
        // The app's own package counts as installed; an unknown package does not.
        assertTrue(DownloadMgr.getInstance().checkIsInstall(app, app.getPackageName()));
        assertFalse(DownloadMgr.getInstance().checkIsInstall(app, "com.example.not.installed"));
    }
}
