/*
 * Holds process-wide state in one lazily created instance: whether the parser is running, and a
 * last-visible timestamp. instance() creates the object on its first call and returns that same
 * object afterwards, and the private constructor keeps other code from making more.
 */
package com.eltevik.save;

public class Singleton {

    private static Singleton instance = null;

    private boolean parserRunning;
    private long timeLastVisible;

    public long getTimeLastVisible() {
        return timeLastVisible;
    }

    public void setTimeLastVisible(long timeLastVisible) {
        this.timeLastVisible = timeLastVisible;
    }

    public boolean isParserRunning() {
        return parserRunning;
    }

    public void setParserRunning(boolean parserRunning) {
        this.parserRunning = parserRunning;
    }

    private Singleton() {
        // Exists to defeat instantiation.
    }

    public static Singleton instance() {

        if(instance == null) {
            instance = new Singleton();
        }

        return instance;
    }
}
