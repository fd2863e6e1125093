/*
 * JSON-mapped shape of a collection: three lists of collection items and one hero item. Keys
 * without a matching property are ignored through the any-setter.
 */
package com.valrofen.android.managers.collections;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSCollection implements Serializable {

    static final long serialVersionUID = 869123615898170382L;

    private List<EMSCollectionItem> main;
    private List<EMSCollectionItem> featured;
    private List<EMSCollectionItem> categories;
    private EMSCollectionItem hero;

    /**
     * The main list is read from the JSON key "extras", not "main".
     */
    @JsonProperty("extras")
    public List<EMSCollectionItem> getMain() {
        return main;
    }

    public void setMain(List<EMSCollectionItem> main) {
        this.main = main;
    }

    @JsonProperty("featured")
    public List<EMSCollectionItem> getFeatured() {
        return featured;
    }

    public void setFeatured(List<EMSCollectionItem> supplemental) {
        this.featured = supplemental;
    }

    /**
     * Holds collection items, not EMSCategory objects like the category manager's type.
     */
    @JsonProperty("categories")
    public List<EMSCollectionItem> getCategories() {
        return categories;
    }

    public void setCategories(List<EMSCollectionItem> categories) {
        this.categories = categories;
    }

    @JsonProperty("hero")
    public EMSCollectionItem getHero() {
        return hero;
    }

    public void setHero(EMSCollectionItem hero) {
        this.hero = hero;
    }

    /**
     * Discards unrecognised keys, so new server fields do not break parsing.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
}
