package com.aldetor.zeliard.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private File gameDir() {
        return new File(ctx.getExternalFilesDir(null), "game");
    }

    private void installGame() throws Exception {
        gameDir().mkdirs();
        for (String name : GameFiles.REQUIRED)
            try (FileOutputStream out = new FileOutputStream(new File(gameDir(), name))) {
                out.write(name.getBytes());
            }
    }

    private PickerActivity launch(Intent intent) {
        return Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
    }

    private Intent launcherIntent() {
        return ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    }

    /** The picker's text, then the label of each button in order. */
    private static List<String> screen(Activity a) {
        ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
        ViewGroup l = (ViewGroup) root.getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++)
            out.add(((TextView) l.getChildAt(i)).getText().toString());
        return out;
    }

    @Test public void firstStartShowsFirstRunTextAndNoPlay() {
        PickerActivity a = launch(launcherIntent());
        assertEquals(List.of(a.getString(R.string.picker_first), "Folder", "Zip"), screen(a));
    }

    @Test public void installedGameStartsAtOnce() throws Exception {
        installGame();
        PickerActivity a = launch(launcherIntent());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ZeliardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
