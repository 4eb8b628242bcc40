/*
 * Compat stores the chosen GPU mode in a private preferences file. When the game is launched, it
 * turns that mode into name/value pairs for the launch child, together with the resolution and
 * frame rate from Options, any active custom driver, and user lines from env.txt. It also names
 * the chip vendor by matching substrings of the SoC, hardware and board strings. Finally, it keeps
 * a one-word launch_state marker: markStarting before launch, markRunning once the session runs,
 * then crashedOnStart on the next launch, and clearMark to reset it.
 */
package com.zendalia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compatibility knobs: GPU mode, fps and resolution, exported as env vars.
 *
 *   COMPATIBILIDAD → ZAKURO_VK_COMPAT="all"
 *   SOFTWARE       → ZAKURO_RENDERER="software"
 *
 * The choice is read by the launch child, so restart the game to apply it.
 */
final class Compat {

    /**
     * These are the values stored under gpu_mode. AUTO is what mode returns when nothing has been
     * stored.
     */
    static final String SAFE = "compat";
    static final String SOFTWARE = "software";
    static final String AUTO = "auto";

    private static final String PREFS = "compat";
    private static final String KEY_MODE = "gpu_mode";

    private Compat() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String mode(Context c) {
        return prefs(c).getString(KEY_MODE, AUTO);
    }

    static void setMode(Context c, String mode) {
        prefs(c).edit().putString(KEY_MODE, mode).apply();
    }

    static String modeLabel(String mode) {
        switch (mode) {
            case SAFE: return "Compatibilidad (respaldos para drivers con errores)";
            case SOFTWARE: return "Software (3D en la CPU, sin texturas HD)";
        }
        return "Automático (recomendado)";
    }

