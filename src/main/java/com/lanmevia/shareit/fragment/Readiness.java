/*
 * Lets an object report through isReady whether it is ready.
 */
package com.lanmevia.shareit.fragment;

public interface Readiness {
    boolean isReady();
}
