/*
 * Callback that delivers a loaded supplemental collection with its parent collection id.
 */
package com.valrofen.android.ui.collections;

import com.valrofen.android.managers.collections.EMSCollection;

public interface OnSupplementalLoadedListener {
    public void onSupplementalLoaded(EMSCollection supplemental, Long collectionId);
}
