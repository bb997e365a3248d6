package com.zalletia.belnenex;

import android.os.Environment;

public class ProtocolConstants {

    /**
     * Read once at class load, so a later storage change is not picked up.
     */
    public static final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
