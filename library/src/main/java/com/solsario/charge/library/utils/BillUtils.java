/*
 * Validates and decodes payment codes made of a bill ID and a payment ID, each protected by mod-11
 * check digits. makeBill either splits one code or takes the two IDs. It checks the ID pair to
 * derive a price, then checks the bill ID alone to pick a title and set the valid flag. Both
 * checks rest on base11.
 */
package com.solsario.charge.library.utils;

import android.util.Log;

public class BillUtils {

    /**
     * Indexed by the second-to-last digit of the bill ID; the eleven entries cover indices 0 to
     * 10.
     */
    private static String[] titles = {"سایر", "قبض آب", "قبض برق", "قبض گاز", "قبض تلفن ثابت",
            "قبض تلفن همراه", "قبض شهرداری", "سایر", "سایر", "سایر", "سایر"};

    /**
     * Weights digits from the right by 2, 3, 4, 5, 6, 7, repeating, then turns the remainder mod
     * 11 into a check digit. Example: for 123 the sum is 3*2 + 2*3 + 1*4 = 16, 16 mod 11 = 5,
     * giving 6. A remainder of 0 or 1 gives 0.
     */
    private static int base11(String number) {

        int sum = 0;
        int length = number.length();
        int mod;

        for (int i = 0; i < length; i++) {
            sum += Character.getNumericValue(number.charAt(length - i - 1)) * (i % 6 + 2);
        }

        mod = sum % 11;

        if (mod > 1)
            return 11 - mod;
        else
            return 0;
    }

    public boolean isBillValid(String billId, String payId) {
        return validation(billId) && validationBillPayId(billId, payId);
    }

    public static Bill makeBill(String code) {

        String payId;
        String billId;

        // The last 13 characters are the payment ID and the rest is the bill ID, so code needs
        // more than 13 digits. Parsing as a long drops leading zeros, so 0001234 becomes 1234.
        payId = String.valueOf(Long.parseLong(code.substring(code.length() - 13, code.length())));
        billId = String.valueOf(Long.parseLong(code.substring(0, code.length() - 13)));

        return makeBill(billId, payId);
    }

    public static Bill makeBill(String billId, String payId) {

        Bill bill = new Bill();
        bill.setBillId(billId);
        bill.setPayId(payId);
        // Price and validity are decided separately. The flag follows only the bill ID check, so a
        // bill can be valid while its price is 0.
        bill.setValid(false);

        if (validationBillPayId(billId, payId)) {
            // Validate BillId And PayId
            Log.i("bill", "validate ok");
            bill.setPrice(getBillPrice(billId, payId));

        } else {
            // Validate False
            Log.i("bill", "validate false");
            bill.setPrice(0L);
        }

        if (validation(billId)) {
            Log.i("bill", "validation billId ok");
            bill.setTitle(getBillName(billId));
            bill.setValid(true);

        } else {
            // Validate False
            Log.i("bill", "validation billId false");
            bill.setTitle("شناسه قبض ناقص");
        }

        return bill;
    }

    private static boolean validation(String billId) {

        // A bill ID of 9 or fewer characters fails outright; otherwise its last digit must equal
        // base11 of the digits before it.
        if (billId.length() > 9) {

            String number = billId.substring(0, billId.length() - 1);
            Long control = Long.parseLong(String.valueOf(billId.charAt(billId.length() - 1)));

            if (control == base11(number))
                return true;
            else
                return false;

        } else
            return false;
    }

    private static boolean validationBillPayId(String billId, String payId) {

        // The second-to-last digit checks the payment ID without its last two digits. The last
        // digit checks the bill ID joined to the payment ID minus its last digit. Both must match.
        if (payId.length() > 5) {

            String payIDNumber = payId.substring(0, payId.length() - 2);
            Long control = Long.parseLong(String.valueOf(payId.charAt(payId.length() - 2)));

            if (control == base11(payIDNumber)) {

                String ALLNumber = billId + payId.substring(0, payId.length() - 1);
                Long lastcontrol = Long.parseLong(String.valueOf(payId.charAt(payId.length() - 1)));

                if (lastcontrol == base11(ALLNumber))
                    return true;
                else
                    return false;

            } else
                return false;

        } else
            return false;
    }


    private static String getBillName(String billId) {

        try {
            // A character whose numeric value falls outside the table, such as -1 for a non-digit,
            // throws, and the fallback title is returned instead.
            return titles[Character.getNumericValue(billId.charAt(billId.length() - 2))];
        } catch (Exception e) {
            return "اطلاعات ناقص است";
        }
    }

    private static long getBillPrice(String billId, String payId) {

        try {

            if (validationBillPayId(billId, payId))
                if (payId.length() > 5)
                    return Long.parseLong(payId.substring(0, payId.length() - 5) + "000");

            return 0;

        } catch (Exception e) {
            return 0;
        }
    }

}
