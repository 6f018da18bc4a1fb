/*
 * An SVNKit debug log adapter that writes each message as one line to a PrintStream. Each line
 * holds the wall-clock time, the milliseconds since startMillis right-aligned in nine columns, the
 * thread name with its identity hash, and then the text with any Basic authorization credentials
 * replaced by X characters. Every log overload goes through logLine, which prints an optional
 * stack trace and flushes after each entry. A null PrintStream turns the log methods into no-ops
 * and makes both traffic-stream factories return null.
 */
package com.miratra.svngitkit.core.internal;

import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.util.SVNDebugLogAdapter;
import org.tmatesoft.svn.util.SVNLogType;

public class TimestampedDebugLog extends SVNDebugLogAdapter {
  private static final DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private final PrintStream printStream;
  private final long startMillis;

  public TimestampedDebugLog(PrintStream printStream, long startMillis) {
    this.printStream = printStream;
    this.startMillis = startMillis;
  }

  @Override
  public void log(SVNLogType logType, Throwable th, Level logLevel) {
    // The throwable's message becomes the line text, and its stack trace is printed after that
    // line.
    logLine(th.getMessage(), th);
  }

  @Override
  public void log(SVNLogType logType, String message, Level logLevel) {
    logLine(message, null);
  }

  @Override
  public void log(SVNLogType logType, String message, byte[] data) {
    if (printStream == null) {
      return;
    }

    // The payload is decoded with the platform default charset, and CR and LF become spaces so the
    // entry stays on one line.
    logLine(message + ": '" + (new String(data)).replace('\n', ' ').replace('\r', ' ') + "'", null);
  }

  @Nullable
  @Override
  public OutputStream createInputLogStream() {
    return printStream != null ? super.createInputLogStream() : null;
  }

  @Nullable
  @Override
  public OutputStream createOutputLogStream() {
    return printStream != null ? super.createOutputLogStream() : null;
  }

  public void logLine(String message, Throwable th) {
    if (printStream == null) {
      return;
    }

    final String s = maskAuthorization(message);
    final long t = System.currentTimeMillis();
    // The elapsed time is padded at index 0, so it is right-aligned. For example, 1234 becomes "
    // 1234", and values already nine or more digits long are left as they are.
    final String startTimeStr = padAt(String.valueOf(t - startMillis), 9, 0, ' ');

    printStream.println(timeFormat.format(new Date(t)) + " " +
        startTimeStr + " " +
        "[" + Thread.currentThread().getName() + identityTag(Thread.currentThread()) + "] " +
        s);
    if (th != null) {
      th.printStackTrace(printStream);
    }
    printStream.flush();
  }

  private static String maskAuthorization(String str) {
    final String authorization = "authorization:";
    final String basic = "basic";

    // The lower-case copy makes the search case-insensitive, and the indices found in it are
    // applied to the original str.
    final String lower = str != null ? str.toLowerCase() : "";
    if (!lower.contains(authorization)) {
      return str;
    }

    int idx = lower.indexOf(authorization) + authorization.length();
    // Only the Basic scheme is masked, and any other scheme is logged as it is.
    if (!lower.substring(idx).trim().startsWith(basic)) {
      // Don't know how to mask anything but basic auth.
      return str;
    }

    // For example, "Authorization: Basic abc123 next": idx moves past "basic" and the spaces,
    // startIdx lands on 'a', and spaceIdx on the following space. That replaces six characters,
    // giving "Authorization: Basic XXXXXX next".
    idx = lower.indexOf(basic, idx) + basic.length();
    while (idx < lower.length() && lower.charAt(idx) == ' ') {
      ++idx;
    }

    if (idx == lower.length()) {
      // If nothing follows the scheme, there are no credentials to mask.
      return str;
    }

    final int startIdx = idx;
    // the credentials may run up to the end of the message
    int spaceIdx = lower.indexOf(' ', startIdx);
    if (spaceIdx == -1) {
      spaceIdx = lower.length();
    }
    final int endIdx = spaceIdx - 1;

    return str.substring(0, startIdx) +
        padRight("", endIdx - startIdx + 1, 'X') +
        str.substring(endIdx + 1);
  }

  private static String padRight(String str, int len, char pad) {
    if (str.length() == len) {
      return str;
    }

    final StringBuffer res = new StringBuffer(len);
    res.append(str);
    padRight(res, len, pad);
    return res.toString();
  }

  private static String padAt(String str, int len, int at, char pad) {
    if (str.length() == len) {
      return str;
    }

    final StringBuffer res = new StringBuffer(len);
    res.append(str);
    padAt(res, len, at, pad);
    return res.toString();
  }

  private static StringBuffer padRight(StringBuffer str, int len, char pad) {
    return padAt(str, len, -1, pad);
  }

  private static StringBuffer padAt(StringBuffer str, int len, int at, char pad) {
    str.ensureCapacity(len);
    // An at value below zero or beyond the end appends the padding. Otherwise the pad character is
    // inserted at at, pushing the existing text to the right. Strings already len or longer are
    // unchanged.
    if (at < 0 || at >= str.length()) {
      while (str.length() < len) {
        str.append(pad);
      }
    } else {
      while (str.length() < len) {
        str.insert(at, pad);
      }
    }
    return str;
  }

  private static String identityTag(Object o) {
    // The upper-case hex identity hash tells apart threads that share a name.
    return "@" + Integer.toHexString(System.identityHashCode(o)).toUpperCase();
  }
}
