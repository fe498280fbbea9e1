/*
 * Turns a finished track-info lookup for one AudioItem into the activity's track-info fields, then
 * replaces dialog 3 with dialog 2.
 */
package com.elvezo.omarhanaalhamdulillah;

final class Audio369751TrackInfoFiller implements TrackInfoCallback {
  final Audio369751 activity;
  
  final AudioItem item;
  
  Audio369751TrackInfoFiller(Audio369751 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    Audio369751.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year instead of keeping earlier values; title and
    // description always come from the item.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio369751.prepareTrackInfoDialog(this.activity);
    // The flag is set only after the fields are filled and the dialog is prepared, just before
    // dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    Audio369751.removeTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
