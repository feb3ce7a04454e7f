// Stand-in for the platform API.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogFactory {

    static final Logger LOGGER = createLogger();
    private static final ConcurrentMap<String, Log> LOGS = new ConcurrentHashMap<>();

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return LOGS.computeIfAbsent(name, Log::new);
    }

    private static Logger createLogger() {
        Logger logger = Logger.getLogger("hrdm.stub");
        logger.setUseParentHandlers(false);
        logger.setLevel(parseLevel(System.getProperty("hrdm.log.level", "INFO")));
        logger.addHandler(new StderrHandler());
        return logger;
    }

    private static Level parseLevel(String name) {
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "TRACE":
            case "ALL":
            case "FINEST":
                return Level.ALL;
            case "DEBUG":
            case "FINE":
                return Level.FINE;
            case "WARN":
            case "WARNING":
                return Level.WARNING;
            case "ERROR":
            case "SEVERE":
                return Level.SEVERE;
            case "OFF":
                return Level.OFF;
            default:
                return Level.INFO;
        }
    }

    // Writes to the current System.err, one line per record (plus a stack trace if any).
    private static final class StderrHandler extends Handler {

        @Override
        public void publish(LogRecord record) {
            StringBuilder line = new StringBuilder();
            line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date(record.getMillis())))
                    .append(' ').append(levelName(record.getLevel()))
                    .append(" [").append(Thread.currentThread().getName()).append("] ")
                    .append(record.getLoggerName()).append(" - ").append(record.getMessage())
                    .append(System.lineSeparator());
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                line.append(trace);
            }
            System.err.print(line);
            System.err.flush();
        }

        private static String levelName(Level level) {
            if (level == Level.SEVERE) {
                return "ERROR";
            }
            if (level == Level.WARNING) {
                return "WARN";
            }
            return level == Level.FINE ? "DEBUG" : level.getName();
        }

        @Override
        public void flush() {
            System.err.flush();
        }

        @Override
        public void close() {
        }
    }
}
