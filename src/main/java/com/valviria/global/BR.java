/*
 * Declares only one public constant, _all, fixed at 0.
 */
package com.valviria.global;

public class BR {
  public static final int _all = 0;
}
