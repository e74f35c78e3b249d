package com.mivorio.dev665279.app990113;

import android.os.Environment;

/**
 * Device checks callable from any thread.
 */
public class DeviceState {

    /**
     * True while shared storage is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