    /**
     * Env vars to export for the launch shell.
     *
     * The frame rate and render resolution are always emitted.
     */
    static List<String[]> environment(Context c) {
        List<String[]> env = new ArrayList<>();
        String m = mode(c);
        // AUTO, and any stored value other than SAFE or SOFTWARE, adds no renderer variable, so
        // the child runs with its default renderer.
        if (SAFE.equals(m)) env.add(new String[]{"ZAKURO_VK_COMPAT", "all"});
        else if (SOFTWARE.equals(m)) env.add(new String[]{"ZAKURO_RENDERER", "software"});
        env.add(new String[]{"ZAKURO_RESOLUTION", Options.environmentValue(c)});
        env.add(new String[]{"ZAKURO_FPS", String.valueOf(Options.frameRate(c))});
        // A custom GPU driver is active when active.txt names its library.
        File driverDir = new File(c.getFilesDir(), "gpu_driver");
        File active = new File(driverDir, "active.txt");
        if (active.exists()) {
            try (BufferedReader r = new BufferedReader(new FileReader(active))) {
                // Only the first line is used, and it is trimmed. A file holding "libdriver.so\n"
                // yields ZAKURO_CUSTOM_DRIVER_LIB=libdriver.so, plus both directory variables. A
                // blank first line adds none of the three.
                String lib = r.readLine();
                if (lib != null && !lib.trim().isEmpty()) {
                    env.add(new String[]{"ZAKURO_HOOK_LIB_DIR", c.getApplicationInfo().nativeLibraryDir});
                    env.add(new String[]{"ZAKURO_CUSTOM_DRIVER_DIR", driverDir.getAbsolutePath()});
                    env.add(new String[]{"ZAKURO_CUSTOM_DRIVER_LIB", lib.trim()});
                }
            } catch (Exception ignored) {}
        }
        // Copy the custom env.txt entries into the child env.
        File envTxt = new File(Paths.data(c), "env.txt");
        if (envTxt.isFile()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(envTxt), StandardCharsets.UTF_8))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    ln = ln.trim();
                    int eq = ln.indexOf('=');
                    // The eq <= 0 check drops lines without '=' and lines starting with '=', such
                    // as "=x". For "  FOO = bar ", eq is 4 and the pair is ["FOO", "bar"]. "A=b=c"
                    // splits at the first '=' into ["A", "b=c"].
                    if (ln.isEmpty() || ln.startsWith("#") || eq <= 0) continue;
                    // User entries are appended after the built-in ones in file order. A name set
                    // here can therefore appear twice in the list.
                    env.add(new String[]{ln.substring(0, eq).trim(), ln.substring(eq + 1).trim()});
                }
            } catch (Exception ignored) {}
        }
        return env;
    }

    static String socVendor() {
        // Locale.ROOT keeps the lowercasing independent of the device language, so the substring
        // tests below stay stable.
        String s = (soc() + " " + Build.HARDWARE + " " + Build.BOARD).toLowerCase(Locale.ROOT);
        // Matches vendor names as well as board-name prefixes such as "sm8650" and "mt6899".
        if (s.contains("qualcomm") || s.contains("qcom") || s.contains("snapdragon")
                || s.matches(".*\\b(sm|sdm|msm)\\d.*")) return "Qualcomm Snapdragon";
        // The tests run in order and the first hit wins. A string containing both "qcom" and
        // "exynos" is reported as Qualcomm Snapdragon.
        if (s.contains("mediatek") || s.contains("mt6") || s.contains("mt8")
                || s.contains("dimensity") || s.contains("helio")) return "MediaTek";
        if (s.contains("google") || s.contains("tensor") || s.contains("gs101")
                || s.contains("gs201") || s.contains("zuma") || s.contains("zumapro")
                || s.contains("laguna")) return "Google Tensor";
        if (s.contains("samsung") || s.contains("exynos") || s.contains("s5e") || s.contains("universal"))
            return "Samsung Exynos";
        if (s.contains("hisilicon") || s.contains("kirin") || s.contains("hi36") || s.contains("hi62"))
            return "HiSilicon Kirin";
        if (s.contains("unisoc") || s.contains("spreadtrum") || s.contains("ums9") || s.contains("ums5"))
            return "Unisoc";
        return "desconocido";
    }

    /**
     * Chip name.
     *
     * Uses SOC_MANUFACTURER and SOC_MODEL on Android 12+, otherwise the
     * ro.board.platform property, and Build.HARDWARE when that is empty.
     */
    static String soc() {
        // SDK 31 is Android 12, the first release with the SOC_MANUFACTURER and SOC_MODEL fields.
        if (Build.VERSION.SDK_INT >= 31) {
            String make = Build.SOC_MANUFACTURER;
            String model = Build.SOC_MODEL;
            // A manufacturer that is null or "unknown" is dropped. For example, make "unknown"
            // with model "X1" returns just "X1".
            if (model != null && !model.isEmpty() && !"unknown".equals(model))
                return (make == null || "unknown".equals(make) ? "" : make + " ") + model;
        }
        String platform = property("ro.board.platform");
        return platform.isEmpty() ? Build.HARDWARE : platform;
    }

    private static String property(String key) {
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection. Any
            // failure, or a null result, gives "", which makes soc fall back to Build.HARDWARE.
            Object v = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return v == null ? "" : v.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static File marker(Context c) {
        return new File(Paths.data(c), "launch_state");
    }

    /**
     * If the session dies before reaching "ok", the marker stays at "start",
     * which crashedOnStart reports on the next launch.
     */
    static void markStarting(Context c) {
        write(marker(c), "start");
    }

    static void markRunning(Context c) {
        write(marker(c), "ok");
    }

    static void clearMark(Context c) {
        // The result of delete is ignored. A marker that is already missing leaves crashedOnStart
        // returning false.
        marker(c).delete();
    }

    static boolean crashedOnStart(Context c) {
        File f = marker(c);
        // With no marker file, for example after clearMark, no crash is reported.
        if (!f.isFile()) return false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8))) {
            String first = r.readLine();
            // Only the exact first line "start" counts as a crash. "ok", an empty file or a read
            // error all give false.
            return first != null && first.trim().equals("start");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void write(File f, String v) {
        try {
            File d = f.getParentFile();
            // The parent directory is created first so the very first write succeeds even before
            // the data directory exists.
            if (d != null) d.mkdirs();
            // FileOutputStream truncates the file, so writing "ok" fully replaces an earlier
            // "start".
            try (FileOutputStream o = new FileOutputStream(f)) {
                o.write(v.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {}
    }
}
