/*
 * Holds a screen's tracks, decides which one plays next, and builds, stores and expands such
 * lists. PlaylistBuilder makes a playlist from resource arrays. PlaylistExpander does the same on
 * a worker thread, replacing remote PLS or M3U entries with the tracks they list. PlaylistLoader
 * writes a playlist to JSON and reads it back. All of them hand their tracks to setItems, which
 * resets the play order. The cursor always indexes the shown order, while previous() and advance()
 * step through the play order and map back to item indexes.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its cursor, its play order and its repeat and shuffle modes.
 * The items keep the order they are shown in; the play order is a separate permutation that
 * shuffle() makes random.
 */
public class Playlist {

    /**
     * ONE_TRACK only holds the cursor on a completed track; a MANUAL advance still moves on, and
     * both ONE_TRACK and ALL_TRACKS wrap past the last track.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only SHUFFLE makes orderAt and playPosition read the order array; in SEQUENTIAL the play
     * position equals the item index.
     */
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

    /**
     * The shown order. Change it only through setItems, which keeps order the same length; adding
     * or removing items directly leaves order stale, and orderAt could then return an index that
     * is out of range.
     */
    final List<AudioItem> items = new ArrayList<>();
    /** Play order: indexes into items. */
    private int[] order = new int[0];
    /**
     * An index into items (the shown order), not into order. -1 means there is no current track.
     */
    private int currentIndex = -1;

