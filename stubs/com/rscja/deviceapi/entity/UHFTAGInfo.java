/*
 * Stand-in for the Chainway-type reader SDK's tag read (see RFIDWithUHFUART): the TID only.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {

    private final String tid;

    public UHFTAGInfo(String tid) {
        this.tid = tid;
    }

    public String getTid() {
        return tid;
    }
}
