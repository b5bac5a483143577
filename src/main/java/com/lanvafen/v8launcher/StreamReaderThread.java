/*
 * Reads an input stream on its own thread, line by line, until end of stream or a read error. Each
 * line goes to DebugLog2.debug as "[tag] line", then to the optional collector and listener, and
 * the reader is closed afterwards.
 */
package com.lanvafen.v8launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StreamReaderThread extends Thread {

    public interface LineListener {
        void onLine(String line);
    }

    private String					tag			= null;
    private BufferedReader			reader		= null;
    private List<String>			collector	= null;
    private LineListener			listener	= null;

    public StreamReaderThread(String tag, InputStream stream, List<String> collector) {
        this.tag = tag;
        reader = new BufferedReader(new InputStreamReader(stream));
        this.collector = collector;
    }

    @Override
    public void run() {
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                DebugLog2.debug(String.format("[%s] %s", tag, line));

                // The collector is filled from this thread, so code reading it meanwhile must
                // handle concurrent access.
                if (collector != null) {
                    collector.add(line);
                }

                if (listener != null) {
                    listener.onLine(line);
                }
            }
        } catch (IOException e) {
        }

        // Runs after both normal end and a read error.
        try {
            reader.close();
        } catch (IOException e) {
        }
    }
}
