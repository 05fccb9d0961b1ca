/*
 * Holds what BillUtils.makeBill derives: the two ids, a title, the price in rials and a validity
 * flag. The setters do no checks. The tests show valid can be true while price is 0, when only the
 * pay id's check digit is wrong.
 */
package com.solsario.charge.library.utils;

/**
 * A bill as BillUtils.makeBill reads it from its bill id and pay id.
 */
public class Bill {

    private String billId, payId, title;
    private long price;
    private boolean valid;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getPayId() {
        return payId;
    }

    public void setPayId(String payId) {
        this.payId = payId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
