/*
 * Keeps built list items and their collection in memory, keyed by collection id. Freshness is
 * tracked by an EMSRefreshableObject created with the cache's maxAge. setPov adds an entry or
 * renews its freshness. getItems returns null when an entry is missing or expired, while
 * getCollection returns the stored collection whatever its age.
 */
package com.valrofen.android.managers.collections;

import com.valrofen.android.managers.EMSRefreshableObject;
import com.valrofen.android.ui.collections.EMPListItemBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EMSPovCache {

    private int maxAge;
    private Map<Long, PovEntry> longEntries;

    public EMSPovCache(int maxAge) {

        this.longEntries = new HashMap<Long, PovEntry>();

        this.maxAge = maxAge;
    }

    public void clear() {

        longEntries.clear();
    }

    public void setPov(Long collectionId, ArrayList<EMPListItemBase> itemBases, EMSCollection collection) {

        // A new freshness object is made on every call, keyed by the id's string form. A null
        // collectionId throws here.
        EMSRefreshableObject cache = new EMSRefreshableObject(maxAge, collectionId.toString());

        // Only the first call for an id stores the items and collection. Later calls just renew
        // the freshness object and leave the stored items and collection as they were.
        if (!longEntries.containsKey(collectionId)) {
            PovEntry povCache = new PovEntry(cache, collectionId, itemBases, collection);
            longEntries.put(collectionId, povCache);
        } else {

            PovEntry povCache = longEntries.get(collectionId);
            povCache.setCacheKey(cache);
        }
    }

    /**
     * Returns null both for an unknown id and for an expired entry, so callers cannot tell the two
     * apart.
     */
    public ArrayList<EMPListItemBase> getItems(Long tag) {

        ArrayList<EMPListItemBase> result = null;
        if (longEntries.containsKey(tag)) {

            if (longEntries.get(tag).isExpired()) {

                result = null;
            } else {

                result = longEntries.get(tag).getItemBases();
            }
        }

        return result;
    }

    /**
     * Ignores expiry, so a collection can still be returned after getItems has started returning
     * null for the same id.
     */
    public EMSCollection getCollection(Long tag) {

        EMSCollection result = null;
        if (longEntries.containsKey(tag)) {

            result = longEntries.get(tag).getCollection();
        }

        return result;
    }

    private class PovEntry {

        private EMSRefreshableObject cacheKey;
        private Long collectionId;
        private ArrayList<EMPListItemBase> itemBases;
        private EMSCollection collection;

        private PovEntry(EMSRefreshableObject cacheKey, Long collectionId, ArrayList<EMPListItemBase> itemBases, EMSCollection collection) {
            this.cacheKey = cacheKey;
            this.collectionId = collectionId;
            this.itemBases = itemBases;
            this.collection = collection;
        }

        public EMSCollection getCollection() {
            return collection;
        }

        public void setCollection(EMSCollection collection) {
            this.collection = collection;
        }

        public ArrayList<EMPListItemBase> getItemBases() {
            return itemBases;
        }

        public void setItemBases(ArrayList<EMPListItemBase> itemBases) {
            this.itemBases = itemBases;
        }

        public Long getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(Long collectionId) {
            this.collectionId = collectionId;
        }

        public EMSRefreshableObject getCacheKey() {
            return cacheKey;
        }

        /**
         * An entry with no freshness object is never treated as expired.
         */
        public boolean isExpired() {

            boolean result = false;
            if (cacheKey != null) {

                result = cacheKey.isExpired();
            }

            return result;
        }

        public void setCacheKey(EMSRefreshableObject cacheKey) {
            this.cacheKey = cacheKey;
        }
    }
}
