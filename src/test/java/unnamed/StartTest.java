package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class StartTest {
    /** Pixels of the foreground colour (setting 28, palette 2): the progress text in the built-in font. */
    static int textPixels(DisplayController d) {
        int[] f = d.frameBuffer;
        int n = 0;
        for (int i = 0; f != null && i < d.frameOffset; i++)
            if (f[i] == d.palette[2])
                n++;
        return n;
    }

    @Test
    public void loadingScreenDrawsProgressTextWithAnimatedDots() throws Exception {
        // a server that takes the connection and does not answer yet keeps the loading screen up
        ServerSocket silent = new ServerSocket(17070, 5, InetAddress.getByName("127.0.0.1"));
        Emulator.start();
        silent.accept();
        final DisplayController d = Emulator.display();
        assertTrue("progress text drawn", Emulator.waitFor(10000, new Emulator.Condition() {
            public boolean holds() {
                return textPixels(d) > 40;
            }
        }));
        final int first = textPixels(d);
        assertTrue("dots animate", Emulator.waitFor(5000, new Emulator.Condition() {
            public boolean holds() {
                return textPixels(d) != first;
            }
        }));
        silent.close();
    }
}
