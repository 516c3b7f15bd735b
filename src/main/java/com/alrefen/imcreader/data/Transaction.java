/*
 * Holds one transaction's id, token and ifs_id behind getters and setters that do no checks.
 */
package com.alrefen.imcreader.data;

/**
 * Class implementation for the user transaction data
 */
public class Transaction {

    // Field names for the parsing strings
    public static final String FIELD_NAME_TRANS_ID = "trans_id";
    /**
     * Each key constant holds the same string as the name of the field it refers to, so renaming a
     * field means changing its constant too.
     */
    public static final String FIELD_NAME_TRANS_TOKEN = "trans_token";
    public static final String FIELD_NAME_IFS_ID = "ifs_id";

    // Variables
    private Long trans_id;
    private String trans_token;
    private String ifs_id;

    // Getters and setters
    public Long getTransID() {
        return trans_id;
    }

    public void setTransID(Long ID) {
        this.trans_id = ID;
    }

    public String getTrans_token() {
        return trans_token;
    }

    public void setTrans_token(String trans_token) {
        this.trans_token = trans_token;
    }

    public String getIFS_id() {
        return ifs_id;
    }

    public void setIFS_id(String ifs_id) {
        this.ifs_id = ifs_id;
    }

}
