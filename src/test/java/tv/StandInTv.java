package tv;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/tv/TvStandIn.java on an address of its own and collects the lines it prints. */
public class StandInTv implements AutoCloseable {
    public final String address;
    private final Process process;
    private final List<String> lines = new ArrayList<String>();

    /** options: more of the stand-in's own, such as "--password", "1234". */
    public StandInTv(String address, String... options) throws Exception {
        this.address = address;
        // The JVM running the tests runs the file as a single source file, found relative to the
        // working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<String>(Arrays.asList(java, "stubs/tv/TvStandIn.java", "--address", address));
        command.addAll(Arrays.asList(options));
        // Standard error is merged in, so errors show among the collected lines.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read on its own thread so that a full pipe never stalls the process.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                            // Waking the waiters lets waitFor look again at once.
                            lines.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    // the stand-in ended
                }
            }
        });
        // A daemon thread does not keep the test JVM alive after the process ends.
        reader.setDaemon(true);
        reader.start();
        waitFor("TV stand-in");
    }

    /** The first line printed that contains text, waiting up to 20 s for it. */
    public String waitFor(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        synchronized (lines) {
            while (true) {
                // Every line is searched on each pass, so a line printed earlier also counts, and
                // the first match wins.
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the stand-in TV did not print \"" + text + "\"; it printed " + lines);
                }
                // wait releases the lock so the reader can add lines, and the time left is worked
                // out again after each wake.
                lines.wait(left);
            }
        }
    }

    /** How many of the lines printed so far contain text. */
    public int count(String text) {
        synchronized (lines) {
            int count = 0;
            for (String line : lines) {
                if (line.contains(text)) {
                    count++;
                }
            }
            return count;
        }
    }

    /** A line on the stand-in's standard input. */
    public void type(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes("UTF-8"));
        in.flush();
    }

    @Override
    public void close() {
        // Ending the process closes its output, which ends the reader thread.
        process.destroy();
    }
}
