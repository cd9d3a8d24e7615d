/*
 * Checks EZGallery's save to the gallery. The cached file is moved to the external storage
 * directory, under the given relative folder and name, and the destination is passed to the media
 * scanner. A missing source is reported to Unity as an error, but the destination is still
 * scanned. A copy that fails leaves the source in place. Results are read back from the file
 * system, from ShadowMediaScannerConnection and from the "Unity" log tag.
 */
package com.alvalix.ezgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EZGalleryTest {

    @Test
    public void movesTheCachedFileIntoTheGalleryFolderAndScansIt() throws Exception {
        // Setting up the activity fills UnityPlayer.currentActivity, which the plug-in reaches
        // through.
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        File cached = new File(activity.getCacheDir(), "shot.png");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});

        EZGallery.Native_SaveMediaToGallery(cached.getPath(), "shot.png", "Pictures/Game");

        // Destination is external storage + folder + name: here Pictures/Game/shot.png.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Game/shot.png");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
        // A move, not a copy: the source is gone after success.
        assertFalse(cached.exists());
        assertEquals(Set.of(saved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
        // A successful save sends no Unity message.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void aMissingCachedFileSendsTheErrorAndIsStillScanned() {
        Robolectric.setupActivity(UnityPlayerActivity.class);

        EZGallery.Native_SaveMediaToGallery("/no/such/shot.png", "shot.png", "Pictures");

        String message = ShadowLog.getLogsForTag("Unity").get(0).msg;
        // The error names the source path as the message's first part.
        assertTrue(message, message.startsWith("UnityGalleryListener.EZGallery_Error(/no/such/shot.png"));
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/shot.png");
        // The scan still runs for a destination that was never written.
        assertEquals(Set.of(saved.getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void aCopyThatFailsKeepsTheCachedFile() throws Exception {
        Activity activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        File cached = new File(activity.getCacheDir(), "shot.png");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});

        // Every write to /dev/full fails as on a full disk.
        assertThrows(IOException.class, () -> EZGallery.MoveFiles(cached, new File("/dev/full")));
        // When the write fails, the source keeps its bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(cached.toPath()));
    }
}
