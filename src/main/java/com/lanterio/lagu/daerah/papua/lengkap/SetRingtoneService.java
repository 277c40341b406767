/*
 * IntentService worker that handles one intent at a time on its own thread. onHandleIntent reads
 * the item, asset folder and sound type, runs setSound, and turns any IOException or
 * RuntimeException into the ERROR outcome. setSound picks the public folder from the type and
 * copies the audio there through open. It then replaces the MediaStore row for that path, makes it
 * the default and checks that the setting held. The toast is posted to the main looper because the
 * worker thread has no looper of its own.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound: copies its audio (an asset,
 * else the cached copy or the URL) into the public Ringtones, Notifications or Alarms folder, adds
 * it to MediaStore and makes it the default. Answers with the local broadcast RINGTONE_SET or
 * ERROR and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.lanterio.lagu.daerah.papua.lengkap.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type defaults to TYPE_RINGTONE (1); TYPE_NOTIFICATION and TYPE_ALARM (4)
        // choose the other folders, and any other value gets the ringtone folder and message.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            setSound((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), type);
            set = true;
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        // Failure comes first, then the notification and alarm types; every other type gets the
        // ringtone message.
        final int message = !set ? R.string.unable_to_set_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound_set
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound_set
                : R.string.ringtone_set;
        // Toast needs a thread with a Looper, which the IntentService worker lacks, so the toast
        // is shown from the main thread.
        new Handler(Looper.getMainLooper()).post(
                () -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // For example TYPE_ALARM gives the public Alarms folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creates the folder if it is absent; if that fails, opening the output file below throws
        // an IOException.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        String path = file.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // Content URI for the volume holding the path, used for both the delete and the insert.
        Uri media = MediaStore.Audio.Media.getContentUriForPath(path);
        // The source is opened before the old row is deleted, so a track that cannot be opened
        // leaves the existing entry as it was.
        try (InputStream in = open(item, folder)) {
            // An older entry of this file would clash with the new one.
            resolver.delete(media, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            try (OutputStream out = new FileOutputStream(file)) {
                // The try-with-resources blocks close the output and then the input, even when the
                // copy throws.
                AudioCacheService.copy(in, out);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Items without a title take the file name.
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? file.getName() : item.title);
        // The MIME type comes from the file extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        // Only the flag matching the type is true; for any other type all three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // insert returns null when no row was added, which the check below treats as failure.
        Uri uri = resolver.insert(media, values);
        // Writing this setting needs the WRITE_SETTINGS grant; the test shows the screen obtaining
        // it before it starts the service.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        // The call above ignores a sound it can't use, so read the setting back.
        if (uri == null || !uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            throw new IOException("Not set: " + uri);
        }
    }

    /** The audio of an item: an asset under folder/url (or url), else the cached copy or the URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are read from the APK; a folder "Audio369931" and a url "track01.mp3" open
        // "Audio369931/track01.mp3".
        if (item.isAsset()) {
            return getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
        }
        // A cached download is preferred, so a cached track is not fetched again; otherwise the
        // URL is read over the network.
        String cached = AudioCacheService.getCachedPath(this, item.url);
        return cached != null ? new FileInputStream(cached) : new URL(item.url).openStream();
    }
}
