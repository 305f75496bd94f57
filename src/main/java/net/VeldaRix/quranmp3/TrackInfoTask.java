/*
 * Generic AsyncTask base for the lookups, plus a static helper that turns a prepared
 * MediaMetadataRetriever into an AudioFileInfo. Subclasses fix the parameter and result types.
 * readInfo takes ownership of the retriever it is given and releases it whether or not the tags
 * are read.
 */
package net.VeldaRix.quranmp3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups. The screens keep the running lookup in a TrackInfoTask field so
 * the progress dialog can cancel it. File lookups answer through Callback, stream lookups through
 * StreamInfoTask.Callback. The callback also fires with null when the lookup fails, so the
 * progress dialog always closes; a cancelled task does not call back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onTrackInfoReady(AudioFileInfo info);
    }

    /**
     * Reads the tags of a retriever whose data source is set, then releases it.
     */
    static AudioFileInfo readInfo(MediaMetadataRetriever retriever) {
        try {
            // extractMetadata gives null for a tag the file lacks, and the values are passed on as
            // read.
            return new AudioFileInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                // Released in finally so the retriever is freed even if extracting a tag throws; a
                // failing release is only logged, so the built info is still returned.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
