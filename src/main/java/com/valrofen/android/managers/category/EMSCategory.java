/*
 * Holds one category as read from the server's JSON, with the capitalised field names bound
 * through @JsonProperty on the getters. The id is what a child's parentId refers to. handleUnknown
 * accepts and drops every unmapped property, so extra server fields do not stop parsing.
 */
package com.valrofen.android.managers.category;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A category of the catalogue or of one shop. Roots have no parent id.
 */
public class EMSCategory implements Serializable {

    static final long serialVersionUID = 518270736401729346L;

    private Long id;
    private Long parentId;
    private String name;
    private String displayName;
    /**
     * Position of the category; stays null when the server sends no Order.
     */
    private Integer order;

    public EMSCategory() {
    }

    public EMSCategory(Long id) {
        this.id = id;
    }

    /**
     * Leaves displayName null, so screens built from this object show the name.
     */
    public EMSCategory(Long id, Long parentId, String name, Integer order) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.order = order;
    }

    @JsonProperty("Id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("ParentId")
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    @JsonProperty("Name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null when the server gives none; the screens then show the name.
     */
    @JsonProperty("DisplayName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @JsonProperty("Order")
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
}
