/*
 * Finds and runs a static method of a class by name, taking the first of the class's own declared
 * methods that is static, has that name and has parameter types that can take the given arguments.
 * It then makes that method accessible and invokes it with no receiver. accepts does the matching
 * by comparing the argument count and checking each argument against its parameter type, with
 * primitive types boxed through boxed.
 */
package app.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls a static method found by name and by the arguments it is given. Framework methods are
 * often hidden, so the method found is made accessible first.
 */
public class MethodInvoker {

    public static Object invokeStatic(Class clazz, String methodName, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only methods declared on clazz itself are searched, not inherited ones. Reflection fixes
        // no order for them, so if two overloads both accept the arguments, either one may be
        // called.
        for (Method method : clazz.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(methodName)
                    && accepts(method.getParameterTypes(), args)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Reached when no declared static method matched both the name and the arguments.
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static boolean accepts(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class type = types[i].isPrimitive() ? boxed(types[i]) : types[i];
            // A null argument fits any reference parameter but no primitive one. Otherwise the
            // argument must be an instance of the boxed type, so an Integer matches an int
            // parameter but not a long one, because no widening is done.
            if (args[i] == null ? types[i].isPrimitive() : !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class boxed(Class primitive) {
        // A one-element array of a primitive type holds that type's default value, and Array.get
        // returns it boxed, so int gives Integer 0 and its class Integer.
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(primitive, 1), 0).getClass();
    }
}
