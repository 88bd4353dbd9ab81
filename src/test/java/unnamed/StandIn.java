package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/** Runs the stand-in server of stubs/ as the README starts it, feeds its console and reads what it prints. */
final class StandIn {
    private final Process process;
    final Vector lines = new Vector();

    StandIn(String... args) throws Exception {
        String[] cmd = new String[args.length + 2];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "stubs/StandInServer.java";
        System.arraycopy(args, 0, cmd, 2, args.length);
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread() {
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = in.readLine()) != null; lines.addElement(line))
                        System.out.println("stand-in: " + line);
                } catch (Exception e) {
                    // the process ended
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        if (await(0, "Type help", 30000) == null)
            throw new IllegalStateException("the stand-in did not start");
    }

    void command(String line) throws Exception {
        OutputStream out = process.getOutputStream();
        out.write((line + "\n").getBytes("UTF-8"));
        out.flush();
    }

    /** The first line printed from index `from` on that contains `text`, waiting up to `millis`; null if none. */
    String await(int from, String text, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; ; Thread.sleep(50)) {
            for (int i = from; i < lines.size(); i++)
                if (((String) lines.elementAt(i)).indexOf(text) >= 0)
                    return (String) lines.elementAt(i);
            if (System.currentTimeMillis() > end)
                return null;
        }
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }
}
