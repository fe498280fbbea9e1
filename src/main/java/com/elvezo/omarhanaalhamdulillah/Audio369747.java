package com.elvezo.omarhanaalhamdulillah;

/**
 * The playlist screen under a second name; it shows the same playlist as Audio369751.
 */
public class Audio369747 extends Audio369751 {

    static void showTrackInfo(Audio369747 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
}
