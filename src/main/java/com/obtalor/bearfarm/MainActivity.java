/*
 * Hosts the Unity player and gives Unity a few device and app queries. onCreate records a launch
 * timestamp in private preferences, stores this instance in static and instance fields, and
 * switches to immersive full screen. getUUID and getChannelId send their answers to the Unity
 * object "SDKLinkUI", under a method name the caller passes in. getUUIDStr first reads an
 * identifier cached in a hidden external-storage file. Otherwise it builds one from the Android
 * ID, device ID and SIM serial, then writes it back to that file. TakePhoto opens WebViewActivity.
 */
package com.obtalor.bearfarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity{
    
    /**
     * Assigned in onCreate; TakePhoto uses it as the Intent context, so it must run only after
     * onCreate.
     */
    Context mContext = null;
    
    /**
     * Static handle to the most recently created instance, replaced on each onCreate.
     */
    public static UnityPlayerActivity mainActivity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mainActivity = this;
        // the game's start time, read by the payment journal
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
                .putLong("startGameTimeSDK", System.currentTimeMillis()).commit();
        // IMMERSIVE_STICKY keeps the status and navigation bars hidden, and a swipe only shows
        // them briefly. This runs once, in onCreate.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_IMMERSIVE
			| View.SYSTEM_UI_FLAG_FULLSCREEN 
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }
        
    public void TakePhoto(final String obj, final String method)
    {
        // The caller's method argument travels under the key "type", not "method", and "obj"
        // carries the object name unchanged.
        Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("obj", obj);
        intent.putExtra("type", method);
        startActivity(intent);
        
    }
   
    /**
     * Sends the UUID string to Unity through the given callback method.
     */
    
    public void getUUID(final String method) {
        UnityPlayer.UnitySendMessage("SDKLinkUI", method, getUUIDStr());
    }
    //get UUID string, cached in a file on external storage
    public String getUUIDStr() {
        // The leading dot hides the file. The same path is read here and written below, so later
        // calls return the stored value.
        String uuidFileName = ".lt_netgame_client_uuid";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File uuidFile = new File(Environment.getExternalStorageDirectory()
                    + File.separator + uuidFileName);
            if (uuidFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(uuidFile);
                    // Reads the whole file in one call sized by available() and decodes it with
                    // the platform default charset. If an exception is thrown, the identifier is
                    // rebuilt from device values below.
                    byte[] buff = new byte[fis.available()];
                    fis.read(buff);
                    fis.close();
                    return new String(buff);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
            TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(TELEPHONY_SERVICE);
            // Each device value falls back to "unknow" when the call returns null or throws, so
            // the hash below always has a non-null string.
            String deviceid = "unknow";
            try {
                deviceid = tm.getDeviceId();
                if (deviceid == null) {
                    deviceid = "unknow";
                }
            } catch (Exception E) {
                E.printStackTrace();
                if (deviceid == null) {
                    deviceid = "unknow";
                }
            }

            String tel = "unknow";
            try {
                tel = tm.getSimSerialNumber();
                if (tel == null) {
                    tel = "unknow";
                }
            } catch (Exception E) {
                E.printStackTrace();
                if (tel == null) {
                    tel = "unknow";
                }
            }
        
            String androidid = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The high 64 bits are androidid.hashCode() sign-extended. The low 64 bits pack the
            // device-id hash in the upper 32 and the SIM hash in the lower 32. The mask matters: a
            // SIM hash of -1 becomes 0xffffffffL, whereas without it the OR would set all upper
            // bits too.
            UUID uuid = new UUID(androidid.hashCode(), ((long) deviceid.hashCode() << 32) | (tel.hashCode() & 0xffffffffL));
            // Write failures are only printed and the value is still returned, so the next call
            // rebuilds it from the same inputs.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                File uuidFile = new File(Environment.getExternalStorageDirectory()
                        + File.separator + uuidFileName);
                try {
                    if (!uuidFile.exists()) {
                        uuidFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(uuidFile);
                    fos.write(uuid.toString().getBytes());
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return uuid.toString();
    }
    
    /**
     * Reads CHANNELID from the application's manifest meta-data and falls back to "0".
     * Bundle.getString yields null for a non-String value, so a numeric meta-data entry also
     * produces "0".
     */
    public void getChannelId(final String callback)
    {
		ApplicationInfo appInfo;
        PackageManager packageManager;
        String value = "0";
        String key = "CHANNELID";
		try{
            packageManager = getPackageManager();
            if (packageManager != null) {
                appInfo = packageManager.getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
                if (appInfo != null && appInfo.metaData != null) {
                    String channel = appInfo.metaData.getString(key);
                    if (channel != null) {
                        value = channel;
                    }
                }
            }
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
        
        UnityPlayer.UnitySendMessage("SDKLinkUI", callback, value);
    }
}
