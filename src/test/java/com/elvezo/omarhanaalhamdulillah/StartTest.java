/*
 * Resolves the launcher intent through the package manager, starts the screen it names and lets
 * the services settle. It then checks the toolbar title, the three default rows, the idle player
 * controls, and that the expanded playlist was written to a file. Finally it draws the whole
 * window into a bitmap and writes it as a PNG. Native graphics mode makes the drawing real, and
 * the fixed qualifiers give the same screen size on every run.
 */
package com.elvezo.omarhanaalhamdulillah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: the launcher entry opens the playlist screen, which expands its tracks and shows
 * the idle controls. Saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void launcherOpensPlaylistScreen() throws Exception {
        ServiceHost host = ServiceHost.forScreen();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass fails the test if the launcher entry names an activity that is neither the
        // playlist screen nor one of its subclasses.
        Class<? extends Audio369751> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Audio369751.class);
        Audio369751 activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.run();

        assertEquals("Playlist", activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // No playlist file was written beforehand, so these three rows come from the screen's own
        // default playlist.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(activity.getFileStreamPath("Audio369751_playlist.json").exists());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
