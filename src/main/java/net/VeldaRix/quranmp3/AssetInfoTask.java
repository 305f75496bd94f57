/*
 * Reads the tags of a bundled asset with MediaMetadataRetriever in doInBackground and passes the
 * result to the callback given at construction, through onPostExecute. readInfo, inherited from
 * TrackInfoTask, turns the prepared retriever into an AudioFileInfo.
 */
package net.VeldaRix.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which is closed afterwards.
 * The callback gets null when the asset can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioFileInfo> {
    private final Callback callback;

    public AssetInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioFileInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor fd = params[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length confine the retriever to this asset's bytes within the file the
            // descriptor belongs to.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The finally block closes the descriptor on success and on failure alike, so the
                // caller must not use it after handing it to the task.
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioFileInfo info) {
        callback.onTrackInfoReady(info);
    }
}
