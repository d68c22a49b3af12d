/*
 * Checks that SetRingtoneService copies an asset track into a new MediaStore audio row and makes
 * that row the default ringtone. A fake MediaStore provider records the inserted values and hands
 * back row 1, whose output stream is captured in memory. The service's onHandleIntent is invoked
 * directly, and a local broadcast receiver records the action the service sends when it finishes.
 * The assertions compare the written byte count with the asset's length, then inspect the ringtone
 * flags, the relative path and the system default ringtone URI.
 */
package com.mivorio.dev130378.app287246;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String FOLDER = "Radio115415/radio_playlist_287246_130378_115415";

    /** MediaStore as far as the service uses it: one row and its type. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static so the test can read it after the service has run; each insert replaces it, so
         * only the latest row's values are kept.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        /**
         * Always answers row 1 under the given URI, so an insert on the external audio URI names
         * the same row the test attached its output stream to.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 1); }
        @Override public String getType(Uri uri) { return "audio/wav"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void setsRingtoneFromAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Anything the service writes to that row lands in this buffer, which the length check
        // later measures.
        shadowOf(app.getContentResolver()).registerOutputStream(row, file);
        // Common prefix of the service's extra names and of its broadcast action.
        String p = "com.mivorio.dev130378.app287246.SetRingtoneService.";
        // A one-element array lets the anonymous receiver store a value; it stays null if no
        // broadcast arrives.
        String[] result = new String[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getAction();
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, AudioCacheServiceTest.filter(p + "RINGTONE_SET"));
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(p + "AUDIO_ITEM", new AudioItem("silence.wav", "Silence", null, AudioItem.TrackType.ASSET_FILE))
                .putExtra(p + "AUDIO_FOLDER", FOLDER)
                .putExtra(p + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is protected, so it is reached by reflection and runs on the test thread
        // rather than on the IntentService worker thread.
        Method handle = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // create runs the service's onCreate first; the same intent is then passed to
        // onHandleIntent.
        handle.invoke(Robolectric.buildService(SetRingtoneService.class, intent).create().get(), intent);
        // Local broadcasts are delivered through the main looper, so it must be idled before the
        // receiver is removed or the result would stay null.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        assertEquals(p + "RINGTONE_SET", result[0]);
        // A full copy writes exactly as many bytes as the asset holds.
        assertEquals(app.getAssets().openFd(FOLDER + "/silence.wav").getLength(), file.size());
        assertTrue(FakeMediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(FakeMediaStore.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Ringtones", FakeMediaStore.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The system default ringtone must now point at the inserted row.
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
