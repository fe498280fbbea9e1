/*
 * Routes a Shoutcast metadata lookup for one AudioItem back to the activity. Metadata goes to
 * showTrackInfo, and error codes -3 and -1 keep the response text in lastErrorHtml.
 */
package com.elvezo.omarhanaalhamdulillah;

final class Audio369751ShoutcastInfoForwarder implements ShoutcastMetadataTask.TrackCallback {
  final Audio369751 activity;
  
  final AudioItem item;
  
  Audio369751ShoutcastInfoForwarder(Audio369751 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onInfo(ShoutcastInfo info) {
    this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String response, int code) {
    // All other error codes are ignored.
    if (code == -3 || code == -1)
      this.activity.lastErrorHtml = response; 
  }
}
