/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.widget.Toast;

final class Audio369751TrackInfoFailureNotice implements Runnable {
  final Audio369751 activity;
  
  Audio369751TrackInfoFailureNotice(Audio369751 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
