/*
 * onHandleIntent reads the item, asset folder and sound type, copies the file with
 * copyToExternalStorage, registers it with addToMediaStore and sets the returned URI as the
 * default. Each step runs only if the one before succeeded, and exactly one broadcast is sent
 * whatever the outcome. IntentService handles these requests one at a time off the main thread.
 */
package net.VeldaRix.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track (a bundled
 * asset under AUDIO_FOLDER, a local file, or a remote URL) is copied to the public folder of that
 * sound type on external storage, added to the MediaStore and made the default of RINGTONE_TYPE.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "net.VeldaRix.quranmp3.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "net.VeldaRix.quranmp3.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "net.VeldaRix.quranmp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // ERROR stays the outcome unless the default is actually set; a null URI from the
        // MediaStore insert also leaves it in place.
        String action = ERROR;
        try {
            File file = copyToExternalStorage(item, folder, ringtoneType);
            Uri uri = addToMediaStore(file, item.title, ringtoneType);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                action = RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyToExternalStorage(AudioItem item, String folder, int ringtoneType) throws IOException {
        String directory;
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; every other value, such as
        // TYPE_ALL, uses the ringtones folder.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The file is named after the last path segment of the URL, and an existing file of that
        // name is overwritten.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        InputStream in;
        HttpURLConnection connection = null;
        // Assets are opened as folder/url when a folder is given, so folder audio and url a.mp3
        // open audio/a.mp3. Local files are opened by path, and anything else over HTTP, keeping
        // the connection so it can be disconnected later.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else if (item.isLocalFile()) {
            in = new FileInputStream(item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        }
        // The output is closed before the input, and the HTTP connection is released even when the
        // copy fails midway.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int ringtoneType) {
        String path = file.getAbsolutePath();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag matching the type is true, so TYPE_ALL leaves all three false; IS_MUSIC is
        // always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The insert goes to the audio table for the file's storage volume, and a null result
        // makes onHandleIntent broadcast ERROR.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }
}
