/*
 * Copies a track into a public sound file, registers it with MediaStore and makes it the default
 * sound of the asked type, one intent at a time on the IntentService worker thread. onHandleIntent
 * derives a file name and title, then hands them to copyToSoundFile. copyToSoundFile picks the
 * public folder, and on Android Q and later writes through a new MediaStore row; on older versions
 * it writes a plain file first and registers it afterwards. openTrack supplies the bytes, from
 * assets or over HTTP. Any IOException or RuntimeException along the way becomes one ERROR
 * broadcast instead of RINGTONE_SET, and a toast is shown in both cases.
 */
package com.mivorio.dev130378.app287246;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a remote file) to a public sound file, registers
 * it with MediaStore and makes it the default sound of RINGTONE_TYPE. Reports RINGTONE_SET or ERROR
 * as a local broadcast and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and action name is this prefix plus a suffix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app287246.SetRingtoneService.";

    public SetRingtoneService() {
        // IntentService gives this name to its single worker thread, which handles queued intents
        // one after another.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM leaves item null, and the NullPointerException at item.uri is
        // caught below and reported as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is absent, the type defaults to the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The action starts as RINGTONE_SET and is switched to ERROR only in the catch, so exactly
        // one broadcast goes out either way.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        String message;
        try {
            String name = new File(item.uri.replaceAll("[?#].*", "")).getName();
            // A null or empty tag title falls back to the file name.
            String title = item.title != null && item.title.length() > 0 ? item.title : name;
            Uri uri = copyToSoundFile(item, folder, type, name, title);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(R.string.ringtone_set_done, title);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // getMessage() may be null, and String.valueOf turns it into the text "null".
            message = getString(R.string.ringtone_set_failed, String.valueOf(e.getMessage()));
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev130378.app287246.extra.ERROR_MESSAGE", message);
        }
        // Receivers only match if their IntentFilter also lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String text = message;
        // Toasts need a Looper, which the worker thread lacks, so the toast is posted to the main
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show());
    }

    private Uri copyToSoundFile(AudioItem item, String folder, int type, String name, String title) throws IOException {
        // Notification goes to Notifications and alarm to Alarms; ringtone and any other type
        // value go to Ringtones.
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The MIME type comes from the name's extension; an unknown or missing extension yields
        // null, and the line below then stores audio/mpeg.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        // Exactly one of the three flags is true for the three known types, so the sound is
        // offered only in the picker of its type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        File file = null;
        OutputStream out;
        // On Q and later the row is created first and the bytes go through its content URI; older
        // versions write the file first and insert the row after the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            out = resolver.openOutputStream(uri);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            // The result of mkdirs is ignored; if the folder can't be made, the FileOutputStream
            // constructor throws instead.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
        }
        // out is declared as the first resource, so it is still closed if openTrack throws while
        // opening the input.
        try (OutputStream o = out; InputStream in = openTrack(item, folder)) {
            HttpUtils.copy(in, o, null);
        } catch (IOException | RuntimeException e) {
            // Partial output is removed before rethrowing: the inserted row on Q and later,
            // otherwise the file that was written.
            if (uri != null) {
                resolver.delete(uri, null, null);
            } else {
                file.delete();
            }
            throw e;
        }
        if (file != null) {
            String path = file.getAbsolutePath();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            values.put(MediaStore.MediaColumns.DATA, path);
            // Any earlier row for the same path is dropped first, so setting the same file twice
            // does not leave two rows.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
        }
        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed, so folder "tones" with uri "bell.mp3" opens the
            // asset "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000);
        // An HTML answer is rejected, and the connection is closed here because the caller never
        // receives a stream it could close.
        if (HttpUtils.hasContentType(connection, Collections.singletonList("text/html"))) {
            connection.disconnect();
            throw new IOException("Unacceptable content-type.");
        }
        return connection.getInputStream();
    }
}
