package com.eltevik.save.data;

import java.util.Comparator;

/**
 * Sorts by partner display order ascending. Partners with no order go after those with one, and
 * ties fall back to partner name.
 */
public class OfferComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {

        Offer one = ((Offer)lhs);
        Offer two = ((Offer)rhs);

        Integer oneOrder = one.getPartner().getDisplayOrder();
        Integer twoOrder = two.getPartner().getDisplayOrder();

        int result = 0;
        if ((oneOrder != null) && (twoOrder != null)) {

            // If both have display order values, compare those
            result = oneOrder.compareTo(twoOrder);
        } else {

            // Otherwise, push the one with a non-null value to the top
            if (oneOrder == null) {
                // Example: one has no order and two has 5, giving +1, so one sorts later. When
                // both lack an order, +1 and -1 cancel to 0.
                result++;
            }
            if (twoOrder == null) {
                result--;
            }
        }

        // If neither have display order values, or the result is 0, compare by name
        if (result == 0) {
            String oneName = one.getPartner().getName();
            String twoName = two.getPartner().getName();
            // Partner names must be non-null for this comparison.
            result = oneName.compareTo(twoName);
        }

        return result;
    }
}
