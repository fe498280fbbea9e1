/*
 * Checks the screen's context menu actions that copy a track's audio into a public folder on
 * external storage and make it the default ringtone, notification or alarm sound. Each test sets
 * the storage state and permissions before launch() builds the screen, picks a menu entry through
 * choose(), and then reads the resulting default sound back from the content resolver with
 * defaultSoundFile(). When write-settings access or storage permission is missing, the screen
 * first shows confirm dialogs. Refusals are checked through toasts and through default sounds left
 * unset.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A track's context menu sets it as ringtone, notification or alarm sound through the
 * write-settings and storage permission steps and SetRingtoneService, or refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final ServiceHost host = ServiceHost.forScreen();

    private Audio369751 launch(boolean mounted) {
        // The storage state is set before the screen is built so the screen sees it from the
        // start.
        ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio369751 activity = Robolectric.buildActivity(Audio369751.class, launch).setup().get();
        host.run();
        return activity;
    }

    /** Long-presses the row and picks the context menu item with this title; false when absent. */
    private boolean choose(Audio369751 activity, int row, String title) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The context menu is shown as an AlertDialog list, so its items are found by their text.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                host.run();
                return true;
            }
        }
        // A false result means the screen left the entry out of the menu for this row.
        return false;
    }

    private String defaultSoundFile(int type) {
        // Resolves the system default for the given type to its media row and reads the DATA
        // column, which holds the file path.
        Cursor cursor = host.app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(host.app, type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);
        cursor.close();
        return path;
    }

    /** Checks the shown confirm dialog's message and presses OK. */
    private void confirm(int message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // android.R.id.button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.run();
    }

    @Test
    public void setsEachSoundFromTheContextMenu() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio369751 activity = launch(true);
        final int[] sent = new int[1];
        IntentFilter filter = new IntentFilter("com.elvezo.omarhanaalhamdulillah.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0]++;
            }
        }, filter);
        // The descriptor is opened only to learn the asset's length. Row 0's copied file must
        // match that length.
        AssetFileDescriptor asset = host.app.getAssets().openFd("tone_low.ogg");
        asset.close();
        String[] titles = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Each pass must place the file in the matching standard folder on external storage and
        // send exactly one more RINGTONE_SET broadcast.
        for (int i = 0; i < 3; i++) {
            assertTrue(choose(activity, 0, titles[i]));
            File file = new File(defaultSoundFile(types[i]));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
            assertEquals(asset.getLength(), file.length());
            assertEquals(i + 1, sent[0]);
        }
    }

    @Test
    public void asksForWriteSettingsThenStorage() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Marking the write-settings op as errored makes the screen ask for that access before
        // anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio369751 activity = launch(true);
        assertTrue(choose(activity, 1, "Set as notification sound"));
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.elvezo.omarhanaalhamdulillah", settings.intent.getDataString());
        // The screen opens the system page for this package's write-settings access with request
        // code 50.
        assertEquals(50, settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With a rationale due, the screen explains the storage request in a confirm dialog before
        // asking.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // The result code is 0, yet the flow goes on to storage because the op is now allowed.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // The grant is delivered by hand so the screen goes on to save the file and set the
        // notification sound.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(defaultSoundFile(RingtoneManager.TYPE_NOTIFICATION).endsWith(".ogg"));
    }

    @Test
    public void refusesWithoutStorageLiveStreamOrTelephony() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput("Audio369751_playlist.json", 0)) {
            // A fresh timestamp makes the screen use this two-track list, with a LIVE stream at
            // row 0 and an ASSET tone at row 1.
            out.write(("{\"timestamp\":" + System.currentTimeMillis() + ",\"playlist\":{\"defaultType\":\"ASSET\",\"tracks\":[{\"title\":\"Radio\",\"url\":\"http://127.0.0.1:9/live\",\"source\":\"LIVE\"},"
                    + "{\"title\":\"Tone\",\"url\":\"tone_low.ogg\",\"source\":\"ASSET\"}]}}").getBytes("UTF-8"));
        }
        shadowOf(host.app).grantPermissions(STORAGE);
        Audio369751 activity = launch(false);
        assertTrue(choose(activity, 1, "Set as alarm sound"));
        // The screen was launched with storage removed, so the alarm entry is offered but refused
        // with a toast.
        assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(choose(activity, 0, "Set as notification sound"));
        // With storage mounted again, the live-stream row is refused on its source type.
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the ringtone entry is missing from the menu. A hand-made item with id
        // and group 1 is passed straight to onContextItemSelected to reach the refusal toast.
        assertFalse(choose(activity, 1, "Set as ringtone"));
        RoboMenuItem ringtone = new RoboMenuItem(1);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("This device cannot set a ringtone", ShadowToast.getTextOfLatestToast());
        // None of the refused requests may change any default sound.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }
}
