package com.zalletia.belnenex;

import android.os.Environment;

public class ProtocolConstants {

    /** This app's version, sent to the TV with a picture list. */
    public static final String VERSION = "1.0";

    /**
     * Read once at class load, so a later storage change is not picked up.
     */
    public static final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
