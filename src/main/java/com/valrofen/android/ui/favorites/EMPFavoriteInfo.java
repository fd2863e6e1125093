/*
 * Holds one favorite as a serializable bean (a numeric id, a boolean flag, a favorite type and a
 * UUID reference key) that Jackson binds through the annotated getters. Unknown JSON properties go
 * to a no-op any-setter, so extra fields in a response do not stop deserialization. Identity is
 * the id alone: equals compares ids and toString prints just the id.
 */
package com.valrofen.android.ui.favorites;

import com.valrofen.android.managers.favorites.EMSFavoriteType;

import java.io.Serializable;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 
 * A favorite.
 * 
 */
public class EMPFavoriteInfo implements Serializable
{
    /**
     * Java serialization compares this value when reading a stored object back, so it must stay
     * fixed for older serialized forms to load.
     */
    static final long serialVersionUID = 984938471223650382L;

    private long id;

    private boolean flag;

    private EMSFavoriteType favoriteType;

    @JsonProperty("id")
    public Long getId()
    {
        return id;
    }

    /**
     * The Long is unboxed into a primitive field, so passing null throws a NullPointerException.
     */
    public void setId(Long id)
    {
        this.id = id;
    }

    @JsonProperty("flag")
    public boolean getFlag()
    {
        return flag;
    }

    public void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    @JsonProperty("favoriteType")
    public EMSFavoriteType getFavoriteType()
    {
        return favoriteType;
    }

    public void setFavoriteType(EMSFavoriteType favoriteType)
    {
        this.favoriteType = favoriteType;
    }

    private UUID referenceKey;
    
    public UUID getReferenceKey() {
		return referenceKey;
	}

	public void setReferenceKey(UUID referenceKey) {
		this.referenceKey = referenceKey;
	}

    public EMPFavoriteInfo()
    {
        super();
    }

    public EMPFavoriteInfo(long id, boolean flag, EMSFavoriteType favoriteType, UUID referenceKey)
    {
        this.id = id;
        this.flag = flag;
        this.favoriteType = favoriteType;
        this.referenceKey = referenceKey;
    }

    /**
     * 
     * Ignores unknown JSON properties.
     * @param key
     * @param value
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value)
    {
        // Nothing.
    }

    /**
     * Prints only the id, so an info with id 42 prints as "42" whatever its flag or type.
     */
    @Override
    public String toString()
    {
        return Long.toString(id);
    }

    @Override
    public boolean equals(Object o)
    {
        // Two infos with the same id are equal even if their flag, type or reference key differ.
        return ((o instanceof EMPFavoriteInfo) ? ((EMPFavoriteInfo) o).getId().equals(this.getId()) : false);
    }
    
    /**
     * Callback with no arguments, signalled when a favorite has been set.
     */
    public interface OnSetFavoriteListener
    {
        public void onSetFavoriteUpdate();
    }
    
    private OnSetFavoriteListener mSetFavoriteListener;
}
