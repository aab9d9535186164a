/*
 * Runs RemoteInfoTask and AssetInfoTask under Robolectric and records every callback in the order
 * it arrives. A live MediaServer supplies a status line. A closed port and a plain HTML page
 * supply failures. A WAV asset with shadow-registered tags supplies a TrackInfo, and an immediate
 * cancel checks that nothing is delivered. Each test starts a task, then waits in finish until the
 * task is FINISHED, so callbacks posted to the main looper have run before the asserts.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Data and error codes go into one list, so a test can check their count and their order
     * together.
     */
    private final List<Object> told = new ArrayList<>();

    private final DataSource.DataListener listener = new DataSource.DataListener() {
        @Override
        public void onTrackData(TrackData trackData) {
            told.add(trackData);
        }

        @Override
        public void onError(String url, int code) {
            told.add(code);
        }
    };

    // Runs the main looper until the task has delivered (or dropped) its result.
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds in all, and idles the main looper
        // each round so that posted results are delivered. If the cap is reached, the assert below
        // fails the test.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void readsTheStatusLineTheStandInComputes() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reads back.
        MediaServer server = MediaServer.start(0);
        String stream = "http://localhost:" + server.port() + "/stream";
        HttpURLConnection oneListener = (HttpURLConnection) new URL(stream).openConnection();
        try {
            // Reading a byte waits for the stream's response, and MediaServer counts a listener
            // before it sends headers, so the task sees exactly this one connection.
            oneListener.getInputStream().read();
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute(stream);
            finish(task);
        } finally {
            oneListener.disconnect();
            server.stop();
        }
        assertEquals(1, told.size());
        TrackData data = (TrackData) told.get(0);
        // Traced through MediaServer.statusLine with one connection: current 1, status 1 while
        // running, peak 1, max 32, unique 1 for the single loopback address, bitrate 64, then the
        // song title. Max and bitrate are the defaults when no media.* properties are set.
        assertEquals(Arrays.asList(1, 1, 1, 32, 1, 64, "Tone 1 (440 Hz)"), Arrays.asList(data.currentListeners,
                data.status, data.peakListeners, data.maxListeners, data.uniqueListeners, data.bitrate, data.getTitle()));
    }

    @Test
    public void unreachableServerAndNonStatusPageGiveTheirCodes() throws Exception {
        // Binding a port and then closing it gives a port number that normally has nothing
        // listening, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every path with a 200 HTML page that contains no status line.
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Stream offline</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            for (int port : new int[] {closed.getLocalPort(), page.getAddress().getPort()}) {
                RemoteInfoTask task = new RemoteInfoTask(listener);
                task.execute("http://localhost:" + port + "/stream");
                finish(task);
            }
        } finally {
            page.stop(0);
        }
        // Each run must report an error code and then a null TrackData: -1 for the refused
        // connection and -3 for the page without a status line.
        assertEquals(Arrays.asList(-1, null, -3, null), told);
    }

    @Test
    public void readsAnAssetsTags() throws Exception {
        // The path is relative, so the test has to run from the project root.
        File file = new File("stubs/media/files/tone1.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever returns only metadata registered for a matching DataSource, so the
        // key is built from the asset's own descriptor, offset and length.
        org.robolectric.shadows.util.DataSource source = org.robolectric.shadows.util.DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 1");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        final List<TrackInfo> infos = new ArrayList<>();
        AssetInfoTask task = new AssetInfoTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                infos.add(info);
            }
        });
        task.execute(asset);
        finish(task);
        // get(0) throws if onTrackInfo never ran, which also fails the test.
        TrackInfo info = infos.get(0);
        // No year was registered: a missing tag is "".
        assertEquals(Arrays.asList("Tone 1", "Sox", "Tones", ""), Arrays.asList(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        MediaServer server = MediaServer.start(0);
        try {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute("http://localhost:" + server.port() + "/stream");
            // Cancels straight after execute. finish still waits for FINISHED, and the empty list
            // checked below means neither onTrackData nor onError may fire.
            task.cancel(true);
            finish(task);
        } finally {
            server.stop();
        }
        assertEquals(0, told.size());
    }
}
