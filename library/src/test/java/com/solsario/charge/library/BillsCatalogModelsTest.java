/*
 * Checks bill parsing, the offline internet package catalog and Parcel round trips of the models,
 * using activity and UNKNOWN_MARKET inherited from HostAppTestBase. InternetPackUtils keeps its
 * packages in a static cache that outlives each test, so the test that empties the cache restores
 * the built-in list in a finally block.
 */
package com.solsario.charge.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.solsario.charge.library.models.Antivirus;
import com.solsario.charge.library.models.AntivirusGroup;
import com.solsario.charge.library.models.Credit;
import com.solsario.charge.library.models.CreditReport;
import com.solsario.charge.library.models.InternetPackage;
import com.solsario.charge.library.models.InternetPackageGroup;
import com.solsario.charge.library.models.InternetPackageOperator;
import com.solsario.charge.library.utils.Bill;
import com.solsario.charge.library.utils.BillUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillsCatalogModelsTest extends HostAppTestBase {

    // An electricity bill (type digit 2) of 45,000 rials, with all three check digits right.
    private static final String BILL_ID = "1234567890125", PAY_ID = "4550329";

    @Test
    public void validBillHasItsTypeAndPrice() {
        Bill bill = BillUtils.makeBill(BILL_ID, PAY_ID);
        assertTrue(bill.isValid());
        assertEquals("قبض برق", bill.getTitle());
        assertEquals(45000L, bill.getPrice());
        // isBillValid is an instance method and, unlike isValid, also checks the pay id, as the
        // next test shows.
        assertTrue(new BillUtils().isBillValid(BILL_ID, PAY_ID));
    }

    @Test
    public void billCheckDigitsAndLengthsAreEnforced() {
        // Changing the last bill id digit from 5 to 4 breaks its check digit, so the bill is
        // marked invalid under the incomplete-bill-id title.
        Bill wrongBillCheck = BillUtils.makeBill("1234567890124", PAY_ID);
        assertFalse(wrongBillCheck.isValid());
        assertEquals("شناسه قبض ناقص", wrongBillCheck.getTitle());

        // A wrong pay id check digit still leaves isValid true but sets the price to 0; only
        // isBillValid rejects the pair.
        Bill wrongPayCheck = BillUtils.makeBill(BILL_ID, "4550328");
        assertTrue(wrongPayCheck.isValid());
        assertEquals(0L, wrongPayCheck.getPrice());
        assertFalse(new BillUtils().isBillValid(BILL_ID, "4550328"));

        assertFalse(BillUtils.makeBill("123456785", PAY_ID).isValid());
    }

    @Test
    public void billCodeSplitsIntoBillIdAndPayId() {
        // 26 digits: the 13-digit bill id, then the pay id padded on the left to 13 with six
        // zeros; getPayId returns it without that padding.
        Bill bill = BillUtils.makeBill(BILL_ID + "000000" + PAY_ID);
        assertEquals(BILL_ID, bill.getBillId());
        assertEquals(PAY_ID, bill.getPayId());
        assertEquals(45000L, bill.getPrice());
    }

    @Test
    public void offlineCatalogListsEachKindFromTheBuiltInList() {
        // The counts hold only while nothing is stored under internet_packages, because getAll
        // reads storage before it falls back to the built-in list.
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        // 11 day, 12 week and 34 month entries make up all 57, so each entry has one of the three
        // categories; the 21 combos are counted within those.
        assertEquals(57, InternetPackUtils.getAll().size());
        assertCategory(InternetPackUtils.getDailyPackages(), "day", 11);
        assertCategory(InternetPackUtils.getWeeklyPackages(), "week", 12);
        assertCategory(InternetPackUtils.getMonthlyPackages(), "month", 34);
        List<InternetPackage> combos = InternetPackUtils.getComboPackages();
        assertEquals(21, combos.size());
        for (InternetPackage pack : combos)
            assertTrue(pack.isCombo());
        // The filters keep the list's order, so the first daily package is the first entry, id
        // 5038.
        assertEquals(5038, InternetPackUtils.getDailyPackages().get(0).getId());
    }

    @Test
    public void lookupsInAMalformedStoredListFindNothing() throws Exception {
        SayanCharge.initialize(activity, UNKNOWN_MARKET);
        Field packs = InternetPackUtils.class.getDeclaredField("packs");
        packs.setAccessible(true);
        // Clearing the cache forces the next lookup to call getAll against the stored value.
        packs.set(null, null);
        // This has no data array, so getJSONArray throws before any entry is read, and because
        // packs is null the catch sets it to the empty list.
        StorageUtils.storeString("internet_packages", "{\"error\":false}");
        try {
            assertTrue(InternetPackUtils.getComboPackages().isEmpty());
            assertNull(InternetPackUtils.getPackageById(5038));
        } finally {
            // Removing the stored value and calling getAll refills the cache from the built-in
            // list for the tests that run later.
            StorageUtils.remove("internet_packages");
            InternetPackUtils.getAll();
        }
    }

    private static void assertCategory(List<InternetPackage> packs, String category, int count) {
        assertEquals(count, packs.size());
        for (InternetPackage pack : packs)
            assertEquals(category, pack.getCategory());
    }

    @Test
    public void modelsReadBackFromAParcelAsWritten() throws Exception {
        // The package is nested in a group and the group in an operator, so one round trip of the
        // operator covers all three parsers and parcel writers.
        JSONObject pack = new JSONObject().put("id", 5038).put("name", "20 MB").put("price", 5450).put("days", 1)
                .put("category", "day").put("isCombo", true);
        JSONObject group = new JSONObject().put("p_name", "Daily").put("items", new JSONArray().put(pack))
                .put("operator_name", "Irancell").put("operator_id", 1);
        InternetPackageOperator operator = roundTrip(new InternetPackageOperator(new JSONObject().put("name", "Irancell")
                .put("categories", new JSONArray().put(group)).put("logo_url", "/mtn.png").put("id", 1)),
                InternetPackageOperator.CREATOR);
        assertEquals("Irancell", operator.getName());
        assertEquals("/mtn.png", operator.getLogoUrl());
        assertEquals(1, operator.getId());
        InternetPackageGroup readGroup = operator.getCategories().get(0);
        assertEquals("Daily", readGroup.getTitle());
        assertEquals("Irancell", readGroup.getOperatorName());
        assertEquals(1, readGroup.getOperatorId());
        InternetPackage readPack = readGroup.getPackages().get(0);
        assertEquals(Arrays.asList(5038, "20 MB", 5450, 1, "day", true), Arrays.asList(readPack.getId(),
                readPack.getName(), readPack.getPrice(), readPack.getDays(), readPack.getCategory(), readPack.isCombo()));

        JSONObject av = new JSONObject().put("id", 2).put("title", "6 months").put("price", 90000).put("duration", "6")
                .put("logo_url", "/av.png").put("description", "one user");
        AntivirusGroup avGroup = roundTrip(new AntivirusGroup(new JSONObject().put("title", "Antivirus")
                .put("logo_url", "/g.png").put("items", new JSONArray().put(av))), AntivirusGroup.CREATOR);
        assertEquals("Antivirus", avGroup.getTitle());
        assertEquals("/g.png", avGroup.getLogoUrl());
        Antivirus readAv = avGroup.getList().get(0);
        assertEquals(Arrays.asList(2, "6 months", 90000, "6", "/av.png", "one user"), Arrays.asList(readAv.getId(),
                readAv.getTitle(), readAv.getPrice(), readAv.getDuration(), readAv.getLogoUrl(), readAv.getDescription()));

        // Credit writes nothing to the parcel, so only the page count and the number of records
        // can be checked.
        CreditReport report = roundTrip(new CreditReport(3, Arrays.asList(new Credit(), new Credit())),
                CreditReport.CREATOR);
        assertEquals(3, report.getTotalPages());
        assertEquals(2, report.getRecords().size());
    }

    private static <T extends Parcelable> T roundTrip(T model, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        // Rewinds to the start; without this the creator would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }
}
