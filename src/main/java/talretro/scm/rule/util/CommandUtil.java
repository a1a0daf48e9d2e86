/*
 * Runs an external command and returns its standard output. A nonzero exit, an I/O failure or an
 * interrupt becomes a GitCommandException.
 */
package talretro.scm.rule.util;

import talretro.scm.rule.exception.GitCommandException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class CommandUtil {

    public static List<String> exec(final String command) throws GitCommandException {
        try {
            // Runtime.exec(String) splits the command on whitespace, so arguments containing
            // spaces cannot be quoted.
            final Process process = Runtime.getRuntime().exec(command);
            final List<String> standardResult = new ArrayList<String>();
            final List<String> errorResult = new ArrayList<String>();
            final Vector<Thread> threads = new Vector<Thread>();
            final StreamProcessor standardStreamProcessor = new StreamProcessor(
                    process.getInputStream(), standardResult);
            final StreamProcessor errorStreamProcessor = new StreamProcessor(
                    process.getErrorStream(), errorResult);
            // Both streams are drained on their own threads, so the child cannot block on a full
            // pipe while the parent waits.
            threads.add(standardStreamProcessor);
            threads.add(errorStreamProcessor);
            standardStreamProcessor.start();
            errorStreamProcessor.start();
            // Joining before waitFor makes sure both lists are complete when the exit code is
            // checked and the result returned.
            for (final Thread iThread : threads) {
                iThread.join();
            }
            if (0 != process.waitFor()) {
                throw new GitCommandException("执行命令失败:" + errorResult.toString());
            }
            return standardResult;
        } catch (final IOException e) {
            throw new GitCommandException("执行命令失败:", e);
        } catch (final InterruptedException e) {
            throw new GitCommandException("执行命令失败:", e);
        }
    }
}
