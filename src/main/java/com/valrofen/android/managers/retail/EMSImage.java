/*
 * Jackson-mapped image record whose setters are bound to capitalized JSON names. The Default flag
 * is kept as an int, and handleUnknown absorbs every other property so unlisted fields don't stop
 * parsing.
 */
package com.valrofen.android.managers.retail;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The Image object stores the ProcessedUrl (and other stuff)
 * 
 */
public class EMSImage implements Serializable {

	static final long serialVersionUID = 124447558653650382L;
    private int defaultImage;
    private String processedUrl;
    private String thumbnailUrl;

    /* Accesseurs JSON */
    @JsonProperty("Default")
    public void setDefaultImage(int defaultImage) {
        this.defaultImage = defaultImage;
    }

    /**
     * Only exactly 1 counts as default; for example 0, -1 or 2 all give false.
     */
    public boolean isDefaultImage() {
        return defaultImage == 1;
    }

    @JsonProperty("ProcessedUrl")
    public void setProcessedUrl(String processedUrl) {
        this.processedUrl = processedUrl;
    }

    public String getProcessedUrl() {
        return processedUrl;
    }
    
    @JsonProperty("ThumbnailUrl")
    public void setThumbnailUrl(String thumbnailUrl){
    	this.thumbnailUrl = thumbnailUrl;
    }
    
    public String getThumbnailUrl(){
    	return thumbnailUrl;
    }

    /**
     * Receives each JSON property with no matching setter and discards both its key and its value.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
}
