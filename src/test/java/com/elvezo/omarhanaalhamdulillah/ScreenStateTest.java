/*
 * Drives the launcher screen and checks what outlives an activity change. A track-info dialog and
 * its pending metadata task survive recreate(). Shuffle, repeat and scroll position survive a full
 * destroy and a relaunch with new services. launch() replaces the host field each time, so
 * host.run() always delivers the intents of the newest screen's services. The first two tests set
 * ShadowPausedAsyncTask's executor before launching, which decides whether the metadata result
 * arrives or stays pending.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

/**
 * The screen keeps the track-info dialog across recreation, and its modes and list
 * position across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {

    /**
     * Reassigned by every launch(); in the restart test, the second launch leaves it pointing at
     * the new host.
     */
    private ServiceHost host;

    /** Starts the launcher screen with fresh services, as after a restart of the app. */
    private ActivityController<Audio369751> launch() {
        // A new host builds new service instances, so nothing held in the earlier services' memory
        // reaches the new screen; only what the screen stored does.
        host = ServiceHost.forScreen();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio369751> controller = Robolectric.buildActivity(Audio369751.class, launch).setup();
        // Delivers the intents the screen started during setup and runs the services' workers, so
        // the list is filled before a test touches its rows.
        host.run();
        return controller;
    }

    /** The showing track-info dialog's title and description. */
    private String infoText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Joining both texts lets one assertEquals check the title and the description together.
        return ((TextView) dialog.findViewById(R.id.title_text)).getText() + " / "
                + ((TextView) dialog.findViewById(R.id.description_text)).getText();
    }

    @Test
    public void recreationKeepsTrackInfoDialog() {
        // Runs each AsyncTask inline, so the metadata task finishes during the click and only its
        // posted result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<Audio369751> controller = launch();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Idling the main looper delivers the task's result, which shows dialog 2.
        host.run();
        assertEquals("Middle tone / A three second tone at 440 Hz.", infoText());
        // recreate() saves instance state, destroys this activity and builds a new one from the
        // bundle.
        controller.recreate();
        host.run();
        Audio369751 activity = controller.get();
        // The flag is checked on the new instance, so it has to come through recreation.
        assertTrue(activity.showingTrackInfo);
        // Robolectric's ShadowActivity keeps managed dialogs out of the saved state, so the test
        // re-shows dialog 2 as the framework's restore does.
        activity.showDialog(2);
        // The refilled dialog shows the same track as before, so the chosen track survives
        // recreation too.
        assertEquals("Middle tone / A three second tone at 440 Hz.", infoText());
    }

    @Test
    public void recreationWhileListLoadsKeepsTrackInfoProgress() {
        // Dropping every task leaves the metadata task unfinished, so the progress dialog has
        // reason to stay up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<Audio369751> controller = launch();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The manager is still loading, so the recreated screen has no playlist yet.
        host.app.getSharedPreferences("com.elvezo.omarhanaalhamdulillah.Audio369751.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        Audio369751 activity = controller.get();
        activity.showDialog(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The new instance still holds a metadata task while the list is marked as loading.
        assertTrue(activity.pendingMetadataTask != null);
    }

    @Test
    public void restartKeepsModesAndListPosition() throws Exception {
        // Forty tracks of one asset make the list taller than the screen, so position 20 is only
        // seen after scrolling.
        StringBuilder tracks = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            // Only the first entry has no leading comma, which keeps the JSON array valid.
            tracks.append(i == 0 ? "" : ",").append("{\"title\":\"T" + i + "\",\"url\":\"tone_low.ogg\",\"source\":\"ASSET\"}");
        }
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("Audio369751_playlist.json", 0)) {
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"defaultType\":\"ASSET\",\"tracks\":["
                    + tracks + "]}}").getBytes("UTF-8"));
        }
        ActivityController<Audio369751> first = launch();
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_single);
        RecyclerView list = first.get().findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(20, 0);
        // A layout pass applies the pending scroll before the screen goes away.
        list.layout(0, 0, list.getWidth(), list.getHeight());
        // Unlike recreate(), this path saves no instance state, so the relaunch gets no bundle and
        // must read the modes and the position from what the screen stored.
        first.pause().stop().destroy();

        Audio369751 activity = launch().get();
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager();
        // After the restore, position 20 need not be the first row; it only has to be fully on
        // screen.
        assertTrue(layout.findFirstCompletelyVisibleItemPosition() <= 20 && layout.findLastCompletelyVisibleItemPosition() >= 20);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }
}
