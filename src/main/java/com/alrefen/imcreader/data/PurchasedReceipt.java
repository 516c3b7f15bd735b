/*
 * Holds one purchase receipt: its type, SKU, token, price and user, three Long date values and a
 * trial flag. Every field is set and read through plain getters and setters with no checks. The
 * Long fields therefore stay null, and hasTrial stays false, until they are assigned.
 */
package com.alrefen.imcreader.data;

public class PurchasedReceipt {

    /**
     * These values are meant for receiptType, but setReceiptType accepts any string and does not
     * enforce them.
     */
    public static final String RECEIPT_TYPE_ISSUE = "issue";
    public static final String RECEIPT_TYPE_SUBSCRIPTION = "subscription";

    // Instance variables
    private Long receiptID;
    private String receiptType;
    private String receiptSKU;
    private String receiptToken;
    private String receiptPrice;
    private String receiptUser;
    /**
     * The unit of the three Long date values is not set here; they are stored and returned exactly
     * as the caller passes them.
     */
    private Long receiptStartDate;
    private Long receiptEndDate;
    /**
     * finalEndDate is kept apart from receiptEndDate, and nothing in this class derives one from
     * the other.
     */
    private Long finalEndDate;
    private boolean hasTrial;

    // Getters and setters
    public Long getReceiptID() {
        return receiptID;
    }

    public void setReceiptID(Long receiptID) {
        this.receiptID = receiptID;
    }

    public String getReceiptType() {
        return receiptType;
    }

    public void setReceiptType(String receiptType) {
        this.receiptType = receiptType;
    }

    public String getReceiptSKU() {
        return receiptSKU;
    }

    public void setReceiptSKU(String receiptSKU) {
        this.receiptSKU = receiptSKU;
    }

    public String getReceiptToken() {
        return receiptToken;
    }

    public void setReceiptToken(String receiptToken) {
        this.receiptToken = receiptToken;
    }

    public String getReceiptPrice() {
        return receiptPrice;
    }

    public void setReceiptPrice(String receiptPrice) {
        this.receiptPrice = receiptPrice;
    }

    public String getReceiptUser() {
        return receiptUser;
    }

    public void setReceiptUser(String receiptUser) {
        this.receiptUser = receiptUser;
    }

    public Long getReceiptStartDate() {
        return receiptStartDate;
    }

    public void setReceiptStartDate(Long receiptStartDate) {
        this.receiptStartDate = receiptStartDate;
    }

    public Long getReceiptEndDate() {
        return receiptEndDate;
    }

    public void setReceiptEndDate(Long receiptEndDate) {
        this.receiptEndDate = receiptEndDate;
    }

    public void setFinalEndDate(Long finalEndDate) {
        this.finalEndDate = finalEndDate;
    }

    public Long getFinalEndDate() {
        return this.finalEndDate;
    }

    /**
     * This flag is read through hasTrial() and written through setHasTrail.
     */
    public boolean hasTrial() {
        return this.hasTrial;
    }

    public void setHasTrail(boolean trial) {
        this.hasTrial = trial;
    }
}
