/*
 * One cached log entry, holding a level plus message text. Any Throwable is turned into its
 * printed stack trace at construction, so the item holds only text.
 */
package talretro.scm.rule.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogItem {

    private LogLevel logLevel;

    private CharSequence message;

    public LogItem() {

    }

    public LogItem(final LogLevel logLevel, final CharSequence message) {
        this.logLevel = logLevel;
        this.message = message;
    }

    /**
     * Keeps no reference to the Throwable itself, only its trace text.
     */
    public LogItem(final LogLevel logLevel, final Throwable error) {
        this.logLevel = logLevel;
        this.message = throwableToCharSequence(error);
    }

    public LogItem(final LogLevel logLevel, final CharSequence message,
            final Throwable error) {
        this.logLevel = logLevel;
        // This is string concatenation, so a null message becomes the text null before the
        // newline.
        this.message = message + "\n"
                + throwableToCharSequence(error);
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public CharSequence getMessage() {
        return message;
    }

    public void setMessage(final CharSequence message) {
        this.message = message;
    }

    private static CharSequence throwableToCharSequence(final Throwable t) {
        final StringWriter writer = new StringWriter();
        // A null Throwable throws NullPointerException here.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

}
