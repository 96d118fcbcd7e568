/*
 * Builds ZeliardActivity under Robolectric and collects the SDL-tagged log lines written for each
 * library loaded. It expects SDL2 and then main, in that order and nothing else.
 */
package com.aldetor.zeliard.port;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZeliardActivityTest {
    @Test public void sdlLoadsTheGameLibraries() {
        Robolectric.buildActivity(ZeliardActivity.class).setup();
        List<String> loaded = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) loaded.add(item.msg);
        assertEquals(List.of("loadLibrary SDL2", "loadLibrary main"), loaded);
    }
}
