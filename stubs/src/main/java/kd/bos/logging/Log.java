/*
 * Stand-in for the platform's Log: the logging calls the code makes, with "{}" placeholders.
 */
package kd.bos.logging;

public interface Log {

    void debug(String msg, Object... args);

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(Throwable t);

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
