/*
 * Log decorator that records every message in memory before passing it to the wrapped Log. Each
 * debug, info, warn and error overload appends a LogItem with the matching level, then forwards
 * the same arguments to inner. The cached list therefore mirrors what was emitted, whether or not
 * the inner log prints that level. The isXEnabled checks only delegate and never touch the cache.
 */
package talretro.scm.rule.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.maven.plugin.logging.Log;

/**
 * Cache all logging
 */
public class CachedLog implements Log {

    /**
     * Grows for the life of the instance; nothing in this class removes entries.
     */
    private final List<LogItem> cachedItems = new ArrayList<LogItem>();

    private final Log inner;

    public CachedLog(final Log inner) {
        this.inner = inner;
    }

    /**
     * Read-only view, not a copy, so later log calls also show up in a list returned earlier.
     */
    public List<LogItem> getCachedItems() {
        return Collections.unmodifiableList(cachedItems);
    }

    @Override
    public boolean isDebugEnabled() {
        return inner.isDebugEnabled();
    }

    @Override
    public void debug(final CharSequence content) {
        // The entry is cached before forwarding, so it exists even if inner.debug throws.
        cachedItems.add(new LogItem(LogLevel.DEBUG, content));
        inner.debug(content);
    }

    @Override
    public void debug(final CharSequence content, final Throwable error) {
        // LogItem joins the content and the stack trace with a newline into one message.
        cachedItems.add(new LogItem(LogLevel.DEBUG, content, error));
        inner.debug(content, error);
    }

    @Override
    public void debug(final Throwable error) {
        // A throwable on its own is stored as its printed stack trace text.
        cachedItems.add(new LogItem(LogLevel.DEBUG, error));
        inner.debug(error);
    }

    @Override
    public boolean isInfoEnabled() {
        return inner.isInfoEnabled();
    }

    @Override
    public void info(final CharSequence content) {
        cachedItems.add(new LogItem(LogLevel.INFO, content));
        inner.info(content);
    }

    @Override
    public void info(final CharSequence content, final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.INFO, content, error));
        inner.info(content, error);
    }

    @Override
    public void info(final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.INFO, error));
        inner.info(error);
    }

    @Override
    public boolean isWarnEnabled() {
        return inner.isWarnEnabled();
    }

    @Override
    public void warn(final CharSequence content) {
        cachedItems.add(new LogItem(LogLevel.WARN, content));
        inner.warn(content);
    }

    @Override
    public void warn(final CharSequence content, final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.WARN, content, error));
        inner.warn(content, error);
    }

    @Override
    public void warn(final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.WARN, error));
        inner.warn(error);
    }

    @Override
    public boolean isErrorEnabled() {
        return inner.isErrorEnabled();
    }

    @Override
    public void error(final CharSequence content) {
        cachedItems.add(new LogItem(LogLevel.ERROR, content));
        inner.error(content);
    }

    @Override
    public void error(final CharSequence content, final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.ERROR, content, error));
        inner.error(content, error);
    }

    @Override
    public void error(final Throwable error) {
        cachedItems.add(new LogItem(LogLevel.ERROR, error));
        inner.error(error);
    }

}
