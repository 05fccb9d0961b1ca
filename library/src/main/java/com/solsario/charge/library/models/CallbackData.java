/*
 * Holds the outcome of one operation as values fixed at construction. There are no setters, so
 * every getter returns exactly what the constructor was given.
 */
package com.solsario.charge.library.models;

public class CallbackData {

    /**
     * Result flag, read through isSuccessful rather than a getter named after the field.
     */
    private boolean status;//success or fail
    private String message;
    private String transactionId;
    private String price;
    private String phoneNumber;
    private int type;
    private String productName;
    private String pinCode;
    private String serial;
    private int credit;

    /**
     * Arguments are stored as passed with no checks, so any of the String fields may be null and
     * the two ints may hold any value, zero included.
     */
    public CallbackData(boolean status, String message, String transactionId, String price, String phoneNumber,
                        int type, String productName, String pinCode, String serial, int credit) {

        this.status = status;
        this.message = message;
        this.transactionId = transactionId;
        this.price = price;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.productName = productName;
        this.pinCode = pinCode;
        this.serial = serial;
        this.credit = credit;
    }

    public boolean isSuccessful() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getPrice() {
        return price;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public int getType() {
        return type;
    }

    public String getProductName() {
        return productName;
    }

    public String getPinCode() {
        return pinCode;
    }

    public String getSerial() {
        return serial;
    }

    public int getCredit() {
        return credit;
    }
}
