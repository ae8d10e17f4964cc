/*
 * Creates a new empty HashMap, its key and value types inferred at the call.
 */
package com.calvotro.core.internal;

import java.util.HashMap;

/**
 * Factory for maps.
 */
public class Maps {

  public static <K, V> HashMap<K, V> newHashMap() {
    return new HashMap<K, V>();
  }

}
