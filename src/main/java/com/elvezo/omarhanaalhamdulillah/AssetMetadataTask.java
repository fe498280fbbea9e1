package com.elvezo.omarhanaalhamdulillah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens an asset track as media. An asset carries no station information, so a readable one
 * gives ShoutcastInfo.empty(); one that cannot be read as media fails.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo fetch(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return ShoutcastInfo.empty();
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
