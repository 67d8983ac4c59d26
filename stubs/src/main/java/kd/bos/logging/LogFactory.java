// Stand-in for the host platform: gives loggers, which write to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            // This stub drops info messages, which the platform's logger records.
            public void info(String message, Object... args) {
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            private void write(String level, String message, Object... args) {
                Object last = args == null || args.length == 0 ? null : args[args.length - 1];
                System.err.println(level + " " + type.getName() + ": " + message
                        + (last instanceof Throwable ? " (" + last + ")" : ""));
            }
        };
    }
}
