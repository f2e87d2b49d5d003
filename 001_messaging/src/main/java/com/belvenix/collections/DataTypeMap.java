package com.belvenix.collections;

import java.util.LinkedHashMap;

/** The map type the framework builds and hands around; keeps its entries' order. */
public class DataTypeMap extends LinkedHashMap<Object, Object> {
}
