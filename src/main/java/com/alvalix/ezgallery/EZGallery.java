/*
 * Copies a cached file into a folder under the external storage root, deletes the cached copy,
 * then asks the media scanner to index the new file; failures and scan completion are reported to
 * Unity through UnitySendMessage on the "UnityGalleryListener" object.
 */
package com.alvalix.ezgallery;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class EZGallery extends UnityPlayerActivity {


    public static void Native_SaveMediaToGallery(String FilePathInCache, String fileName, String savePath) {
        File previousSaved = new File(FilePathInCache);
        // savePath is relative to the external storage root; mkdirs creates any missing folders in
        // it.
        File ExternalStorage = new File(Environment.getExternalStorageDirectory() + "/" + savePath + "/");
        ExternalStorage.mkdirs();

        File newSaveFile = new File(ExternalStorage,fileName);
        try {
            try {
                MoveFiles(previousSaved, newSaveFile);
            } catch (Exception ex) {
                UnityPlayer.UnitySendMessage("UnityGalleryListener", "EZGallery_Error",ex.getMessage());
            }
        } finally {
            // The scan sits in finally, so it is requested and EZGallery_SaveFinnish is sent even
            // when the copy failed.
            MediaScannerConnection.scanFile(UnityPlayer.currentActivity , new String[] { newSaveFile.getAbsolutePath() },
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            UnityPlayer.UnitySendMessage("UnityGalleryListener", "EZGallery_SaveFinnish",path);
                        }
                    }
            );
        }
    }
    static void MoveFiles(File moveThis, File to) throws  IOException  {
        FileChannel inChannel = new FileInputStream(moveThis).getChannel();
        FileChannel outChannel = null;
        try
        {
            outChannel = new FileOutputStream(to).getChannel();

            // Copies the whole source, from position 0 to its current size, into the target.
            inChannel.transferTo(0,inChannel.size(),outChannel);
        }
        finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        // Reached only if copying and closing threw nothing, so a failed copy leaves the cached
        // file in place.
        moveThis.delete();
    }
}
