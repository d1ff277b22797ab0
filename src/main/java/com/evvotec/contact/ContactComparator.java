package com.evvotec.contact;

import java.util.Comparator;

public class ContactComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact o1, Contact o2) {
        // Names must be non-null and non-empty, or charAt throws.
        String s1 = o1.getmName().charAt(0) + "";
        String s2 = o2.getmName().charAt(0) + "";

        // The hash of a one-character string is that character's code
        int i1 = s1.toUpperCase().hashCode();
        int i2 = s2.toUpperCase().hashCode();

        boolean b1, b2;

        // Only the upper-cased first character is compared, so case is ignored and later
        // characters never break ties.
        if (i1 >= "A".hashCode() && i1 <= "Z".hashCode()) {
            b1 = false;
        } else {
            b1 = true;
        }

        // Within one group the order is descending: 'b' (66) against 'A' (65) gives 65 - 66 = -1,
        // so 'b' sorts first.
        if (i2 >= "A".hashCode() && i2 <= "Z".hashCode()){
            b2 = false;
        } else {
            b2 = true;
        }

        // Names starting with a letter come before all others
        return b1 && !b2 ? 1 : !b1 && b2 ? -1 : i2 - i1;
    }
}
