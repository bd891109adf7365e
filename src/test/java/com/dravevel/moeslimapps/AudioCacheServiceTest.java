/*
 * Exercises AudioCacheService under Robolectric. A local HttpServer answers every path with the
 * same bytes, typed text/html for .html paths and audio/mpeg for all others. Tests drive the
 * service through start commands or its binder. Worker services do not run on their own: runWorker
 * takes the next started Intent and runs the named IntentService on it. idle drains the main
 * looper so local broadcasts and AsyncTask results arrive. last picks the newest logged broadcast
 * of an action, so assertions depend on the order in which the service starts its workers.
 */
package com.dravevel.moeslimapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of every response: 15 bytes, which is also the Content-Length sent.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalBroadcastLog broadcasts;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, and url reads the actual port back from
        // server.getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path's ending chooses the type, so any name ending in .html gets an answer
            // that the tests expect to be refused.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // Runs AsyncTask background work inline on the test thread, so a FileDeleteTask deletes
        // during the call that starts it; its result needs an idle to be delivered.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        broadcasts = new LocalBroadcastLog(app, AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DELETED);

        // create runs only onCreate; onStartCommand runs once per startCommand call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = bind(controller.get());
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.close();
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheService started) {
        // Casts the IBinder from onBind to ServiceBinder to reach the same service instance a
        // bound client would get.
        return ((ServiceBinder<AudioCacheService>) started.onBind(new Intent())).getService();
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void startCommand(Intent intent) {
        // Passes flags 0 and start id 1 every time, then idles so that the command's broadcasts
        // are delivered before the assertions.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the worker service that AudioCacheService started next, from the very Intent it started. */
    private <T extends IntentService> void runWorker(Class<T> worker) {
        // Each call consumes one started Intent. The class check fails if the service started a
        // different worker next, which pins down the order of worker starts.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(worker.getName(), intent.getComponent().getClassName());
        // The worker runs synchronously with the very Intent the service built, so its extras and
        // broadcasts are the real ones.
        Robolectric.buildIntentService(worker, intent).create().handleIntent().destroy();
        idle();
    }

    private Intent last(String action) {
        // Scans the whole log and keeps the last match, so the newest broadcast wins; returns null
        // when none was sent.
        Intent found = null;
        for (Intent intent : broadcasts.intents)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    private String download(String name) {
        assertTrue(service.queueDownload(url(name)));
        runWorker(FileDownloader.class);
        // The path recorded after the download worker ends; when the download failed, the file
        // there has been deleted.
        return service.getItemPath(url(name));
    }

    private static void writeCache(Context context, String filename, String cachedUri) throws Exception {
        // Writes one flagged item straight to the private file, without going through the
        // service's registry.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setFlag(cachedUri, true);
        AudioCacheSaver.write(context, filename, map);
    }

    @Test
    public void downloadIntentCachesFileSendsAutoplayAndSavesCache() throws Exception {
        // This starts the AudioCacheLoader that the first runWorker below consumes, ahead of the
        // download's worker.
        service.selectCache("a1.cache", false);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("song.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                        PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        // An empty source URL must start no download; otherwise the FileDownloader run below would
        // get that intent instead of the song's.
        startCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, ""));
        startCommand(download);
        runWorker(AudioCacheLoader.class);
        runWorker(FileDownloader.class);
        assertTrue(shadowOf(service).isForegroundStopped());

        String path = service.getItemPath(url("song.mp3"));
        assertTrue(service.isCached(url("song.mp3")));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(url("song.mp3")).status);
        assertEquals(new String(AUDIO, StandardCharsets.UTF_8), new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        assertNotNull(last(AudioCacheService.BROADCAST_DOWNLOADING));
        assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The autoplay PendingIntent went out as an ordinary broadcast, the first one the
        // application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The finished download started an AudioCacheSaver for a1.cache, and running it writes the
        // file that read checks next.
        runWorker(AudioCacheSaver.class);
        assertEquals("a1.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.read(app, "a1.cache").isCached(url("song.mp3")));

        // Downloading a cached URL again answers ALREADY_IN_CACHE with the existing path and
        // starts another save, which the final runWorker consumes.
        startCommand(download);
        assertEquals(path, last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        runWorker(AudioCacheSaver.class);
    }

    @Test
    public void deleteIntentDeletesFileAndResetsItem() {
        String path = download("delete.mp3");
        startCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url("delete.mp3")));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url("delete.mp3")));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(url("delete.mp3")).status);
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void saveIntentWritesRegisteredCacheOnlyIfChangedWhenAsked() throws Exception {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "a3.cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With ONLY_IF_CHANGED set and nothing changed, no saver is started.
        startCommand(save);
        assertNull(shadowOf(app).getNextStartedService());

        service.setItemFlag("http://a3/x.mp3", true);
        service.setItemStatus("http://a3/x.mp3", CacheItem.CacheItemStatus.DOWNLOADED);
        startCommand(save);
        // The sleeps place the QUEUED change strictly between the save request and the saver's
        // run, even on a coarse clock.
        Thread.sleep(5);
        service.setItemStatus("http://a3/during-save.mp3", CacheItem.CacheItemStatus.QUEUED);
        Thread.sleep(5);
        runWorker(AudioCacheSaver.class);

        assertEquals("a3.cache", last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(AudioCacheLoader.read(app, "a3.cache").isCached("http://a3/x.mp3"));
        // the change made while the save ran is still unsaved
        startCommand(save);
        // A second saver must start because the QUEUED change came after the first save request;
        // otherwise runWorker fails.
        runWorker(AudioCacheSaver.class);
    }

    @Test
    public void selectCacheLoadsFileAndMergesCurrentItems() throws Exception {
        writeCache(app, "a4.cache", "http://a4/saved.mp3");
        // The item added before the loader runs has to survive the load, so the file's items and
        // the current ones end up in one registered map.
        service.selectCache("a4.cache", false);
        service.setItemStatus("http://a4/new.mp3", CacheItem.CacheItemStatus.QUEUED);
        runWorker(AudioCacheLoader.class);

        assertEquals("a4.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("http://a4/saved.mp3"));
        assertTrue(service.hasItem("http://a4/new.mp3"));
        assertTrue(AudioCacheService.findCache("a4.cache").hasItem("http://a4/new.mp3"));
    }

    @Test
    public void missingCacheFileBroadcastsError() {
        // The loader's FILE_NOT_FOUND result has to appear as the service's ERROR broadcast, with
        // no LOADED.
        startCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "missing.cache"));
        runWorker(AudioCacheLoader.class);

        assertNotNull(last(AudioCacheService.BROADCAST_ERROR));
        assertNull(last(AudioCacheService.BROADCAST_LOADED));
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentCacheAndFlagsIt() throws Exception {
        writeCache(app, "old.cache", "http://a5/old.mp3");
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old.cache")
                .putExtra("com.dravevel.moeslimapps.extra.MERGE_AND_DELETE", true);
        // Runs the loader directly rather than through the service. The service reacts to its
        // LOADED broadcast by merging the file, deleting it, unregistering it and marking it as
        // not found in its preferences.
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent().destroy();
        idle();

        assertTrue(service.isCached("http://a5/old.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.findCache("old.cache"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        assertEquals("old.cache", last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void itemStateThroughBinderBroadcastsStatusChanges() {
        List<String> heard = new ArrayList<>();
        // Only status changes reach the listener: the progress and flag setters are silent, and
        // updateItem's change is heard once.
        service.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        String uri = "http://a6/x.mp3";

        service.setItemStatus(uri, CacheItem.CacheItemStatus.QUEUED);
        service.updateItem(uri, 5, CacheItem.CacheItemStatus.DOWNLOADING);
        service.setItemProgress(uri, 7);
        service.setItemFlag(uri, true);
        idle();

        assertEquals(List.of(uri + " QUEUED", uri + " DOWNLOADING"), heard);
        assertEquals("DOWNLOADING", last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals(uri, last(AudioCacheService.BROADCAST_STATUS_CHANGE).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(7, service.getItem(uri).progress);
        assertTrue(service.hasItem(uri) && service.isCached(uri));
        assertFalse(service.hasItem("http://a6/other.mp3"));
        assertTrue(service.getItemTempPath(uri).startsWith(service.getCacheDirectory() + File.separator));
        assertTrue(new File(service.getCacheDirectory()).isAbsolute());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        service.selectCache("a7-first.cache", false);
        assertTrue(service.queueDownload(url("other.mp3")));
        // Switching while other.mp3 is queued. The workers start in this order: loader for the
        // first cache, the downloader, loader for the second, then the updater that records the
        // finished download in a7-first.cache.
        service.selectCache("a7-second.cache", false);
        runWorker(AudioCacheLoader.class);
        runWorker(FileDownloader.class);
        runWorker(AudioCacheLoader.class);
        runWorker(AudioCacheUpdater.class);

        assertTrue(AudioCacheLoader.read(app, "a7-first.cache").isCached(url("other.mp3")));
        assertFalse(service.hasItem(url("other.mp3")));
        assertEquals(url("other.mp3"), last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void downloadsEndingAfterCacheSwitchLeaveNothingPending() {
        service.selectCache("first.cache", false);
        // fails.html will be refused by its content type. The cancelled download's worker never
        // runs; it is answered with a hand-made CANCELLED broadcast instead.
        assertTrue(service.queueDownload(url("fails.html")));
        assertTrue(service.queueDownload(url("cancelled.mp3")));
        service.selectCache("second.cache", false);
        runWorker(AudioCacheLoader.class);
        runWorker(FileDownloader.class);
        // The second FileDownloader intent, taken without running it, so the fake broadcast
        // carries exactly its extras.
        Intent cancelled = shadowOf(app).getNextStartedService();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.dravevel.moeslimapps.FileDownloader.broadcast.CANCELLED").putExtras(cancelled));
        idle();

        assertFalse(service.isPendingDownload(url("fails.html")));
        assertFalse(service.isPendingDownload(url("cancelled.mp3")));
        // Both downloads ended after the switch, yet neither stays pending and the service has
        // left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemPushedOutOfFullCacheHasItsFileDeleted() {
        String path = download("oldest.mp3");
        // oldest.mp3 already fills one slot, so this many new keys exceed the cap by one and evict
        // it as least recently used. Its flag makes the eviction delete its file.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setItemStatus("http://a8/" + i, CacheItem.CacheItemStatus.QUEUED);
        // Delivers the delete result, which appears as the DELETED broadcast checked below.
        idle();

        assertFalse(service.hasItem(url("oldest.mp3")));
        assertFalse(new File(path).exists());
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void failedDeletesBroadcastError() {
        String path = download("locked.mp3");
        File file = new File(path);
        // A non-empty directory in place of the file makes File.delete return false, for the
        // command's delete and for the later eviction alike.
        assertTrue(file.delete() && new File(file, "child").mkdirs());

        startCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url("locked.mp3")));
        assertEquals(app.getString(R.string.unable_to_delete_file, path),
                last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // After a failed delete the item stays flagged as cached.
        assertTrue(service.isCached(url("locked.mp3")));

        // Cleared so that last finds only the eviction's ERROR, which carries the URL in
        // EXTRA_FILE.
        broadcasts.intents.clear();
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setItemStatus("http://a8/" + i, CacheItem.CacheItemStatus.QUEUED);
        idle();
        assertEquals(url("locked.mp3"), last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
        // Removes the directory so the audio folder holds no leftovers.
        new File(file, "child").delete();
        file.delete();
    }

    @Test
    public void offlineDownloadIsRefused() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service must refuse the download and start no worker.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        assertFalse(service.queueDownload(url("offline.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        // The .html path returns text/html; the download is rejected, its file is removed, and the
        // ERROR message names the type.
        String path = download("page.html");

        assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(url("page.html")).status);
        assertFalse(service.isCached(url("page.html")));
        assertFalse(new File(path).exists());
        assertTrue(last(AudioCacheService.BROADCAST_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }
}
