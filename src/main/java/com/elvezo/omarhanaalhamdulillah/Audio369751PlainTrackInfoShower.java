/*
 * Closes dialog 3, drops any pending track-info task and the old dialog, writes the item's title
 * and description into the activity's shared track-info fields, then opens dialog 2.
 */
package com.elvezo.omarhanaalhamdulillah;

/**
 * Shows the track-info dialog for an item with only its title and description.
 */
final class Audio369751PlainTrackInfoShower implements Runnable {
  final Audio369751 activity;
  
  final AudioItem item;
  
  Audio369751PlainTrackInfoShower(Audio369751 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audio369751.clearTrackInfoTask(this.activity);
    Audio369751.removeTrackInfoDialog(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // The other fields are blanked so values left by an earlier item do not show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio369751.prepareTrackInfoDialog(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
