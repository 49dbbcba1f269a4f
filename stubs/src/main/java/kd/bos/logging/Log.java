// Stand-in for the host platform (kd.bos): a logger over java.util.logging; "{}" takes the next
// argument, and a trailing Throwable is logged with its stack.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(Level level, String message, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int arg = 0;
        int at;
        while ((at = message.indexOf("{}", start)) >= 0 && arg < args.length) {
            sb.append(message, start, at).append(args[arg++]);
            start = at + 2;
        }
        sb.append(message.substring(start));
        Object last = args.length > 0 ? args[args.length - 1] : null;
        logger.log(level, sb.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
