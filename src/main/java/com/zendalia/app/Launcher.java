package com.zendalia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's start: shows the chip and the knobs, and starts the game.
 *
 * The game runs as a child process of a shell that exports Compat.environment; the compiler
 * variables of Compiler.apply reach it through this process's environment.
 */
public final class Launcher extends Activity {

    private static final String TAG = "PQ2";
    private static final String[] MODES = {Compat.AUTO, Compat.SAFE, Compat.SOFTWARE};

    private Button gpu, fps, scale, play;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.launcher);
        ((TextView) findViewById(R.id.chip)).setText(
                "Chip: " + Compat.socVendor() + " (" + Compat.soc() + ")");
        gpu = findViewById(R.id.gpu);
        fps = findViewById(R.id.fps);
        scale = findViewById(R.id.scale);
        play = findViewById(R.id.play);
        status = findViewById(R.id.status);
        show();

        String[] modes = new String[MODES.length];
        for (int i = 0; i < MODES.length; i++) modes[i] = Compat.modeLabel(MODES[i]);
        gpu.setOnClickListener(v -> choose("Modo GPU", modes,
                (d, i) -> Compat.setMode(this, MODES[i])));
        fps.setOnClickListener(v -> choose("Fotogramas por segundo", labels(Options.FRAME_RATES, " fps"),
                (d, i) -> Options.setFrameRate(this, Options.FRAME_RATES[i])));
        scale.setOnClickListener(v -> choose("Resolución de render", labels(Options.SCALES, " %"),
                (d, i) -> Options.setScale(this, Options.SCALES[i])));
        play.setOnClickListener(v -> {
            // One launch at a time: a second one would unpack over the first.
            play.setEnabled(false);
            new Thread(this::launch, "launch").start();
        });

        // Said once: the marker is cleared as soon as it has been reported.
        if (Compat.crashedOnStart(this)) {
            status.setText("La última partida se cerró mientras se iniciaba. "
                    + "Prueba el modo Compatibilidad.");
            Compat.clearMark(this);
        }
    }

    private void show() {
        gpu.setText("Modo GPU: " + Compat.modeLabel(Compat.mode(this)));
        fps.setText("Fotogramas por segundo: " + Options.frameRate(this) + " fps");
        scale.setText("Resolución de render: " + Options.scale(this) + " %");
    }

    private static String[] labels(int[] values, String unit) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i] + unit;
        return out;
    }

    private void choose(String title, String[] items, DialogInterface.OnClickListener pick) {
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, i) -> {
            pick.onClick(d, i);
            show();
        }).show();
    }

    /** Runs off the UI thread, from the unpacking of the toolchain to the game's end. */
    private void launch() {
        try {
            if (!Compiler.unpacked(this)) {
                say("Descomprimiendo el compilador…", false);
                Compiler.unpack(this, (bytes, total) -> say("Descomprimiendo el compilador: "
                        + bytes / 1024 + (total < 0 ? "" : " de " + total / 1024) + " KiB", false));
            }
        } catch (IOException e) {
            Log.e(TAG, "unpack", e);
            say("No se pudo descomprimir el compilador: " + e.getMessage(), true);
            return;
        }
        Compiler.apply(this);
        Compat.markStarting(this);
        say("Iniciando el juego…", false);
        // The shell's child inherits this process's environment, where Compiler.apply put its
        // variables; ProcessBuilder.environment() is a copy that can miss them.
        StringBuilder script = new StringBuilder();
        for (String[] kv : Compat.environment(this))
            script.append("export ").append(kv[0]).append('=').append(quote(kv[1])).append('\n');
        script.append("exec ").append(quote(
                new File(getApplicationInfo().nativeLibraryDir, "libgame.so").getPath()));
        try {
            Process p = new ProcessBuilder("sh", "-c", script.toString())
                    .redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                boolean up = false;
                for (String ln; (ln = r.readLine()) != null; ) {
                    Log.i(TAG, ln);
                    // The first line the game prints means it got past its start.
                    if (!up) {
                        up = true;
                        Compat.markRunning(this);
                        say("El juego está en marcha", false);
                    }
                }
            }
            say("El juego terminó con el código " + p.waitFor(), true);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "launch", e);
            say("No se pudo iniciar el juego: " + e.getMessage(), true);
        }
    }

    private static String quote(String v) {
        return "'" + v.replace("'", "'\\''") + "'";
    }

    private void say(String text, boolean done) {
        runOnUiThread(() -> {
            status.setText(text);
            if (done) play.setEnabled(true);
        });
    }

    /** Counts the bytes read through it, so progress compares with the asset's length. */
    static final class CountingStream extends FilterInputStream {

        long count;

        CountingStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) count++;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) count += n;
            return n;
        }
    }
}
