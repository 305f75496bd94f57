/*
 * Opens the URL with MediaMetadataRetriever in doInBackground and builds the result with readInfo.
 * onPostExecute passes that result unchanged to the callback.
 */
package net.VeldaRix.quranmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL. The callback gets null when the file
 * can't be read.
 */
public class RemoteInfoTask extends TrackInfoTask<String, AudioFileInfo> {
    private final Callback callback;

    public RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioFileInfo doInBackground(String... params) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        callback.onTrackInfoReady(info);
    }
}
