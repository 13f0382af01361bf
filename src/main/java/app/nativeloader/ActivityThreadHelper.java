/*
 * Loads the activity-thread class by name and gets the current activity-thread object through a
 * static reflective call on it, caching both in static fields. The class is always loaded before
 * the instance, so getCurrentActivityThread depends on getActivityThreadClass.
 */
package app.nativeloader;

import app.reflect.MethodInvoker;

import com.Laddd.PrefixStripper;

import java.lang.reflect.InvocationTargetException;

public class ActivityThreadHelper {

    /**
     * Filled on first use and never reset, so later calls skip Class.forName.
     */
    private static Class activityThreadClass;
    private static Object currentActivityThread;

    /**
     * Not synchronized, so concurrent first calls may each run Class.forName; both store the same
     * loaded class, so the cache stays consistent.
     */
    public static final Class getActivityThreadClass() throws ClassNotFoundException {
        if (activityThreadClass == null) {
            activityThreadClass = Class.forName(PrefixStripper.strip("fWwjUOnPeITrYohoUdudandroid.app.ActivityThread", 20));
        }
        return activityThreadClass;
    }

    /**
     * Returns the current ActivityThread instance, obtained once by
     * invoking ActivityThread.currentActivityThread() and then cached.
     */
    public static synchronized final Object getCurrentActivityThread()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (currentActivityThread == null) {
            currentActivityThread = MethodInvoker.invokeStatic(getActivityThreadClass(), PrefixStripper.strip("iNJmPIVyEYrOzXJcurrentActivityThread", 15), new Object[]{});
        }
        return currentActivityThread;
    }
}
