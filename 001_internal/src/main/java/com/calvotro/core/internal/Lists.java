/*
 * Creates a new empty ArrayList, its element type inferred at the call.
 */
package com.calvotro.core.internal;

import java.util.ArrayList;

/**
 * Factory for lists.
 */
public class Lists {

  public static <E> ArrayList<E> newArrayList() {
    return new ArrayList<E>();
  }

}