    /**
     * Within this file, instances come from PlaylistBuilder, PlaylistExpander and
     * PlaylistLoader.getPlaylist. A new playlist is empty and its cursor is -1.
     */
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
        // Returns true at the first entry whose type parses to PLAYLIST; an empty types array
        // gives false.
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
        // order becomes the identity permutation (3 items give {0, 1, 2}) and is shuffled in
        // SHUFFLE mode. currentIndex is left as it was.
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
        // Identity is judged by owner id and storage key only; the tracks are not compared, which
        // is what hasSameOrder does. Null on both sides counts as equal.
        return other != null && equal(id, other.id) && equal(storageKey, other.storageKey);
    }

    public boolean matches(Object other) {
        // Reference identity only, unlike isSamePlaylist.
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walks both play orders side by side and compares URLs only, so the same tracks in a
        // different shuffle give false.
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
        // Any out-of-range value, including every index on an empty list, clears the cursor to -1
        // instead of throwing.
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
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String url) {
        // The first match wins when a URL appears twice; a null url matches an item whose url is
        // null.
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
        // With no current track the position is -1, and at the first play position it is 0; in
        // both cases the cursor is left unchanged. In SHUFFLE mode with order {2, 0, 1} and
        // currentIndex 0, position 1 moves the cursor to item 2.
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
        // An empty list always clears the cursor, whatever the repeat mode.
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Because of the currentIndex >= 0 check, ONE_TRACK can still start playback when there is
        // no current track; a MANUAL skip ignores ONE_TRACK.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // With no current track playPosition is -1, so position 0 starts at the first track in
        // play order. Example, SEQUENTIAL with 3 items: index 2 gives position 3, which wraps to 0
        // unless the repeat mode is OFF, where it becomes -1.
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
        // This is a Fisher–Yates shuffle: each position i, from the end down, swaps with a random
        // j in 0..i, so every permutation is equally likely. currentIndex is untouched, so the
        // same track stays current and only its play position changes.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    private int orderAt(int position) {
        // Maps a play position to an item index; the caller must pass 0..size-1. In SEQUENTIAL
        // mode the two are equal and order is not read.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        // The inverse of orderAt, found by linear search; it gives -1 when currentIndex is -1 or
        // not in order. Example: order {2, 0, 1} with currentIndex 1 gives position 2.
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
        // Two nulls are equal; null and non-null are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a screen's playlist from its four parallel resource arrays.
     */
    public static class PlaylistBuilder {
        /**
         * Should look like "folder/name" so that build() can take folder from it.
         */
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
            // The loop runs over files, so titles, descriptions and types must each have at least
            // as many entries, or an ArrayIndexOutOfBoundsException is thrown; extra entries are
            // ignored. A second call appends to the same list.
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
            // folder is the part before the first slash: "songs/papua" gives "songs", and a key
            // with no slash, or a null key, gives an empty folder.
            int slash = storageKey == null ? -1 : storageKey.indexOf('/');
            playlist.folder = slash < 0 ? "" : storageKey.substring(0, slash);
            playlist.creationMode = creationMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // setItems copies the builder's list into the playlist, so later fromResources calls
            // do not change a playlist that is already built.
            playlist.setItems(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back. A manager runs it on
     * its worker thread; the main thread stops a load by setting cancelMode.
     */
    public static class PlaylistLoader {

        public enum LoadCancelMode { CANCEL }

        /** Modification time of the loaded file, in epoch ms. */
        public long lastModified;
        /**
         * Declared volatile so that a value set on the main thread is seen by the worker. load()
         * checks it only once, after the file is read and before parsing.
         */
        public volatile LoadCancelMode cancelMode;
        private final Playlist playlist;
        /**
         * Set only by a load that was neither cancelled nor failed; getPlaylist needs it to be
         * non-null.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Never reset, so each loader serves a single load.
         */
        private boolean cancelled;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. An absent file throws FileNotFoundException; a file that holds no
         * playlist JSON leaves hasFailed() true.
         */
        public void load(Context context, String fileName) throws IOException {
            // The finally block clears the flag even when openFileInput throws, for example with
            // the FileNotFoundException that passes on to the caller.
            loading = true;
            try {
                String text = readAll(context.openFileInput(fileName));
                // File.lastModified gives 0 when the time cannot be read.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                if (cancelMode == LoadCancelMode.CANCEL) {
                    cancelled = true;
                    return;
                }
                // A syntax error, or text that is not a JSON object, raises JSONException and sets
                // failed; json then stays null.
                json = new JSONObject(text);
            } catch (JSONException e) {
                failed = true;
            } finally {
                loading = false;
            }
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                // Only identity, title, modes and per-item fields are written; the cursor,
                // playback state and expansion metadata are left out, so a reloaded playlist
                // starts with currentIndex -1.
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("storageKey", playlist.storageKey);
                out.put("folder", playlist.folder);
                out.put("title", playlist.title);
                // org.json drops a key whose value is null, so a null creationMode or item field
                // is simply absent, and getPlaylist's optString fallbacks read it back as null.
                out.put("creationMode", playlist.creationMode == null ? null : playlist.creationMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type == null ? null : item.type.name()));
                }
                out.put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name; closing the writer
                // flushes it and closes the file stream.
                Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(out.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                // Wrapping JSONException lets callers handle I/O and JSON errors as one
                // IOException type.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            // Call only after a load() that did not throw, was not cancelled and did not fail. A
            // mode name unknown to its enum makes valueOf throw IllegalArgumentException.
            Playlist loaded = new Playlist();
            loaded.id = json.optString("id", null);
            loaded.storageKey = json.optString("storageKey", null);
            loaded.folder = json.optString("folder", null);
            loaded.title = json.optString("title", null);
            String creationMode = json.optString("creationMode", null);
            loaded.creationMode = creationMode == null ? null : CreationMode.valueOf(creationMode);
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.optJSONArray("items");
            // A missing items array yields an empty playlist. setItems then rebuilds the play
            // order, shuffling it again when the saved mode is SHUFFLE.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.TrackType.parse(entry.optString("type", null)));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            loaded.setItems(items);
            return loaded;
        }

        /** The load stopped because of cancelMode. */
        public boolean isCancelled() {
            return cancelled;
        }

        /** The load ended without usable data but without an exception. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays, replacing each playlist entry (the
     * http(s) URL of a remote PLS or M3U list) by the tracks it lists; other entries are kept.
     * Rule for the listed tracks: one with a positive length is a remote file, one without a
     * length (none given, or -1) a live stream. A listed track without a title takes the playlist
     * entry's title; each takes the entry's description. build() runs on a manager's worker
     * thread, cancel() comes from the main thread.
     */
    public static class PlaylistExpander {
        // Metadata that is only carried into the built playlist (see Playlist).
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

        /**
         * Matches a whole trimmed line such as "File2=…", case-insensitively. Group 1 is the key,
         * group 2 the entry number (at most 9 digits, so it always fits an int) and group 3 the
         * value. Lines such as "NumberOfEntries=3" do not match and are ignored.
         */
        private static final Pattern PLS_LINE =
                Pattern.compile("(file|title|length)(\\d{1,9})=(.*)", Pattern.CASE_INSENSITIVE);
        /**
         * The position of each key in an entry's String[3]: file 0, title 1, length 2.
         */
        private static final List<String> PLS_KEYS = Arrays.asList("file", "title", "length");

        private final String id;
        private final String title;
        private String[] entryFiles;
        private String[] entryTitles;
        private String[] entryDescriptions;
        private String[] entryTypes;
        /**
         * Declared volatile because build() runs on a worker thread while the main thread reads
         * these flags or calls cancel().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Sets the four parallel arrays to expand. */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            entryFiles = files;
            entryTitles = titles;
            entryDescriptions = descriptions;
            entryTypes = trackTypes;
            return this;
        }

        /**
         * The expanded playlist, or null when a remote list cannot be read or the expansion was
         * cancelled. Entries of an unknown type are skipped.
         */
        public Playlist build() {
            // started stays true after build() ends, so isPending() turns false for good. running
            // is cleared in finally, even on a null return or an exception.
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // setTracks must have been called first, and types, titles and descriptions must
                // each be at least as long as files.
                for (int i = 0; i < entryFiles.length; i++) {
                    // Cancellation is checked only between entries, so a fetch already under way
                    // (up to 15 s to connect plus 15 s per read) finishes before build() gives up.
                    if (cancelled) {
                        return null;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entryTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        List<AudioItem> listed = fetchList(entryFiles[i], entryTitles[i], entryDescriptions[i]);
                        // A single unreadable remote list makes the whole expansion fail rather
                        // than skipping that entry.
                        if (listed == null) {
                            return null;
                        }
                        items.addAll(listed);
                    } else if (type != null) {
                        items.add(new AudioItem(entryFiles[i], entryTitles[i], entryDescriptions[i], type));
                    }
                }
                // A cancel that arrives during the last fetch is still honoured here.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.source = source;
                playlist.version = version;
                playlist.kind = kind;
                playlist.extra = extra;
                // The carried arrays are the public fields, not the arrays passed to setTracks.
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                playlist.description = description;
                playlist.author = author;
                playlist.sourceUrl = sourceUrl;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.imageName = imageName;
                playlist.setItems(items);
                return playlist;
            } finally {
                running = false;
            }
        }

        public void cancel() {
            // Only sets the flag; build() notices it at its next check, and a build() that has
            // already returned is unaffected.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** build() is running. */
        public boolean isExpanding() {
            return running;
        }

        /** Created, and build() not yet started. */
        public boolean isPending() {
            return !started;
        }

        /** The tracks of the list at url, or null if it cannot be fetched or is no PLS or M3U list. */
        private static List<AudioItem> fetchList(String url, String title, String description) {
            if (!url.toLowerCase(Locale.ROOT).matches("https?://.*")) {
                return null;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Any final status other than 200 gives null.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    String text = readAll(connection.getInputStream()).trim();
                    // A body starting with "<" is taken to be an HTML or XML page rather than a
                    // list.
                    if (text.startsWith("<")) {
                        return null;
                    }
                    // Only a "[playlist]" header selects PLS; any other text is read as M3U, so
                    // text with no URL lines gives an empty list rather than null.
                    return text.toLowerCase(Locale.ROOT).startsWith("[playlist]")
                            ? readPls(new URL(url), text, title, description)
                            : readM3u(new URL(url), text, title, description);
                } finally {
                    // disconnect runs on every path, including the null returns above.
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Malformed URLs inside the list also end up here, since MalformedURLException is
                // an IOException, so one bad line fails the whole list.
                return null;
            }
        }

        /** PLS: FileN=, TitleN= and LengthN= lines, in the order of N. */
        private static List<AudioItem> readPls(URL base, String text, String title, String description)
                throws IOException {
            // TreeMap sorts the numbers as integers, so File10 comes after File2 rather than after
            // File1 as in text order; the numbers need not be contiguous.
            TreeMap<Integer, String[]> entries = new TreeMap<>();
            for (String line : text.split("\\r?\\n")) {
                Matcher matcher = PLS_LINE.matcher(line.trim());
                if (matcher.matches()) {
                    Integer number = Integer.valueOf(matcher.group(2));
                    String[] entry = entries.get(number);
                    if (entry == null) {
                        entries.put(number, entry = new String[3]);
                    }
                    // A key repeated for the same number overwrites the earlier value; the value
                    // is trimmed.
                    entry[PLS_KEYS.indexOf(matcher.group(1).toLowerCase(Locale.ROOT))] = matcher.group(3).trim();
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // Numbers that have a Title or Length line but no File line are dropped.
                if (entry[0] != null) {
                    items.add(listedTrack(base, entry[0], entry[1], entry[2], title, description));
                }
            }
            return items;
        }

        /** M3U: one URL a line, each optionally after an "#EXTINF:length,title" line. */
        private static List<AudioItem> readM3u(URL base, String text, String title, String description)
                throws IOException {
            List<AudioItem> items = new ArrayList<>();
            String length = null;
            String entryTitle = null;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                // The prefix test is case-insensitive, and substring(8) skips exactly its 8
                // characters. "#EXTINF:245,Song, Part 2" gives length "245" and title "Song, Part
                // 2", because the split limit of 2 keeps later commas in the title.
                if (line.toUpperCase(Locale.ROOT).startsWith("#EXTINF:")) {
                    String[] info = line.substring(8).split(",", 2);
                    length = info[0];
                    entryTitle = info.length > 1 ? info[1] : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    items.add(listedTrack(base, line, entryTitle, length, title, description));
                    // The reset stops one #EXTINF line from also applying to the next URL.
                    length = null;
                    entryTitle = null;
                }
            }
            return items;
        }

        private static AudioItem listedTrack(URL base, String file, String entryTitle, String length, String title,
                String description) throws IOException {
            double seconds;
            try {
                // A missing or unparsable length counts as -1. "245" gives REMOTE, while "-1",
                // "0", "abc" or no length give LIVE.
                seconds = length == null ? -1 : Double.parseDouble(length.trim());
            } catch (NumberFormatException e) {
                seconds = -1;
            }
            // Relative paths resolve against the list's own URL: "b.mp3" in a list at
            // …/lists/a.m3u becomes …/lists/b.mp3, and absolute URLs are kept.
            return new AudioItem(new URL(base, file).toString(),
                    entryTitle == null || entryTitle.trim().isEmpty() ? title : entryTitle.trim(), description,
                    seconds > 0 ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.LIVE);
        }
    }

    /** The whole stream as UTF-8 text; closes the stream. */
    private static String readAll(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            // read returns -1 at the end of input, and with a non-empty buffer it never returns 0,
            // so the loop stops only at the end. Closing the reader also closes the stream, even
            // after an exception.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
