/*
 * Drives MainActivity under Robolectric and checks each call Unity makes on it by what reaches
 * Unity. The tests collect the messages logged under the Unity tag, each in the form
 * object.method: message. The photo tests follow the intent MainActivity starts into
 * WebViewActivity and then feed it a camera result.
 */
package com.obtalor.bearfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        ShadowLog.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each test sees the same ANDROID_ID, so code that reads it behaves the same on every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    static List<String> unityGot() {
        List<String> got = new ArrayList<String>();
        // Returns the messages that reached Unity since the log was cleared in launch, oldest
        // first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            got.add(item.msg);
        }
        return got;
    }

    @Test
    public void launchIsFullScreenAndUnitysActivity() {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Masking with both flags checks that full screen and hidden navigation are each set,
        // whatever other flags are present.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        assertTrue((flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(activity, UnityPlayer.currentActivity);
        assertEquals(activity, MainActivity.mainActivity);
    }

    @Test
    public void uuidIsKeptOnMountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The UUID lives in a hidden file at the root of external storage; deleting it first makes
        // getUUID create a new one.
        File uuidFile = new File(Environment.getExternalStorageDirectory(), ".lt_netgame_client_uuid");
        uuidFile.delete();
        activity.getUUID("onUUID");
        activity.getUUID("onUUID");
        List<String> got = unityGot();
        assertEquals(2, got.size());
        // The pattern accepts 36 characters of lowercase hex and dashes, the textual form of a
        // UUID.
        assertTrue(got.get(0).matches("SDKLinkUI\\.onUUID: [0-9a-f-]{36}"));
        // The second call must return the first value, which proves the UUID is read back from the
        // file instead of generated anew.
        assertEquals(got.get(0), got.get(1));

        FileOutputStream fos = new FileOutputStream(uuidFile);
        fos.write("uuid-from-an-earlier-install".getBytes());
        fos.close();
        // Whatever text is already in the file wins over a new UUID, even text that isn't a UUID.
        assertEquals("uuid-from-an-earlier-install", activity.getUUIDStr());
    }

    @Test
    public void channelIdComesFromTheManifest() {
        activity.getChannelId("onChannel");
        // The channel reaches Unity on the fixed SDKLinkUI object under the method name given.
        assertEquals("[SDKLinkUI.onChannel: obtalor_official]", unityGot().toString());
    }

    private WebViewActivity takePhoto() {
        activity.TakePhoto("PhotoUI", "onPhoto");
        // The activity is built from the intent MainActivity started, so its obj and type extras
        // carry PhotoUI and onPhoto.
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebViewActivity photo = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
        // Creating WebViewActivity must at once ask for the camera.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(photo).getNextStartedActivityForResult().intent.getAction());
        return photo;
    }

    @Test
    public void takePhotoSendsTheSavedPicturesPath() {
        WebViewActivity photo = takePhoto();
        // A 64 by 48 bitmap acts as the camera's result.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        shadowOf(photo).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, data);

        List<String> got = unityGot();
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("PhotoUI.onPhoto: "));
        // Decoding the path Unity received proves a readable image was saved there with the
        // original width.
        Bitmap saved = BitmapFactory.decodeFile(got.get(0).substring("PhotoUI.onPhoto: ".length()));
        assertNotNull(saved);
        assertEquals(64, saved.getWidth());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void cancelledCameraSendsNothing() {
        WebViewActivity photo = takePhoto();
        // A cancel with null data must send nothing yet still finish.
        shadowOf(photo).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        assertTrue(unityGot().isEmpty());
        assertTrue(photo.isFinishing());
    }
}
