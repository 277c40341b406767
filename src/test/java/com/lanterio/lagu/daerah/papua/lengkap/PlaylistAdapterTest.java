/*
 * Builds a two-track playlist whose second track is current and paused, binds it through
 * PlaylistAdapter into a RecyclerView, and checks each row's texts, visibilities and state icon.
 * It then checks what a tap and a long press send to the two listeners. Rows exist only after
 * layout, which is why the view is measured and laid out by hand before any row is read.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of the track list: title and description, the current track's state icon, a tap and a
 * long press forwarded with the row's position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndForwardTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Playlist playlist = new Playlist();
        // The second track's description is empty, and its row is expected to hide the description
        // view (GONE) rather than show a blank line.
        playlist.setItems(Arrays.asList(new AudioItem("a.mp3", "Apuse", "A song of farewell", AudioItem.TrackType.ASSET),
                new AudioItem("b.mp3", "Yamko Rambe Yamko", "", AudioItem.TrackType.ASSET)));
        // Current index 1 together with the Paused state is what should make only the second row
        // show its icon, and that icon the pause drawable.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        final List<String> events = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                events.add("tap " + index);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int index) {
                events.add("menu " + index);
            }
        }, playlist, R.layout.audio_list_row_audio369938);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Without this measure and layout pass the RecyclerView creates no row views, and
        // getChildAt would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("Apuse", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A song of farewell", ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.row_description).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.row_state).getVisibility());
        ImageView state = (ImageView) second.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());

        // The tap on row 1 comes before the long press on row 0, so the listeners must record them
        // in that order, each with its own row's position.
        second.performClick();
        first.performLongClick();
        assertEquals(Arrays.asList("tap 1", "menu 0"), events);
        // Position 2 is one past the last of the two items, and getItem is expected to answer null
        // there rather than throw.
        assertNull(adapter.getItem(2));
    }
}
