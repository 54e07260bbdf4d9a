package com.brametix.ringtonesmotorola;

import android.app.IntentService;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with the track, its playlist's asset folder and the RingtoneManager type once their own checks
 * and permission steps have passed. The service copies the track to the public folder of that
 * kind of sound, adds it to MediaStore as one, makes it the default, tells the user by toast and
 * broadcasts RINGTONE_SET or ERROR through {@link LocalBroadcastManager}.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras are an AudioItem parcelable, the playlist's asset folder, and a RingtoneManager
     * type int.
     */
    static final String EXTRA_AUDIO_ITEM = "com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.brametix.ringtonesmotorola.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = "com.brametix.ringtonesmotorola.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.brametix.ringtonesmotorola.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directoryName;
        String typeColumn;
        int labelId;
        // Each type picks the public folder, the MediaStore flag column and the label for the
        // toasts. Any type other than notification or alarm takes the ringtone path.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                typeColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directoryName = Environment.DIRECTORY_ALARMS;
                typeColumn = MediaStore.Audio.Media.IS_ALARM;
                labelId = R.string.alarm_sound;
                break;
            default:
                directoryName = Environment.DIRECTORY_RINGTONES;
                typeColumn = MediaStore.Audio.Media.IS_RINGTONE;
                labelId = R.string.ringtone;
                break;
        }
        // Resolved before the try so that both the success toast and the error toast can use it.
        String label = getString(labelId);

        // Declared outside the try so the finally can close it whichever later step throws.
        InputStream in = null;
        try {
            in = openTrack(item, folder);
            // The file is named after the track title, as tracks of different screens share
            // asset file names.
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            // A '/' in the title would make a subfolder. For example, title "A/B" with extension
            // "ogg" gives "A_B.ogg".
            String fileName = item.title.replace('/', '_') + "." + extension;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // This flag is what makes the file count as that kind of sound.
            values.put(typeColumn, true);
            File file = null;
            // From Q on, MediaStore places the file from DISPLAY_NAME and RELATIVE_PATH. Before Q,
            // the app writes the file at the DATA path itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(directoryName);
                // The result is ignored. If the folder is still missing, the FileOutputStream
                // below throws FileNotFoundException, an IOException, and the error path runs.
                directory.mkdirs();
                file = new File(directory, fileName);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The MediaStore row is added before the data is copied. The returned uri is what
            // becomes the default sound.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri is turned into an IOException so the one catch reports it.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + fileName);
            }
            // Before Q the file is written directly. From Q on, the write goes through the content
            // resolver.
            OutputStream out = file != null
                    ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // Closed before the uri is made the default, so the whole file is written by then.
                out.close();
            }

            // This writes a system setting, so the app must hold the permission to change
            // settings. The screens obtain it before starting the service.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            showToast(getString(R.string.ringtone_set, item.title, label));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException e) {
            showToast(getString(R.string.unable_to_set_sound, item.title, label));
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR));
        } finally {
            // This is null when openTrack threw.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to free
                }
            }
        }
    }

    /**
     * Opens an asset track in its playlist folder, or the audio cache's downloaded copy of a
     * remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset tracks sit under their playlist folder, with item.uri as the file name.
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        // The map is null when no cache has been loaded under this name.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // A remote track that is not downloaded fails like a missing file, so the caller reports
        // an error.
        if (cacheMap == null || !cacheMap.hasFile(item.uri)) {
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(cacheMap.getPath(item.uri));
    }

    /**
     * Shows the toast on the main thread, as onHandleIntent runs on a worker thread.
     */
    private void showToast(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
