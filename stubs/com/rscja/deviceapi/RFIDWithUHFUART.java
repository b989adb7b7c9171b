/*
 * Stand-in for the Chainway-type handheld's UHF reader SDK, which no registry serves: only the
 * members Scanning calls. TAGS_IN_RANGE stands for the tags in front of the reader; a test or a try
 * fills it. While an inventory runs, each buffer read hands out the next tag, then null.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RFIDWithUHFUART {

    public static final List<String> TAGS_IN_RANGE = Collections.synchronizedList(new ArrayList<String>());

    private static RFIDWithUHFUART instance;

    private boolean initialised;
    private boolean tidMode;
    private boolean inventoryRunning;

    public static synchronized RFIDWithUHFUART getInstance() {
        if (instance == null) {
            instance = new RFIDWithUHFUART();
        }
        return instance;
    }

    public synchronized boolean init() {
        initialised = true;
        return true;
    }

    public synchronized boolean free() {
        initialised = false;
        inventoryRunning = false;
        tidMode = false;
        return true;
    }

    public synchronized boolean setPower(int power) {
        return initialised;
    }

    /** Without this mode the reader reports EPCs only, and a read tag carries no TID. */
    public synchronized boolean setEPCAndTIDMode() {
        tidMode = initialised;
        return initialised;
    }

    public synchronized boolean startInventoryTag() {
        inventoryRunning = initialised;
        return inventoryRunning;
    }

    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (!inventoryRunning || TAGS_IN_RANGE.isEmpty()) {
            return null;
        }
        String tid = TAGS_IN_RANGE.remove(0);
        return new UHFTAGInfo(tidMode ? tid : null);
    }

    public synchronized boolean stopInventory() {
        boolean wasRunning = inventoryRunning;
        inventoryRunning = false;
        return wasRunning;
    }
}
