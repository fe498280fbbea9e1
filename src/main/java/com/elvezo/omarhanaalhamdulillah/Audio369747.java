/*
 * Callback objects that carry track details back into an Audio369747 screen. The Shoutcast
 * forwarder passes station info to showTrackInfo and keeps some error responses. The TrackInfo
 * filler and the plain shower fill the screen's trackInfo fields, then open dialog 2 after
 * removing dialog 3. The failure notice removes dialog 3 and shows a toast instead. Each callback
 * holds the activity, and all but the notice hold the item, they were built for.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.widget.Toast;

/**
 * The playlist screen under a second name; it shows the same playlist as Audio369751.
 */
public class Audio369747 extends Audio369751 {

    /**
     * One static entry through which the nested callbacks reach the screen's showTrackInfo.
     */
    static void showTrackInfo(Audio369747 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Hands a Shoutcast metadata result for the item it was created with to the screen.
     */
    static final class ShoutcastInfoForwarder implements ShoutcastMetadataTask.TrackCallback {
        final Audio369747 activity;
        final AudioItem item;

        ShoutcastInfoForwarder(Audio369747 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfo(ShoutcastInfo info) {
            Audio369747.showTrackInfo(this.activity, this.item, info);
        }

        @Override
        public final void onError(String response, int code) {
            // Only codes -3 and -1 store the response body in lastErrorHtml; any other error code
            // is dropped without effect.
            if (code == -3 || code == -1)
                this.activity.lastErrorHtml = response;
        }
    }

    /**
     * Fills the dialog fields from a TrackInfo lookup; the title and description come from the
     * item, not the lookup.
     */
    static final class TrackInfoFiller implements TrackInfoCallback {
        final Audio369747 activity;

        final AudioItem item;

        TrackInfoFiller(Audio369747 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.activity.removeDialog(3);
            Audio369747.clearTrackInfoTask(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // A null result still opens the dialog, with artist, album and year blank.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // Station text is cleared because this path carries no Shoutcast info.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio369747.prepareTrackInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            Audio369747.removeTrackInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Opens the details dialog from the item alone, with no lookup result, so every looked-up
     * field is blank.
     */
    static final class PlainTrackInfoShower implements Runnable {
        final Audio369747 activity;

        final AudioItem item;

        PlainTrackInfoShower(Audio369747 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Audio369747.clearTrackInfoTask(this.activity);
            Audio369747.removeTrackInfoDialog(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio369747.prepareTrackInfoDialog(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user by a long toast that the track info could not be had.
     */
    static final class TrackInfoFailureNotice implements Runnable {
        final Audio369747 activity;

        TrackInfoFailureNotice(Audio369747 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
