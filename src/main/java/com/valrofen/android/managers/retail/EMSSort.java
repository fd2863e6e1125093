/*
 * Sort choices that carry no data of their own; EMSShop declares a field of this type.
 */
package com.valrofen.android.managers.retail;

public enum EMSSort {
    EMSSortNone,
    EMSSortMostRelevant,
    EMSSortLowest,
    EMSSortHighest,
    EMSSortNewest,
    EMSSortOldest,
    EMSSortAZ,
    EMSSortZA;
}
