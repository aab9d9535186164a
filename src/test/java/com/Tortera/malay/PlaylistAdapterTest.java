/*
 * Checks PlaylistAdapter inside a real RecyclerView under Robolectric. A three-track list with its
 * second track current is bound into simple_list_item_2 rows, and the view is measured and laid
 * out by hand so the rows exist. The test then checks the third row's text, which rows are
 * activated, and the position its click and long click report. The two anonymous listeners append
 * the position they receive to lists that the assertions read afterward.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndReportTapsAndContextMenus() {
        // setup() drives the activity to resumed, so it has a window that setContentView can
        // attach the list to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] names = {"a", "b", "c"};
        // The arrays run in parallel, one entry per track, and the second array holds the titles,
        // so row 2 is expected to show C in text1.
        Playlist playlist = new Playlist.PlaylistBuilder("Test/list", "test")
                .addTracks(names, new String[] {"A", "B", "C"}, names, new String[] {"asset", "asset", "asset"})
                .build();
        // Making index 1 current lets the test tell the activated row (position 1) apart from an
        // ordinary one (position 2).
        playlist.setCurrentIndex(1);

        // Each list is expected to receive exactly one entry, from the single click and the single
        // long click below.
        final List<Integer> clicks = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.OnTrackLongClickListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, android.R.layout.simple_list_item_2));
        activity.setContentView(recycler);
        // A fixed 480 by 800 measure and layout makes the RecyclerView create and bind holders for
        // all three rows now, so findViewHolderForAdapterPosition has something to return.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("C", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(recycler.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertFalse(row.isActivated());

        // Both calls go through the row's own listeners, so getting 2 in both lists shows the
        // adapter passes the row's adapter position on to the click callback and to the
        // context-menu callback.
        row.performClick();
        row.performLongClick();
        assertEquals(2, (int) clicks.get(0));
        assertEquals(2, (int) menus.get(0));
    }
}
