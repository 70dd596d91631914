/*
 * Runs GameCheck in a second JVM on a private Xvfb display, clicks in its window and types a with
 * xdotool, then expects exit 0 within 60 seconds and output that mentions taps and ends with the
 * success line. Xvfb must be up before the game starts, and the game window before the input runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** Starts GameCheck as the README does, in a window under Xvfb, with a tap and the key A from xdotool. */
public class GameCheckRun {
    @Test
    public void tapAndKeyAWork() throws Exception {
        // The pid picks the display, e.g. pid 12345 gives :135, so parallel runs rarely clash.
        String display = ":" + (90 + (int) (ProcessHandle.current().pid() % 100));
        Process xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1024x768x24").start();
        try {
            // A fixed second lets Xvfb start accepting clients; nothing checks readiness.
            Thread.sleep(1000);
            File out = File.createTempFile("game-check", ".out");
            ProcessBuilder check = new ProcessBuilder(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-Dorg.lwjgl.opengl.explicitInit=true",
                    "-Dorg.lwjgl.librarypath=" + System.getProperty("stubs.native"),
                    "-cp", System.getProperty("java.class.path"), "GameCheck")
                    .redirectErrorStream(true).redirectOutput(out);
            check.environment().put("DISPLAY", display);
            Process game = check.start();
            // --sync waits for the visible window; focusing it first lets the key reach the game.
            ProcessBuilder input = new ProcessBuilder("sh", "-c",
                    "w=$(xdotool search --sync --onlyvisible --name 'Game check' | head -1);"
                            + " sleep 1; xdotool mousemove --window $w 100 100 click 1;"
                            + " xdotool windowfocus --sync $w; xdotool key --window $w a")
                    .inheritIO();
            input.environment().put("DISPLAY", display);
            assertEquals(0, input.start().waitFor());
            assertTrue(game.waitFor(60, TimeUnit.SECONDS));
            String lines = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            System.out.print(lines);
            // The output is the failure message, so a failing run shows it.
            assertEquals(lines, 0, game.exitValue());
            assertTrue(lines, lines.contains("game check input taps"));
            assertTrue(lines, lines.endsWith("Game check works.\n"));
        } finally {
            // Stops Xvfb even when an assertion fails.
            xvfb.destroy();
        }
    }
}
