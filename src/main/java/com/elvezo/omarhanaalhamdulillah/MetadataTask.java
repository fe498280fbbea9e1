package com.elvezo.omarhanaalhamdulillah;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches what a track's source says of itself in the background and reports it to the callback
 * from the background thread. A cancelled task reports nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

    public interface Callback {
        void onMetadata(MetadataTask task, ShoutcastInfo result);

        void onMetadataFailed(MetadataTask task, Exception error, String htmlContent);
    }

    private final Callback callback;

    /**
     * The page a failed fetch got instead of what it asked for, if any.
     */
    protected String htmlContent;

    protected MetadataTask(Callback callback) {
        this.callback = callback;
    }

    protected abstract ShoutcastInfo fetch(Params source) throws Exception;

    @Override
    protected final Void doInBackground(Params... sources) {
        try {
            ShoutcastInfo info = fetch(sources[0]);
            if (!isCancelled()) {
                callback.onMetadata(this, info);
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                callback.onMetadataFailed(this, e, htmlContent);
            }
        }
        return null;
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        return bytes.toString("UTF-8");
    }
}
