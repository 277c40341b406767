package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor, its play order and its repeat and shuffle modes.
 * The items keep the order they are shown in; the play order is a separate permutation that
 * shuffle() makes random.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum CreationMode { AUTOMATIC }

    /**
     * Why the cursor moves on: a user's request, or the end of the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Owner id: the class name of the screen the playlist belongs to. */
    public String id;
    /** Persistent key, "folder/name". */
    public String storageKey;
    public String title;
    /** Asset folder that relative track URLs are resolved against. */
    public String folder;
    public CreationMode creationMode;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Metadata that is only carried along when a playlist is expanded again.
    public String source;
    public String version;
    public String kind;
    public String extra;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String description;
    public String author;
    public String sourceUrl;
    public String imageUrl;
    public String category;
    public String imageName;

    final List<AudioItem> items = new ArrayList<>();
    /** Play order: indexes into items. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Called just before a screen reconciles the service's playlist with a new one.
     */
    public static void beginSync() {
    }

    /**
     * True when an entry of the resource track list must be expanded in the background.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Takes the items and resets the play order to the shown order. */
    void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && equal(id, other.id) && equal(storageKey, other.storageKey);
    }

    public boolean matches(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < order.length; i++) {
            if (!equal(items.get(order[i]).url, other.items.get(other.order[i]).url)) {
                return false;
            }
        }
        return true;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrlAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (equal(url, items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor back one track in play order; it stays on the first track.
     */
    public void previous() {
        int position = playPosition();
        if (position > 0) {
            currentIndex = orderAt(position - 1);
        }
    }

    /**
     * Moves the cursor on in play order. A finished track is played again with ONE_TRACK; past
     * the last track the cursor wraps when a repeat mode is on, and otherwise becomes -1.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            currentIndex = repeatMode != RepeatMode.OFF ? orderAt(0) : -1;
        } else {
            currentIndex = orderAt(position);
        }
    }

    /**
     * Makes a new random play order, in place.
     */
    public void shuffle() {
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    private int orderAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a screen's playlist from its four parallel resource arrays.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public String id;
        public CreationMode creationMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /**
         * Reads the tracks; entries of an unknown type, and playlist entries, which only the
         * manager's expansion turns into tracks, are skipped.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type != null && type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.storageKey = storageKey;
            int slash = storageKey == null ? -1 : storageKey.indexOf('/');
            playlist.folder = slash < 0 ? "" : storageKey.substring(0, slash);
            playlist.creationMode = creationMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.setItems(items);
            return playlist;
        }
    }
}
