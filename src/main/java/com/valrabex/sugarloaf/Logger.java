/*
 * A static front for logging: each level method compares its level with a shared threshold and,
 * only when it passes, hands the message to the writer held by a lazily built singleton. Levels
 * rise from DEBUG (1) to ERROR (5). The threshold starts at LEVEL_NONE, so nothing is written
 * until setLogPrintLevel lowers it. The type given to setLogWriterType decides which LogWriter
 * implementation receives entries, and the singleton's writer can be swapped at run time.
 */
package com.valrabex.sugarloaf;

/**
 * <p>제목: Logger</p>
 * <p>설명: 로깅을 관리한다. </p>
 */
public class Logger {
    /**
     * volatile, so the double-checked creation in getInstance publishes a fully built Logger.
     */
    private static volatile Logger instance;
    private LogWriter writer;

    /**
     * Integer.MAX_VALUE, so no message level can reach the threshold.
     */
    public static final int LEVEL_NONE = Integer.MAX_VALUE;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_TRACE = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARN = 4;
    public static final int LEVEL_ERROR = 5;
    /**
     * Writer type codes; the constructor and setLogWriterType each map a code to one LogWriter
     * implementation.
     */
    public static final int WRITER_TYPE_NONE = 0;
    public static final int WRITER_TYPE_UDP = 1;
    public static final int WRITER_TYPE_LOG4J = 2;
    public static final int WRITER_TYPE_CONSOLE = 3;

    /**
     * A message of level L is written when this threshold is at most L. For example, threshold
     * WARN (4) passes WARN and ERROR but drops INFO (3).
     */
    private static int logPrintLevel = Logger.LEVEL_NONE;
    private static int logWriterType = Logger.WRITER_TYPE_NONE;

    /**
     * Picks the writer from the type stored before the first getInstance call. An unknown type
     * number falls back to UDP here.
     */
    private Logger() {
        switch (logWriterType) {
            case WRITER_TYPE_NONE:
                writer = new LogNoneWriterImpl();
                break;
            case WRITER_TYPE_UDP:
                writer = new LogWriterUdpImpl();
                break;
            case WRITER_TYPE_LOG4J:
                writer = new LogWriterLog4jImpl();
                break;
            case WRITER_TYPE_CONSOLE:
                writer = new LogWriterConsoleImpl();
                break;
            default:
                writer = new LogWriterUdpImpl();
                break;
        }
    }

    /**
     * Double-checked creation. The lock is the Logger Class object, fetched through classForName,
     * and the second null test stops two racing threads from each building an instance.
     */
    public static Logger getInstance() {
        if (instance == null) {
            if (loggerClass == null) {
                loggerClass = classForName("com.valrabex.sugarloaf.Logger");
            }
            synchronized(loggerClass) {
                if (instance == null) {
                    instance = new Logger();
                }
            }
        }
        return instance;
    }


    /**
     * The threshold is tested before getInstance, as in every level method, so no singleton or
     * writer is created while logging is off.
     */
    public static void debug(String s) {
        if (Logger.logPrintLevel <= Logger.LEVEL_DEBUG)
            Logger.getInstance().writer.write(LEVEL_DEBUG, s, null);
    }

    public static void debug(String s, Throwable obj) {
        if (Logger.logPrintLevel <= Logger.LEVEL_DEBUG)
            Logger.getInstance().writer.write(LEVEL_DEBUG, s, obj);
    }

    public static void trace(String s) {
        if (Logger.logPrintLevel <= Logger.LEVEL_TRACE)
            Logger.getInstance().writer.write(LEVEL_TRACE, s, null);
    }

    public static void trace(String s, Throwable obj) {
        if (Logger.logPrintLevel <= Logger.LEVEL_TRACE)
            Logger.getInstance().writer.write(LEVEL_TRACE, s, obj);
    }

    public static void info(String s) {
        if (Logger.logPrintLevel <= Logger.LEVEL_INFO)
            Logger.getInstance().writer.write(LEVEL_INFO, s, null);
    }

    public static void info(String s, Throwable obj) {
        if (Logger.logPrintLevel <= Logger.LEVEL_INFO)
            Logger.getInstance().writer.write(LEVEL_INFO, s, obj);
    }

    public static void warn(String s) {
        if (Logger.logPrintLevel <= Logger.LEVEL_WARN)
            Logger.getInstance().writer.write(LEVEL_WARN, s, null);
    }

