/*
 * Takes download requests as start intents, keeps them as Jobs in a list, and runs them in arrival
 * order on a single worker thread. A CANCEL only raises the flags of matching jobs; the worker
 * checks a flag before a job starts and between reads, and the job then answers for itself. After
 * each job the worker posts a runnable back to the main thread that drops the job and stops the
 * service once none are left.
 */
package com.Tortera.malay;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another, for AudioCacheService. The file is
 * written beside TO_PATH and moved there when complete. A CANCEL for FROM_URI stops the requests for it
 * made up to its TIMESTAMP, queued or running. Every result (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR with ERROR_MESSAGE) echoes the extras of its request.
 */
public class FileDownloader extends Service {

    /**
     * A request and its cancel flag; volatile because CANCEL sets it on the main thread while the
     * worker reads it.
     */
    private static final class Job {
        final Intent request;
        volatile boolean cancelled;

        Job(Intent request) {
            this.request = request;
        }
    }

    // requests not yet finished; touched on the main thread only
    private final List<Job> jobs = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService worker;
    private LocalBroadcastManager broadcaster;
    /**
     * stopSelf(lastStartId) stops the service only if no newer start arrived meanwhile, so a
     * request still on its way keeps it running.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if ("com.Tortera.malay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String from = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
            // Example: a job stamped 100 is cancelled by a CANCEL stamped 100 or later, not by one
            // stamped 90; a CANCEL without TIMESTAMP reaches every job for the URI, and a job
            // without one counts as 0.
            long time = intent.getLongExtra("com.Tortera.malay.extra.TIMESTAMP", Long.MAX_VALUE);
            boolean found = false;
            for (Job job : jobs) {
                if (from != null && from.equals(job.request.getStringExtra("com.Tortera.malay.extra.FROM_URI"))
                        && job.request.getLongExtra("com.Tortera.malay.extra.TIMESTAMP", 0) <= time) {
                    // The job stays in jobs until its worker run ends, so a later CANCEL may match
                    // it again.
                    job.cancelled = true;
                    found = true;
                }
            }
            // A cancelled job answers for itself; without one the record would wait for an answer forever.
            if (!found) {
                // This CANCELLED echoes the cancel intent's extras rather than a request's.
                send("com.Tortera.malay.FileDownloader.broadcast.CANCELLED", intent);
                if (jobs.isEmpty()) {
                    stopSelf(startId);
                }
            }
        } else {
            // Any action other than CANCEL is taken as a download request.
            final Job job = new Job(intent);
            jobs.add(job);
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(job);
                    // The list is updated through the main handler, so onStartCommand and this
                    // removal never run at once.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            jobs.remove(job);
                            if (jobs.isEmpty()) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker and drops queued jobs without running them, so those
        // send no result.
        worker.shutdownNow();
        super.onDestroy();
    }

    // Runs on the worker thread.
    private void download(Job job) {
        Intent request = job.request;
        // Cancelled while still queued: the answer is CANCELLED and no file or connection is
        // touched.
        if (job.cancelled) {
            send("com.Tortera.malay.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        File target = new File(request.getStringExtra("com.Tortera.malay.extra.TO_PATH"));
        // An existing target without OVERWRITE counts as downloaded at once, with no DOWNLOADING
        // before it.
        if (target.exists() && !request.getBooleanExtra("com.Tortera.malay.extra.OVERWRITE", false)) {
            send("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        // Example: TO_PATH /x/a.mp3 is written as /x/a.mp3.part, and the target is replaced only
        // by the rename after a complete download.
        File part = new File(target.getPath() + ".part");
        send("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADING", request);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.Tortera.malay.extra.FROM_URI")).openConnection();
            try {
                String accept = request.getStringExtra("com.Tortera.malay.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode performs the request; anything outside 200-299 ends as ERROR
                // with code and message, such as "404 Not Found".
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    error(request, code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("com.Tortera.malay.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && refused != null) {
                    for (String refusedType : refused) {
                        // Prefix match: a refused "text/html" also refuses "text/html;
                        // charset=utf-8", and the body is then never read.
                        if (type.startsWith(refusedType)) {
                            error(request, type);
                            return;
                        }
                    }
                }
                // An unknown length (-1) is sent as 0 total bytes.
                long total = Math.max(connection.getContentLength(), 0);
                long done = 0;
                long shown = System.currentTimeMillis();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // Ends at end of stream (-1) or on cancel, checked between reads, so a cancel
                    // takes effect once the current read returns.
                    for (int n = in.read(buffer); n >= 0 && !job.cancelled; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        done += n;
                        // about two progress reports a second
                        if (System.currentTimeMillis() - shown >= 500) {
                            shown = System.currentTimeMillis();
                            // Each PROGRESS copies the request's extras and adds the bytes so far
                            // and the total.
                            Intent progress = new Intent(request);
                            progress.putExtra("com.Tortera.malay.extra.PROGRESS_BYTES", done);
                            progress.putExtra("com.Tortera.malay.extra.TOTAL_BYTES", total);
                            send("com.Tortera.malay.FileDownloader.broadcast.PROGRESS", progress);
                        }
                    }
                }
            } finally {
                // Runs on every exit from the block above, including the early ERROR returns.
                connection.disconnect();
            }
            // A cancel mid-download deletes the partial file and leaves any existing target as it
            // was.
            if (job.cancelled) {
                //noinspection ResultOfMethodCallIgnored
                part.delete();
                send("com.Tortera.malay.FileDownloader.broadcast.CANCELLED", request);
            } else if (part.renameTo(target)) {
                send("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADED", request);
            } else {
                error(request, "rename failed: " + target);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            part.delete();
            // Any IOException from connecting, reading or writing removes the partial file and
            // reports its text as ERROR_MESSAGE.
            error(request, e.toString());
        }
    }

    private void error(Intent request, String message) {
        Intent error = new Intent(request);
        error.putExtra("com.Tortera.malay.extra.ERROR_MESSAGE", message);
        send("com.Tortera.malay.FileDownloader.broadcast.ERROR", error);
    }

    private void send(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so each result carries FROM_URI, TO_PATH
        // and any other key the caller set.
        broadcast.putExtras(request);
        broadcaster.sendBroadcast(broadcast);
    }
}
