/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * The options hold the push server's address.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String hostURL = "http://push-api.example/";

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
