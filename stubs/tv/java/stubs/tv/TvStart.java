package stubs.tv;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The start: runs the app on the TV stand-in and plays the remote-control lines of the file named
 * by -Dtv.lines (standard input when absent) against the panel at -Dtv.panel, printing the screen
 * after each line. Run by stubs/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvStart {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TvStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        Tv tv = new Tv(System.getProperty("tv.panel"));
        System.out.println(tv.screen());
        String file = System.getProperty("tv.lines", "");
        try (BufferedReader in = new BufferedReader(file.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                System.out.println("\n> " + line);
                try {
                    System.out.println(tv.run(line));
                } catch (Exception e) {
                    System.out.println("error: " + e);
                }
            }
        }
    }
}
