package billing;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which can't be had here. Every purchase is
 * answered unpaid, unless a test's own call has set it paid.
 */
public class BillingStandIn {

    private static boolean paid = false;

    /** For tests only. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /** Asks for the purchase of the full widget; true only when it was paid. */
    public static boolean purchase(Context context) {
        return paid;
    }
}
