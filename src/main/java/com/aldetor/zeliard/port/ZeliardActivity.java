/*
 * Launches the game through SDL, loading the SDL2 and main libraries.
 */
package com.aldetor.zeliard.port;

import org.libsdl.app.SDLActivity;

public class ZeliardActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }
}
