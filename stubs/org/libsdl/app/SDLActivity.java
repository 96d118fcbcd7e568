/*
 * Stand-in for SDL's Java activity and the native game it runs, which are not rebuilt here. It
 * only asks the subclass for its libraries and logs each one it would load; no native code is
 * loaded.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        for (String name : getLibraries()) Log.v("SDL", "loadLibrary " + name);
    }
}
