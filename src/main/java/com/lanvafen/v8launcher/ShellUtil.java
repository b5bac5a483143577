package com.lanvafen.v8launcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs shell commands and collects what they print.
 */
public class ShellUtil {

    public static class ShellExecutor {

        /**
         * Runs the command and returns its output lines; an empty list when it cannot be run.
         */
        public List<String> execute(String cmd) {
            List<String> lines = Collections.synchronizedList(new ArrayList<String>());
            try {
                Process process = Runtime.getRuntime().exec(cmd);
                // Output is read on its own thread, so a full pipe cannot stall the process before
                // waitFor returns.
                StreamReaderThread reader = new StreamReaderThread("shell", process.getInputStream(), lines);
                reader.start();
                process.waitFor();
                reader.join();
            } catch (IOException e) {
                return new ArrayList<String>();
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set. The lines read so far are still returned.
                Thread.currentThread().interrupt();
            }
            // A plain copy, so the caller's list is no longer shared with the reader.
            return new ArrayList<String>(lines);
        }
    }
}
