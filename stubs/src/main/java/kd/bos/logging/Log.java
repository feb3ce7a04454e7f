// Stand-in for the platform API.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return LogFactory.LOGGER.isLoggable(Level.INFO);
    }

    public boolean isDebugEnabled() {
        return LogFactory.LOGGER.isLoggable(Level.FINE);
    }

    public boolean isWarnEnabled() {
        return LogFactory.LOGGER.isLoggable(Level.WARNING);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String msg, Object... args) {
        format(Level.INFO, msg, args);
    }

    public void debug(String msg, Object... args) {
        format(Level.FINE, msg, args);
    }

    public void warn(String msg, Object... args) {
        format(Level.WARNING, msg, args);
    }

    public void warn(String msg, Throwable t) {
        log(Level.WARNING, msg, t);
    }

    public void error(String msg, Object... args) {
        format(Level.SEVERE, msg, args);
    }

    public void error(String msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void error(Throwable t) {
        log(Level.SEVERE, t == null ? null : String.valueOf(t), t);
    }

    // "{}" takes the next argument; a trailing Throwable is printed with its stack trace and
    // fills a placeholder only when there is one left for it.
    private void format(Level level, String msg, Object[] args) {
        if (!LogFactory.LOGGER.isLoggable(level)) {
            return;
        }
        if (args == null || args.length == 0 || msg == null) {
            log(level, msg, null);
            return;
        }
        Throwable thrown = args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        StringBuilder out = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = msg.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            out.append(msg, from, at).append(String.valueOf(args[argIndex++]));
            from = at + 2;
        }
        out.append(msg.substring(from));
        log(level, out.toString(), thrown);
    }

    private void log(Level level, String msg, Throwable t) {
        if (!LogFactory.LOGGER.isLoggable(level)) {
            return;
        }
        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(name);
        record.setThrown(t);
        LogFactory.LOGGER.log(record);
    }
}
