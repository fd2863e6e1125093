/*
 * Holds the origin address a product ships from, read from JSON through getters whose
 * @JsonProperty names match the capitalized keys. Keys with no matching property are skipped. The
 * address parts stay plain strings with no validation or formatting, while the two timestamps are
 * EMSDate objects rather than raw text.
 */
package com.valrofen.android.managers.retail;

import com.valrofen.android.managers.EMSDate;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties( ignoreUnknown = true )
public class EMSShipsFrom implements Serializable {
    static final long serialVersionUID = 861926345821823234L;

    private String Address;
    private String City;
    private String State;
    /**
     * Zip is a String, so leading zeros and non-numeric postal codes are kept as given.
     */
    private String Zip;
    private String Country;
    /**
     * The two dates are read as EMSDate objects, unlike the plain strings used for the same keys
     * in EMSShippingOption.
     */
    private EMSDate CreateDate;
    private EMSDate ModifiedDate;

    @JsonProperty("Address")
    public String getAddress() {
        return Address;
    }

    public void setAddress( String address ) {
        Address = address;
    }

    @JsonProperty("City")
    public String getCity() {
        return City;
    }

    public void setCity( String city ) {
        City = city;
    }

    @JsonProperty("State")
    public String getState() {
        return State;
    }

    public void setState( String state ) {
        State = state;
    }

    @JsonProperty("Zip")
    public String getZip() {
        return Zip;
    }

    public void setZip( String zip ) {
        Zip = zip;
    }

    @JsonProperty("Country")
    public String getCountry() {
        return Country;
    }

    public void setCountry( String country ) {
        Country = country;
    }

    @JsonProperty("CreateDate")
    public EMSDate getCreateDate() {
        return CreateDate;
    }

    public void setCreateDate( EMSDate createDate ) {
        CreateDate = createDate;
    }

    @JsonProperty("ModifiedDate")
    public EMSDate getModifiedDate() {
        return ModifiedDate;
    }

    public void setModifiedDate( EMSDate modifiedDate ) {
        ModifiedDate = modifiedDate;
    }
}
