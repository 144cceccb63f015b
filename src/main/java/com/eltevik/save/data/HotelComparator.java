/*
 * Orders offers by their partner's room count, largest first, and treats a null count as 0. The
 * raw Comparator casts both arguments to Offer, so any other type throws ClassCastException.
 */
package com.eltevik.save.data;

import java.util.Comparator;

public class HotelComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {

        Partner one = ((Offer)lhs).getPartner();
        Partner two = ((Offer)rhs).getPartner();

        Integer lhsValue = one.getNumberOfRooms();
        if (lhsValue == null) {
            lhsValue = 0;
        }

        Integer rhsValue = two.getNumberOfRooms();
        if (rhsValue == null) {
            rhsValue = 0;
        }

        int result = lhsValue.compareTo(rhsValue);
        // Negating the ascending result gives descending order: 120 rooms against 40 gives 1,
        // negated to -1, so 120 sorts first.
        result = result * -1;

        return result;
    }
}
