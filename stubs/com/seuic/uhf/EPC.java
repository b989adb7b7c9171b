/*
 * Stand-in for the Seuic reader SDK's tag id holder (see UHFService): inventoryOnce fills it.
 */
package com.seuic.uhf;

public class EPC {

    String id;

    public String getId() {
        return id;
    }
}
