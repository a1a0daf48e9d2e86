package talretro.scm.rule.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads one process stream line by line into the given list until the stream ends.
 */
public class StreamProcessor extends Thread {

    private final InputStream inputStream;

    private final List<String> result;

    public StreamProcessor(final InputStream inputStream, final List<String> result) {
        this.inputStream = inputStream;
        this.result = result;
    }

    @Override
    public void run() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.add(line);
            }
        } catch (final IOException e) {
            // The process closed its stream; the lines read so far stay in the list.
        }
    }
}
