/*
 * Holds constants that are read once, when the class loads; USER_HOME takes the JVM system
 * property's value at that moment.
 */
package kd.imsc.dmw.consts;

/**
 * Application-wide constants.
 */
public class AppConst {

    /**
     * The home folder of the user the server runs as: the root of the app's local work files.
     */
    public static final String USER_HOME = System.getProperty("user.home");

    private AppConst() {
    }
}
