/*
 * Reports the outcome of loading one resource as a success flag, a collection id and one of four
 * resource types. The constructor sets all three, and each stays mutable through its setter.
 */
package com.valrofen.android.events;

public class ResourceLoadEvent {

    /**
     * Each type stores its own integer code, which getCode returns: Page 0, SupplementalShops 1,
     * SupplementalCategories 2 and Config 3. Because the code is stored rather than taken from
     * ordinal(), reordering the constants would not change any code.
     */
    public enum ResourceType {
        Page(0),
        SupplementalShops(1),
        SupplementalCategories(2),
        Config(3);

        private int value;

        ResourceType(int value) {
            this.value = value;
        }

        public int getCode() {
            return value;
        }
    }

    private boolean success;
    private long collectionId;
    private ResourceType resourceType;

    public long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(long collectionId) {
        this.collectionId = collectionId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * The id argument is stored as collectionId, paired with the outcome and the kind of resource
     * loaded.
     */
    public ResourceLoadEvent(boolean success, long id, ResourceType type) {
        this.success = success;
        collectionId = id;
        this.resourceType = type;
    }

}
