package com.valrofen.android.managers.collections;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * An entry of a collection item's "items" grid. The app reads none of its fields.
 */
public class EMSCollectionGridItem implements Serializable {

    static final long serialVersionUID = 328847160913357720L;

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
}
