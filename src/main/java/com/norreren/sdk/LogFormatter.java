/*
 * Formats java.util.logging records into text. Each call picks a pattern, maps the record's level
 * to a label and fills four arguments: the record's date, its millisecond part, the level label
 * and the message. Per-call results go into instance fields, so format is synchronized to keep one
 * instance's calls apart.
 */
package com.norreren.sdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LogFormatter extends Formatter {
    static Object lastInstance;
    /**
     * A fixed label for each of the seven standard levels, filled once when the class loads.
     */
    private static final HashMap levelNames;
    static {
        levelNames = new HashMap();
        LogFormatter.levelNames.put(Level.FINEST, StringDecoder.decode("", 1941878173));
        LogFormatter.levelNames.put(Level.FINER, StringDecoder.decode("", 1557380254));
        LogFormatter.levelNames.put(Level.FINE, StringDecoder.decode("", -1323792939));
        LogFormatter.levelNames.put(Level.CONFIG, StringDecoder.decode("", 1893666465));
        LogFormatter.levelNames.put(Level.INFO, StringDecoder.decode("", 783527513));
        LogFormatter.levelNames.put(Level.WARNING, StringDecoder.decode("", 930244063));
        LogFormatter.levelNames.put(Level.SEVERE, StringDecoder.decode("", 1204504809));
    }

    private String levelName;
    private String messageFormat;
    private Date recordDate;

    @Override
    public final synchronized String format(LogRecord logRecord) {
        String str;
        String obj;
        Level level;
        // Without a pattern set on the instance, a decoded default pattern is used.
        if (this.messageFormat != null) {
            str = this.messageFormat;
        } else {
            str = StringDecoder.decode("", -261554084);
        }
        level = logRecord.getLevel();
        // Custom levels that are not in the map fall back to their localized name.
        if (LogFormatter.levelNames.containsKey(level)) {
            obj = (String) LogFormatter.levelNames.get(level);
        } else {
            obj = level.getLocalizedName();
        }
        this.levelName = obj;
        lastInstance = this;
        this.recordDate = new Date(logRecord.getMillis());
        // A time of 1,234 ms gives 234, and -1 ms gives -1, which becomes 999 below.
        int millis = (int) (this.recordDate.getTime() % 1000);
        // Dates before the epoch give a negative remainder
        if (millis < 0) {
            millis += 1000;
        }
        // The pattern refers to these by position: 1 the date, 2 the milliseconds, 3 the level
        // label, 4 the message.
        Object[] objArr = new Object[4];
        objArr[0] = this.recordDate;
        objArr[1] = Integer.valueOf(millis);
        objArr[2] = this.levelName;
        DebugTrace.trace("");
        objArr[3] = this.formatMessage(logRecord);
        // Locale.ENGLISH keeps date and number text the same on every default locale.
        return String.format(Locale.ENGLISH, str, objArr);
    }
}
