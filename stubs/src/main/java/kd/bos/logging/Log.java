// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message, Object... args);
}
