/*
 * Pairs one seal number with its tag TID, as parsed from the server's ESealList reply.
 */
package com.pritavan.cfs;

public class DataModel {

    String SealNo;
    String TID;

    public DataModel(String SealNo, String TID) {
        this.SealNo = SealNo;
        this.TID = TID;
    }

    public String getSealNo(){
        return this.SealNo;
    }

    public String getTID(){
        return this.TID;
    }
}
