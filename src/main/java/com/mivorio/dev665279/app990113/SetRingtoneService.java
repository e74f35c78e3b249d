/*
 * Reads the track, its asset folder and the sound type from PREFIX extras, copies the track's
 * bytes into shared storage and registers them in the media store, then makes the new entry the
 * default sound for the type. From Android 10 the media store creates the entry first and hands
 * back a stream to fill; before that the file is written directly and the entry is inserted
 * afterwards with its path. Any IOException or RuntimeException inside the copy becomes an ERROR
 * broadcast carrying the exception text.
 */
package com.mivorio.dev665279.app990113;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under its folder, or a file at its url) to the shared ringtones,
 * notifications or alarms folder through the media store and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET with RINGTONE_URI, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev665279.app990113.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, such as TYPE_ALL, goes to the ringtones
        // folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Example: a url ending in /tones/bell.mp3 gives the file name bell.mp3.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Intent result;
        // Example: folder sounds and url bell.mp3 open the asset sounds/bell.mp3; a null or empty
        // folder opens the url alone.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url)
                : new URL(item.url).openStream()) {
            Uri uri = null;
            OutputStream target;
            // From Android 10 the media store writes the file; before, the app does and names it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                target = getContentResolver().openOutputStream(uri);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                target = new FileOutputStream(file);
            }
            // The output is closed before the older path inserts its entry, so the entry points at
            // a complete file.
            try (OutputStream out = target) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
            // Only the pre-Android 10 path reaches here with no uri; the content uri is chosen
            // from the written file's path.
            if (uri == null)
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_URI", String.valueOf(uri));
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
