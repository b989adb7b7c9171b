/*
 * Stand-in for the Seuic handheld's UHF reader SDK, which no registry serves: only the members
 * Seuic_MainActivity calls. TAGS_IN_RANGE stands for the ids of the tags in front of the reader; a
 * test or a try fills it. While the reader is open, each inventoryOnce hands out the next tag, then
 * false. A tag's memory is taken to be its id's bytes.
 */
package com.seuic.uhf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UHFService {

    public static final List<String> TAGS_IN_RANGE = Collections.synchronizedList(new ArrayList<String>());

    private static UHFService instance;

    private boolean opened;

    public static synchronized UHFService getInstance() {
        if (instance == null) {
            instance = new UHFService();
        }
        return instance;
    }

    public synchronized boolean open() {
        opened = true;
        return true;
    }

    public synchronized void close() {
        opened = false;
    }

    public synchronized boolean setPower(int power) {
        return opened && power >= 0 && power <= 33;
    }

    public synchronized boolean setParameters(int parameter, int value) {
        return opened;
    }

    public synchronized boolean inventoryOnce(EPC epc, int timeout) {
        if (!opened || TAGS_IN_RANGE.isEmpty()) {
            return false;
        }
        epc.id = TAGS_IN_RANGE.remove(0);
        return true;
    }

    /**
     * Reads len words from wordAddr of the tag in range whose id is epc into data.
     */
    public synchronized boolean readTagData(byte[] epc, byte[] password, int memBank, int wordAddr,
                                            int len, byte[] data) {
        if (!opened) {
            return false;
        }
        synchronized (TAGS_IN_RANGE) {
            for (String id : TAGS_IN_RANGE) {
                byte[] memory = new byte[id.length() / 2];
                for (int i = 0; i < memory.length; i++) {
                    memory[i] = (byte) Integer.parseInt(id.substring(2 * i, 2 * i + 2), 16);
                }
                if (java.util.Arrays.equals(memory, epc)) {
                    int from = Math.min(2 * wordAddr, memory.length);
                    int count = Math.min(Math.min(2 * len, memory.length - from), data.length);
                    System.arraycopy(memory, from, data, 0, count);
                    return true;
                }
            }
        }
        return false;
    }
}
