/*
 * Tests SetRingtoneService by calling its onHandleIntent directly for an asset track. A content
 * provider registered under the "media" authority records each inserted row and returns ids
 * counting from 1 per test. A local broadcast receiver collects the action of every RINGTONE_SET
 * or ERROR answer. Each test idles the main looper before it checks the collected answers and the
 * latest toast.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SetRingtoneService with a shipped asset track, against a stand-in for the system's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new instance per test, so its insert ids restart at 1 in each test.
     */
    private final MediaStandIn media = new MediaStandIn();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void setUp() {
        // Registering under "media" sends MediaStore URIs, which use that authority, to this
        // provider instead of the system's.
        ShadowContentResolver.registerProviderInternal("media", media);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // A filter that has the default category still matches intents that carry no category, so
        // answers match whether or not they add it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void setsAnAssetTrackAsEachKindOfSound() throws Exception {
        // The shipped bytes are read up front so each copied file can be compared with them.
        byte[] track = read(app.getAssets().open("Audio369931/track01.mp3"));
        AudioItem item = new AudioItem("track01.mp3", "Song One", null, AudioItem.TrackType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        List<String> kinds = Arrays.asList(MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM);
        // Each pass sets the same track as one sound type, and each pass makes one insert. Row i
        // therefore belongs to type i and its id is i + 1. For example, the alarm pass (i = 2)
        // expects id 3 and row 2.
        for (int i = 0; i < types.length; i++) {
            run(item, "Audio369931", types[i]);

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertEquals(i + 1, ContentUris.parseId(uri));
            ContentValues values = media.inserted.get(i);
            for (int k = 0; k < kinds.size(); k++) {
                // Exactly one flag per row is true, the one for the current type. For the
                // notification pass (i = 1) this gives IS_RINGTONE false, IS_NOTIFICATION true and
                // IS_ALARM false.
                assertEquals(k == i, values.getAsBoolean(kinds.get(k)));
            }
            // The track is expected to be copied, under its own name, into the public folder for
            // its type, and the row's DATA column must point to that path.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track01.mp3");
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        }
        // Idling runs the broadcasts and toasts that are queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET,
                SetRingtoneService.RINGTONE_SET), answers);
        // Only the latest toast is checked, which is the one from the alarm pass.
        assertEquals("The alarm sound has been set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersErrorForATrackItCannotRead() {
        // The folder has no "missing.mp3" asset, so opening it fails.
        run(new AudioItem("missing.mp3", "Gone", null, AudioItem.TrackType.ASSET), "Audio369931",
                RingtoneManager.TYPE_RINGTONE);

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(SetRingtoneService.ERROR), answers);
        assertEquals("The sound could not be set.", ShadowToast.getTextOfLatestToast());
        // On failure no default sound is set for the type and no media row is inserted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, media.inserted.size());
    }

    private void run(AudioItem item, String folder, int type) {
        // create() runs, but onStartCommand does not. The work runs synchronously here, so
        // everything is done when run returns.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(app, SetRingtoneService.class)
                        .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                        .putExtra(SetRingtoneService.AUDIO_FOLDER, folder)
                        .putExtra(SetRingtoneService.RINGTONE_TYPE, type));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses the same copy helper as the app, so both sides of the byte comparison are read the
        // same way.
        AudioCacheService.copy(in, out);
        in.close();
        return out.toByteArray();
    }

    /** Stands in for the system's media store: keeps the inserted rows, all of them audio. */
    static class MediaStandIn extends ContentProvider {
        final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as audio, whatever it names.
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The row count is used as the id, so the first insert in a test returns id 1, the
            // second id 2, and so on.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries always get a null cursor, and delete and update below change nothing and
            // report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
