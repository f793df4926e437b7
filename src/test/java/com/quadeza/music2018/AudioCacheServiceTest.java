/*
 * Exercises AudioCacheService end to end under Robolectric. A local HTTP server plays the remote
 * side, and CacheHost delivers start intents and broadcasts and waits until things settle. Each
 * test checks the broadcasts by action, plus the service's answers through its binder. The tests
 * cover downloading, rejection, cancelling, deleting, saving and loading the cache, switching
 * between cache files, and status notifications.
 */
package com.quadeza.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of every extra key; the helpers append FROM_URI, FILENAME, TO_PATH and so on.
     */
    private static final String EXTRA = "com.quadeza.music2018.extra.";
    private final CacheHost host = new CacheHost();
    private HttpServer server;
    /**
     * URIs of two small files on the local server, set once its port is known.
     */
    private String a;
    private String b;

    // Serves its path as the body: text/html for *.html, 404 for /missing*, slowly for /slow*.
    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // /missing paths answer 404 but still send a body. A length of 0 means the response is
            // sent chunked.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // A /slow path writes its path 100 times and pauses 100 ms after each chunk but
                // the last. The body therefore takes about 9.9 seconds, far longer than the
                // one-second quiet that settle waits for.
                for (int chunk = path.startsWith("/slow") ? 100 : 1; chunk > 0; chunk--) {
                    // The body is the request path itself, so a download of /a.mp3 holds the bytes
                    // /a.mp3, and a test can check the content by suffix.
                    out.write(path.getBytes());
                    out.flush();
                    LockSupport.parkNanos(chunk > 1 ? 100_000_000L : 0);
                }
            }
        });
        // A thread pool lets a slow response keep running while other requests are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent download(String uri) {
        return host.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private Intent cacheFile(String action, String filename) {
        return host.action(action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Collects broadcasts whose action is the service's broadcast prefix plus the given name, in
     * sending order.
     */
    private List<Intent> announced(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts()) {
            if (intent.getAction().equals("com.quadeza.music2018.AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Returns null when none was sent, which the save and load error test relies on.
     */
    private Intent last(String action) {
        List<Intent> found = announced(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * Installs a listener that records "uri STATUS" strings, so they can be compared with
     * statusChanges().
     */
    private List<String> heardBy(AudioCacheService service) {
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        return heard;
    }

    /**
     * Builds the same "uri STATUS" form from the FILE and STATUS extras of STATUS_CHANGE
     * broadcasts.
     */
    private List<String> statusChanges() {
        List<String> changes = new ArrayList<>();
        for (Intent intent : announced("STATUS_CHANGE")) {
            changes.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        return changes;
    }

    /**
     * After START, three receivers must be registered. An unknown URI reports NONE and the shared
     * empty item, rather than a new one.
     */
    @Test
    public void startRegistersItsReceiversAndBindsToAnEmptyCache() throws Exception {
        host.send(host.action("START"));
        AudioCacheService service = host.bind();
        assertEquals(3, shadowOf(host.application).getRegisteredReceivers().size());
        assertEquals(DownloadStatus.NONE, service.getStatus(a));
        assertSame(CacheItem.empty(), service.getItem(a));
    }

    /**
     * For each URI, the DOWNLOADED path holds the served body, matches getFilePath and counts as
     * cached. Asking again announces ALREADY_IN_CACHE. With OVERWRITE a new random file name is
     * made, so the path changes and the new DOWNLOADED reports it.
     */
    @Test
    public void downloadsIntoTheCacheAndAnswersThroughTheBinder() throws Exception {
        for (String uri : new String[] {a, b}) {
            host.send(download(uri));
            String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
            assertTrue(uri.endsWith(new String(Files.readAllBytes(Paths.get(path)))));
            assertEquals(path, host.bind().getFilePath(uri));
            assertTrue(host.bind().isCached(uri));
            assertEquals(DownloadStatus.DOWNLOADED, host.bind().getStatus(uri));
        }
        host.send(download(a));
        assertEquals(a, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        String path = host.bind().getFilePath(a);
        host.send(download(a).putExtra(EXTRA + "OVERWRITE", true));
        assertNotEquals(path, host.bind().getFilePath(a));
        assertEquals(host.bind().getFilePath(a), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }

    /**
     * The html page is refused by its type and /missing.mp3 by its 404. Both end in ERROR with no
     * cached file, and the error's FILE extra names the cause. The empty file path of such a URI
     * becomes a File that does not exist.
     */
    @Test
    public void anUnacceptableTypeOrAnHttpErrorEndsInError() throws Exception {
        String base = a.replace("/a.mp3", "");
        for (String[] uriAndMessage : new String[][] {{base + "/page.html", "text/html"}, {base + "/missing.mp3", "404"}}) {
            String uri = uriAndMessage[0];
            host.send(download(uri));
            assertEquals(DownloadStatus.ERROR, host.bind().getStatus(uri));
            assertFalse(host.bind().isCached(uri));
            assertFalse(new File(host.bind().getFilePath(uri)).exists());
            assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(uriAndMessage[1]));
        }
    }

    /**
     * send returns while the slow body is still streaming, so the status is DOWNLOADING when
     * cancelDownload is called. Afterwards neither the .part file nor the final file may remain.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = a.replace("/a.mp3", "/slow.mp3");
        host.send(download(uri));
        AudioCacheService service = host.bind();
        assertEquals(DownloadStatus.DOWNLOADING, service.getStatus(uri));
        service.cancelDownload(uri);
        host.settle();
        assertEquals(DownloadStatus.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        assertFalse(new File(service.getFilePath(uri)).exists());

        // startDownload queues without settling, so this download is still QUEUED when it is
        // cancelled and must never reach the disk.
        String queued = uri.replace("/slow", "/slow-queued");
        assertTrue(service.startDownload(queued, false, false));
        assertEquals(DownloadStatus.QUEUED, service.getStatus(queued));
        service.cancelDownload(queued);
        host.settle();
        assertEquals(DownloadStatus.CANCELLED, service.getStatus(queued));
        assertFalse(new File(service.getFilePath(queued)).exists());
    }

    /**
     * Deleting a URI that was never downloaded sends nothing and creates no item.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        host.send(download(a));
        String path = host.bind().getFilePath(a);
        int count = host.broadcasts().size();
        host.send(host.action("DELETE").putExtra(EXTRA + "FROM_URI", b));
        assertEquals(count, host.broadcasts().size());
        assertFalse(host.bind().hasItem(b));

        host.send(host.action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        assertFalse(new File(path).exists());
        assertEquals(a, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(host.bind().isCached(a));
        assertEquals(DownloadStatus.READY, host.bind().getStatus(a));

        host.send(download(b));
        File file = new File(host.bind().getFilePath(b));
        // The file is replaced by a non-empty directory so that File.delete fails. That must
        // announce Could not delete with the path and leave the URI cached.
        assertTrue(file.delete() && new File(file, "in").mkdirs());
        host.send(host.action("DELETE").putExtra(EXTRA + "FROM_URI", b));
        assertEquals("Could not delete " + file, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.bind().isCached(b));
    }

    /**
     * Saves under a chosen name and under null, which the service turns into its default file
     * name. Each load happens in a fresh instance after destroy and must restore statuses,
     * completion and exact paths.
     */
    @Test
    public void aSavedCacheLoadsIntoANewService() throws Exception {
        host.send(download(a));
        host.send(download(b));
        AudioCacheService service = host.bind();
        String[] paths = {service.getFilePath(a), service.getFilePath(b)};
        host.send(cacheFile("SAVE_CACHE", "mine.dat"));
        host.send(cacheFile("SAVE_CACHE", null));
        assertEquals("com.quadeza.music2018_cache.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        for (String filename : new String[] {"mine.dat", null}) {
            // destroy drops the instance, so the next send creates a new one; assertNotSame checks
            // this.
            host.destroy();
            host.send(cacheFile("LOAD_CACHE", filename));
            AudioCacheService loaded = host.bind();
            assertNotSame(service, loaded);
            assertEquals(filename == null ? "com.quadeza.music2018_cache.dat" : filename, last("LOADED").getStringExtra(EXTRA + "FILENAME"));
            assertEquals(DownloadStatus.DOWNLOADED, loaded.getStatus(a));
            assertTrue(loaded.isCached(b));
            assertEquals(paths[0], loaded.getFilePath(a));
            assertEquals(paths[1], loaded.getFilePath(b));
        }
    }

    /**
     * no/such.dat fails because it contains a separator, and none.dat does not exist. Each gives
     * one ERROR and no LOADED, and the cache in memory survives.
     */
    @Test
    public void savingOrLoadingABadFileAnnouncesErrorAndKeepsTheCache() throws Exception {
        host.send(download(a));
        host.send(cacheFile("SAVE_CACHE", "no/such.dat"));
        host.send(cacheFile("LOAD_CACHE", "none.dat"));
        assertEquals(2, announced("ERROR").size());
        assertNull(last("LOADED"));
        assertTrue(host.bind().isCached(a));
    }

    /**
     * Before switching, the service must save the current cache under the name it was loaded from:
     * first.dat, which by then includes b. empty.dat was saved before any download, so switching
     * to it clears a, and switching back proves the save held b.
     */
    @Test
    public void switchSavesTheLoadedCacheBeforeLoadingTheOther() throws Exception {
        host.send(cacheFile("SAVE_CACHE", "empty.dat"));
        host.send(download(a));
        host.send(cacheFile("SAVE_CACHE", "first.dat"));
        host.send(cacheFile("LOAD_CACHE", "first.dat"));
        host.send(download(b));
        AudioCacheService service = host.bind();

        service.switchCache("empty.dat");
        host.settle();
        Intent saved = last("SAVED");
        assertEquals("first.dat", saved.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("empty.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // SAVED must come before LOADED in broadcast order.
        assertTrue(host.broadcasts().indexOf(saved) < host.broadcasts().indexOf(last("LOADED")));
        assertFalse(service.isCached(a));

        service.switchCache("first.dat");
        host.settle();
        assertTrue(service.isCached(b));
    }

    /**
     * A download passes through QUEUED, DOWNLOADING and DOWNLOADED. The listener hears these in
     * the same order as the STATUS_CHANGE broadcasts.
     */
    @Test
    public void statusChangesAreAnnouncedAndPassedOnToTheListener() throws Exception {
        host.send(host.action("START"));
        List<String> heard = heardBy(host.bind());
        host.send(download(a));
        assertEquals(List.of(a + " QUEUED", a + " DOWNLOADING", a + " DOWNLOADED"), heard);
        assertEquals(heard, statusChanges());
    }

    /**
     * A cache that came from LOAD_CACHE must still announce changes: deleting a gives READY to
     * both the listener and the broadcasts. Destroying the service saves the cache back to
     * mine.dat, so reloading it shows READY and not cached.
     */
    @Test
    public void aLoadedCacheAnnouncesItsChangesAndIsSavedOnDestroy() throws Exception {
        host.send(download(a));
        host.send(cacheFile("SAVE_CACHE", "mine.dat"));
        host.send(cacheFile("LOAD_CACHE", "mine.dat"));
        List<String> heard = heardBy(host.bind());
        // Only changes after this point are compared, since the earlier ones came from the
        // download.
        int before = statusChanges().size();
        host.send(host.action("DELETE").putExtra(EXTRA + "FROM_URI", a));
        assertEquals(List.of(a + " READY"), heard);
        assertEquals(heard, statusChanges().subList(before, statusChanges().size()));

        host.destroy();
        host.send(cacheFile("LOAD_CACHE", "mine.dat"));
        assertEquals(DownloadStatus.READY, host.bind().getStatus(a));
        assertFalse(host.bind().isCached(a));
    }
}
