/*
 * Holds the category list read from a JSON response under the key "Categories", ignoring any other
 * keys. The static extractCategories keeps only the categories whose parent id equals a given id.
 */
package com.valrofen.android.managers.category;

import com.rennozo.android.log.RennozoLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

public class EMSCategories implements Serializable {

    static final long serialVersionUID = 932569884723650382L;
    private List<EMSCategory> categories;

    @JsonProperty("Categories")
    public List<EMSCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<EMSCategory> categories) {
        this.categories = categories;
    }

    /**
     * Swallows every JSON key without a matching property, so extra fields in a response do not
     * stop deserialization.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }

    /**
     * Example: for parentId 5 and parent ids 5, 7, 5 it returns the first and third, in input
     * order. An empty input gives an empty list.
     */
    public static List<EMSCategory> extractCategories(Long parentId, List<EMSCategory> exCategories) {

        RennozoLog.d(EMSCategories.class.getSimpleName(), "extractCategories", "parentId=" + parentId);

        ArrayList<EMSCategory> categories = new ArrayList<EMSCategory>();
        for (EMSCategory category : exCategories) {
            // A category whose getParentId() is null makes this call throw a NullPointerException.
            if (category.getParentId().equals(parentId)) {
                categories.add(category);
            }
        }
        return categories;

    }
}
