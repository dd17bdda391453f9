/*
 * Writes tagged log lines to standard output, where a step is printed without a newline and a
 * later status or result call finishes that line. The codes OK through FATAL become text via
 * statusText, which throws on any other value, and every instance method locks on the logger.
 */
package utils;

public final class Logger {

    // ------- logging methods for the start of an action

    public final synchronized void printStep(String aTag, String aStep) {
        // A null step prints as just "...".
        String helper = aStep == null ? "" : aStep;
        if (!helper.endsWith("...")) {
            helper = helper + "...";
        }
        // Uses print rather than println so the next printOk or printResult lands on the same
        // line, e.g. printStep("DB", "Connect") then printOk() gives "[DB] Connect...[ OK ]".
        System.out.print("[" + aTag + "] " + helper);
    }

    // ------- logging methods for the end of an action

    public final synchronized void printOk() {
        printStatus(Logger.OK);
    }

    private synchronized void printStatus(int code) {
        System.out.println("[ " + statusText(code) + " ]");
    }

    public final synchronized void printResult(int level, Throwable exc) {
        printResult(level, null, exc);
    }

    public final synchronized void printResult(int level, String text, Throwable exc) {
        if (level == Logger.OK) {
            System.out.println("[" + statusText(level) + "]");
        } else {
            // An unknown level throws in statusText before anything is printed.
            System.out.println("<<< " + statusText(level) + " >>>");
        }
        if (text != null) {
            System.out.println("Description: " + text);
        }
        if (exc == null) return;
        System.out.println("As string: " + exc.toString());
        System.out.println("Message: " + exc.getMessage());
        System.out.println("StackTrace:");
        // The stack trace goes to standard error, so it may interleave with the standard-output
        // lines above.
        exc.printStackTrace();
    }

    // ------- logging methods for application level messages

    public final synchronized void printLine(String aTag, String aMessage) {
        System.out.println("[" + aTag + "] " + aMessage);
    }

    public final synchronized void printMessage(String aMessage) {
        printLine("", aMessage);
    }

    // ------- constants for logging

    public final static int OK = 0;
    public final static int WARNING = 1;
    public final static int FAIL = 2;
    public final static int FATAL = 3;

    private synchronized static String statusText(int code) {
        switch(code) {
            case OK: return "OK";
            case WARNING: return "Warning";
            case FAIL: return "Fail";
            case FATAL: return "Fatal";
        }
        // Reached only for codes outside 0 to 3.
        throw new IllegalArgumentException("unknown logger code: " + code);
    }
}
