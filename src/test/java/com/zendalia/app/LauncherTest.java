/*
 * Robolectric tests that drive Launcher through Start.open and Start.play, then check the saved
 * knobs, the lines logged under the PQ2 tag, the launch marker and the unpacked toolchain. Some
 * tests call Compat, Options and Compiler directly to pin down their parsing and version rules.
 * Files such as env.txt and active.txt are written before a launch so the launch reads them.
 */
package com.zendalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.DisplayMetrics;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File marker = new File(Paths.data(app), "launch_state");
    private final File envTxt = new File(Paths.data(app), "env.txt");
    /**
     * Only the first line of this file counts, trimmed, as the driver library's name.
     */
    private final File active = new File(app.getFilesDir(), "gpu_driver/active.txt");

    private static void write(File f, String text) throws IOException {
        // The parent folder, such as gpu_driver, may not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String text(Launcher l, int id) {
        return ((TextView) l.findViewById(id)).getText().toString();
    }

    /** Taps a knob's button and the item at that place in its list. */
    private static void pick(Launcher l, int button, int item) {
        l.findViewById(button).performClick();
        // The item's index follows the order of MODES, FRAME_RATES or SCALES in Launcher and
        // Options.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static List<String> log() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("PQ2")) lines.add(i.msg);
        return lines;
    }

    @Test
    public void picksAreKept() {
        Launcher l = Start.open();
        // Item 1 of each list is SAFE, 30 fps and 75 %; a fresh Launcher must read these back from
        // the preferences.
        pick(l, R.id.gpu, 1);
        pick(l, R.id.fps, 1);
        pick(l, R.id.scale, 1);
        Launcher again = Start.open();
        assertEquals("Modo GPU: " + Compat.modeLabel(Compat.SAFE), text(again, R.id.gpu));
        assertEquals("Fotogramas por segundo: 30 fps", text(again, R.id.fps));
        assertEquals("Resolución de render: 75 %", text(again, R.id.scale));
    }

    @Test
    public void playStartsTheGameWithItsEnvironment() throws Exception {
        Launcher l = Start.open();
        // Item 2 is SOFTWARE and 50 %, so a 1080x2400 screen would give
        // ZAKURO_RESOLUTION=540x1200, the same as the halved sizes checked below.
        pick(l, R.id.gpu, 2);
        pick(l, R.id.fps, 1);
        pick(l, R.id.scale, 2);
        write(active, "libvk.so\n");
        // The spaces around '=' are trimmed, and Launcher's single quoting keeps the apostrophe
        // and the literal $HOME through the shell.
        write(envTxt, "GAME_NAME = Zendalia's $HOME\n");
        Start.play(l);
        DisplayMetrics m = app.getResources().getDisplayMetrics();
        List<String> log = log();
        for (String want : new String[]{"ZAKURO_RENDERER=software", "ZAKURO_FPS=30",
                "ZAKURO_RESOLUTION=" + m.widthPixels / 2 + "x" + m.heightPixels / 2,
                "ZAKURO_HOOK_LIB_DIR=" + new File("stubs").getAbsolutePath(),
                "ZAKURO_CUSTOM_DRIVER_DIR=" + active.getParent(), "ZAKURO_CUSTOM_DRIVER_LIB=libvk.so",
                "GAME_NAME=Zendalia's $HOME"})
            assertTrue(want, log.contains(want));
        // The .ready file holds the toolchain version and a newline once unpacking has finished.
        assertEquals(Compiler.VERSION + "\n", read(new File(Compiler.lib(app), ".ready")));
        // "ok" shows the game printed at least one line, so the marker moved past its starting
        // state.
        assertEquals("ok", read(marker));
        assertEquals("El juego terminó con el código 0", text(l, R.id.status));
    }

    @Test
    public void showsTheChip() {
        ShadowBuild.setSystemOnChipManufacturer("QTI");
        ShadowBuild.setSystemOnChipModel("SM8650");
        assertEquals("Chip: Qualcomm Snapdragon (QTI SM8650)", text(Start.open(), R.id.chip));
    }

    @Test
    public void crashOnStartIsReportedOnce() {
        Compat.markStarting(app);
        assertTrue(text(Start.open(), R.id.status).contains("se cerró mientras se iniciaba"));
        // The first open cleared the marker, so a second open shows no crash message.
        assertEquals("", text(Start.open(), R.id.status));
    }

    @Test
    public void toolchainIsUnpackedOnce() throws Exception {
        Launcher l = Start.open();
        Start.play(l);
        File header = new File(Compiler.lib(app), "libc/include/generic-musl/zakuro_generic_musl.h");
        // Compiler.unpacked looks at .ready, not at the files, so the deleted header is not
        // restored on the second play.
        assertTrue(header.delete());
        Start.play(l);
        assertFalse(header.exists());
    }

    @Test
    public void compilerIsUsedOnlyWhenInPlace() throws Exception {
        Start.play(Start.open());
        assertTrue(log().contains("compiler: " + new File("stubs/libzig.so").getAbsolutePath()));
        // The cache folder holds no libzig.so, so apply must fall back to the interpreted run.
        app.getApplicationInfo().nativeLibraryDir = app.getCacheDir().getPath();
        Compiler.apply(app);
        assertTrue(log().contains("no compiler: the game runs interpreted"));
    }

    @Test
    public void environmentRules() throws IOException {
        // An unknown mode is labelled as the automatic one and adds no ZAKURO_RENDERER line.
        Compat.setMode(app, "other");
        assertEquals("Automático (recomendado)", Compat.modeLabel("other"));
        // The comment line, the blank line, NOEQ and the empty key are all dropped; FOO is trimmed
        // to bar, and EMPTY keeps its empty value.
        write(envTxt, "# FOO=comment\n\nNOEQ\n=x\n  FOO = bar \nEMPTY=\n");
        write(active, "  libvk.so \nsecond.so\n");
        List<String> env = new ArrayList<>();
        for (String[] kv : Compat.environment(app)) env.add(kv[0] + "=" + kv[1]);
        assertEquals(Arrays.asList("ZAKURO_RESOLUTION=" + Options.environmentValue(app), "ZAKURO_FPS=60",
                "ZAKURO_HOOK_LIB_DIR=" + app.getApplicationInfo().nativeLibraryDir,
                "ZAKURO_CUSTOM_DRIVER_DIR=" + active.getParent(), "ZAKURO_CUSTOM_DRIVER_LIB=libvk.so",
                "FOO=bar", "EMPTY="), env);
        // With a blank first line in active.txt, the list comes out at four entries.
        write(active, "  \nlibvk.so\n");
        assertEquals(4, Compat.environment(app).size());
    }

    @Test
    public void crashMarkerRules() throws IOException {
        // Surrounding whitespace is trimmed, so " start " still counts as a crash during start,
        // while "ok" and an empty file do not.
        write(marker, " start \n");
        assertTrue(Compat.crashedOnStart(app));
        write(marker, "ok");
        assertFalse(Compat.crashedOnStart(app));
        write(marker, "");
        assertFalse(Compat.crashedOnStart(app));
    }

    @Test
    public void unpackedOnlyForThisVersion() throws IOException {
        Compiler.unpack(app, null);
        assertTrue(Compiler.unpacked(app));
        // A .ready file written for another version makes the toolchain count as not unpacked.
        write(new File(Compiler.lib(app), ".ready"), "0.16.0-1\n");
        assertFalse(Compiler.unpacked(app));
    }

    @Test
    public void socVendorFamilies() {
        // Each hardware name maps to a vendor family, and a name that matches none gives
        // "desconocido".
        String[][] cases = {{"sm8650", "Qualcomm Snapdragon"}, {"mt6899", "MediaTek"},
                {"zuma", "Google Tensor"}, {"s5e9945", "Samsung Exynos"}, {"kirin9000", "HiSilicon Kirin"},
                {"ums9620", "Unisoc"}, {"robolectric", "desconocido"}};
        for (String[] c : cases) {
            ShadowBuild.setHardware(c[0]);
            assertEquals(c[0], c[1], Compat.socVendor());
        }
        // A manufacturer of "unknown" is left out of soc(), so only the model remains, unlike "QTI
        // SM8650" above.
        ShadowBuild.setSystemOnChipManufacturer("unknown");
        ShadowBuild.setSystemOnChipModel("Tensor G3");
        assertEquals("Tensor G3", Compat.soc());
    }
}
