/*
 * Creates an object from a class name through its no-argument constructor.
 */
package com.belvenix.base;

public class Reflection {

    public static Object instantiateClass(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
