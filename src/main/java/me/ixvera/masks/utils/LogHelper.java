/*
 * Configures log4j on its root logger. The static block adds a console appender when none exists
 * and sets the level to INFO; init then adds a size-rolling file appender under the app's files
 * directory. Because all output hangs off the root, every logger, including those from getLogger,
 * writes to both once init has run.
 */
package me.ixvera.masks.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * log4j 配置在根 logger 上，直接用 Logger.getLogger 的类也生效。
 * 类加载时先输出到控制台(应用还没起来时也能用)，
 * BaseApplication.onCreate 调 init 后再写到应用 files 目录下的日志文件。
 */
public class LogHelper {
    /**
     * %c{1} keeps only the last part of the logger name, i.e. the simple class name.
     */
    private static final String PATTERN = "%d{MM-dd HH:mm:ss} %-5p [%t] %c{1} - %m%n";
    private static final String LOG_FILE = "masks.log";
    private static final String FILE_APPENDER = "file";

    static {
        Logger root = Logger.getRootLogger();
        // Skips the console appender when the root already has any appender, so console lines are
        // not doubled.
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN)));
        }
        root.setLevel(Level.INFO);
    }

    public static Logger getLogger(Class<?> cls) {
        return Logger.getLogger(cls);
    }

    /** 加上文件输出，重复调用时换成新的文件 */
    public static synchronized void init(Context context) {
        Logger root = Logger.getRootLogger();
        // The file appender is found by its name, so a repeated init closes the previous one
        // before adding the new one.
        Appender old = root.getAppender(FILE_APPENDER);
        if (old != null) {
            root.removeAppender(old);
            old.close();
        }
        try {
            RollingFileAppender file = new RollingFileAppender(new PatternLayout(PATTERN),
                    getLogFile(context), true);
            // Rolls over at 512KB keeping one backup, so at most about 1MB on disk across
            // masks.log and masks.log.1.
            file.setMaxFileSize("512KB");
            file.setMaxBackupIndex(1);
            file.setName(FILE_APPENDER);
            root.addAppender(file);
        } catch (IOException e) {
            // On failure logging goes on without a file.
            e.printStackTrace();
        }
    }

    /** 日志文件的绝对路径(上传日志用) */
    public static String getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE).getAbsolutePath();
    }
}
