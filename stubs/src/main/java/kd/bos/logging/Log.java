/*
 * Stand-in for the host platform's logger, writing through slf4j.
 */
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String msg, Object... args) {
        logger.info(msg, args);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable e) {
        logger.warn(msg, e);
    }

    public void error(String msg, Throwable e) {
        logger.error(msg, e);
    }

    public void error(Throwable e) {
        logger.error(String.valueOf(e.getMessage()), e);
    }
}