    public static void warn(String s, Throwable obj) {
        if (Logger.logPrintLevel <= Logger.LEVEL_WARN)
            Logger.getInstance().writer.write(LEVEL_WARN, s, obj);
    }

    public static void error(String s) {
        if (Logger.logPrintLevel <= Logger.LEVEL_ERROR)
            Logger.getInstance().writer.write(LEVEL_ERROR, s, null);
    }

    public static void error(String s, Throwable obj) {
        if (Logger.logPrintLevel <= Logger.LEVEL_ERROR)
            Logger.getInstance().writer.write(LEVEL_ERROR, s, obj);
    }

    /**
     * Returns true when a message of this level would pass the same threshold test the level
     * methods use.
     */
    public static boolean logable(int level) {
        if (Logger.logPrintLevel <= level) return true;
        return false;
    }

    public static int getLogPrintLevel() {
        return logPrintLevel;
    }

    public static void setLogPrintLevel(int logPrintLevel) {
        Logger.logPrintLevel = logPrintLevel;
    }

    /**
     * Matches names case-insensitively, and ALL maps to DEBUG. Null or any unknown name sets INFO
     * rather than keeping the old threshold.
     */
    public static void setLogPrintLevel(String s) {
        if (s == null) {
            Logger.logPrintLevel = Logger.LEVEL_INFO;
        } else if ("NONE".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_NONE;
        } else if ("ERROR".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_ERROR;
        } else if ("WARN".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_WARN;
        } else if ("INFO".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_INFO;
        } else if ("TRACE".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_TRACE;
        } else if ("DEBUG".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_DEBUG;
        } else if ("ALL".equalsIgnoreCase(s)) {
            Logger.logPrintLevel = Logger.LEVEL_DEBUG;
        } else {
            Logger.logPrintLevel = Logger.LEVEL_INFO;
        }
    }

    public static int getLogWriterType() {
        return logWriterType;
    }

    /**
     * Stores the type and creates the singleton if needed, then swaps the writer only when its
     * class differs. Repeated calls keep the current writer and its UDP socket; a UDP writer that is
     * replaced closes its socket. Types outside the four constants leave the writer as it is.
     */
    public static void setLogWriterType(int logWriterType) {
        // The type is stored first, so a Logger built by getInstance on the next line already
        // holds a matching writer and the checks below leave it in place.
        Logger.logWriterType = logWriterType;
        Logger logger = getInstance();
        LogWriter old = logger.writer;
        if (logWriterType == WRITER_TYPE_UDP) {
            if (!(logger.writer instanceof LogWriterUdpImpl)) {
                logger.writer = new LogWriterUdpImpl();
            }
        } else if (logWriterType == WRITER_TYPE_CONSOLE) {
            if (!(logger.writer instanceof LogWriterConsoleImpl)) {
                logger.writer = new LogWriterConsoleImpl();
            }
        } else if (logWriterType == WRITER_TYPE_LOG4J) {
            if (!(logger.writer instanceof LogWriterLog4jImpl)) {
                logger.writer = new LogWriterLog4jImpl();
            }
        } else if (logWriterType == WRITER_TYPE_NONE) {
            if (!(logger.writer instanceof LogNoneWriterImpl)) {
                logger.writer = new LogNoneWriterImpl();
            }
        }
        // a replaced UDP writer gives back its socket
        if (old != logger.writer && old instanceof LogWriterUdpImpl) {
            ((LogWriterUdpImpl) old).close();
        }
    }

    /**
     * Names are padded to five characters, as in "INFO ", so the level column lines up in written
     * lines. A level outside the five constants yields "UNKWN".
     */
    public static String getLevelName(int level) {
        switch (level) {
            case LEVEL_INFO :
                return "INFO ";
            case LEVEL_WARN :
                return "WARN ";
            case LEVEL_ERROR :
                return "ERROR";
            case LEVEL_DEBUG :
                return "DEBUG";
            case LEVEL_TRACE :
                return "TRACE";
        }
        return "UNKWN";
    }


    //  Lock object for the singleton creation.
    static private Class loggerClass;

    //  Loads the class with the given name.
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception) {
            // Wraps the checked ClassNotFoundException in a NoClassDefFoundError with the original
            // as its cause, so callers need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }

}
