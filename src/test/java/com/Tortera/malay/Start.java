/*
 * Boots one screen under Robolectric with native graphics and reports it on stdout and as a PNG.
 * main runs the single test through JUnitCore, prints any failure traces and exits with 0 or 1, so
 * the class works as a command-line program. start brings up MediaServer on port 8000 unless that
 * port is already taken and registers the screen's tracks with Host. show then launches the
 * activity from its launcher intent, lets it settle and run half a second, prints the title, the
 * adapter's rows and the player bar, and draws the decor view to target/<screen>.png.
 */
package com.Tortera.malay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.BindException;

import media.MediaServer;

/**
 * Starts the app the way a device would: the media stand-in on port 8000, the decoder's media info
 * for the screen's tracks, then the screen named by -Dscreen (default Audio496228) through its
 * launcher entry. Prints what the screen shows and writes it to target/&lt;screen&gt;.png.
 * Not a test: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // A nonzero exit code lets the calling shell tell a failed run from a successful one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio496228");
        MediaServer media = null;
        try {
            // A BindException means another process already listens on 8000 and is used as is;
            // only a server started here is stopped in the finally block.
            media = MediaServer.start(8000);
        }
        catch (BindException e) {
            System.out.println("(port 8000 is taken: the media stand-in already running there is used)");
        }
        try {
            Host host = new Host();
            host.registerTracks(screen, 1000);
            show(host, screen);
        }
        finally {
            if (media != null)
                media.stop();
        }
    }

    private static void show(Host host, String screen) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(host.app.getPackageName() + "." + screen);
        Activity activity = Robolectric.buildActivity(type, host.launcherIntent(screen)).setup().get();
        host.settle();
        // Half a second in, as the screen is seen
        host.pass(500);

        System.out.println(screen + ": " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // A list with no adapter prints no rows instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println((i + 1) + ". " + item.title + " (" + item.type.name().toLowerCase() + "): " + item.description);
        }
        System.out.println("Player: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  ["
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "Pause" : "Play") + "]");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes draw
        // paint real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there.
        String png = "target/" + screen + ".png";
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
