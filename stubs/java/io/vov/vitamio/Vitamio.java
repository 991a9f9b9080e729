/*
 * Stand-in for the outside library Vitamio (io.vov.vitamio.Vitamio), which no package registry
 * serves. Vitamio unpacks its native decoders from a raw resource; this stand-in plays through the
 * platform's own media framework (see widget.VideoView), which needs nothing unpacked, so
 * initialization always succeeds.
 */
package io.vov.vitamio;

import android.content.Context;
import android.util.Log;

public class Vitamio {
    private static final String tag = "Vitamio";

    private Vitamio() {
    }

    /**
     * @param context    any context
     * @param rawLibsId  the raw resource holding the native libraries (0 when there is none);
     *                   not needed by the platform player
     * @return true: the platform player is always ready
     */
    public static boolean initialize(Context context, int rawLibsId) {
        Log.i(tag, "initialize: platform media player in use (raw libs id " + rawLibsId + " not needed)");
        return true;
    }
}
