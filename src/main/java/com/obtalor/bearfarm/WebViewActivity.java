/*
 * Opens the camera as soon as it is created and stays only until the result comes back. On success
 * the returned bitmap is written as a PNG into the app's private files folder. The absolute path
 * of that file then goes to the Unity object and method named by the starting intent.
 */
package com.obtalor.bearfarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture with the camera and sends the saved PNG's path to Unity's obj.type.
 */
public class WebViewActivity extends Activity {

    private static final int TAKE_PHOTO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capture intent has no output location, so the camera hands back its picture as a
        // bitmap extra named data.
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, another request code or missing data sends nothing to Unity and
        // goes straight to finish.
        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            // Every capture uses the same file name, so each new photo overwrites the last.
            File photoFile = new File(getFilesDir(), "photo.png");
            try {
                FileOutputStream fos = new FileOutputStream(photoFile);
                photo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                UnityPlayer.UnitySendMessage(getIntent().getStringExtra("obj"),
                        getIntent().getStringExtra("type"), photoFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The activity finishes whatever the outcome, handing control back to the game.
        finish();
    }
}
