package com.zendalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The start command (mvn -q test -Dtest=Start): runs Launcher in its host here, Robolectric,
 * which plays the device: the native-lib folder is stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static Launcher open() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs").getAbsolutePath();
        return Robolectric.buildActivity(Launcher.class).setup().get();
    }

    /** Presses Jugar as a user would and waits until the game has ended. */
    static void play(Launcher l) throws InterruptedException {
        TextView play = l.findViewById(R.id.play);
        play.performClick();
        for (int i = 0; i < 600 && !play.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String screen(Launcher l) {
        StringBuilder s = new StringBuilder();
        for (int id : new int[]{R.id.chip, R.id.gpu, R.id.fps, R.id.scale, R.id.play, R.id.status})
            s.append("| ").append(((TextView) l.findViewById(id)).getText()).append('\n');
        return s.toString();
    }

    @Test
    public void start() throws InterruptedException {
        Launcher l = open();
        System.out.print(screen(l));
        play(l);
        System.out.print(screen(l));
    }
}
