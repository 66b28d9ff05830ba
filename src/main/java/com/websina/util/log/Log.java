package com.websina.util.log;

import java.io.PrintStream;

/**
 * The log of the upgrade: one line a message, behind its level. The methods are static, so a
 * patch that was handed a null log still writes through it.
 */
public class Log {
    /**
     * The one log
     */
    private static final Log log = new Log();

    /**
     * Where the lines go, standard error until setOut is called
     */
    private static PrintStream out = System.err;

    /**
     * @return  the log
     */
    public static Log getLog() {
        return log;
    }

    /**
     * @param stream    where the log writes from now on
     */
    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void error(String msg) {
        write("ERROR", msg);
    }

    public static void error(Throwable t) {
        write("ERROR", String.valueOf(t));
    }

    public static void warn(String msg) {
        write("WARN", msg);
    }

    public static void info(String msg) {
        write("INFO", msg);
    }

    public static void debug(String msg) {
        write("DEBUG", msg);
    }

    private static void write(String level, String msg) {
        out.println(new StringBuffer(level).append(": ").append(msg).toString());
    }
}
