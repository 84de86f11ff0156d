/*
 * Bundle record that groups products by ID, with its own display fields, built in one constructor
 * call and read through getters. It inherits the purchase state and observer notification of
 * LWInAppProduct. BundleCreatedComparator sorts bundles by parsed creation time, oldest first,
 * which is the reverse of the product comparator.
 */
package com.peldalia.weatherwise.iab.models;

import com.peldalia.weatherwise.iab.SkuDetails;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class LWProductBundle extends LWInAppProduct {

    private String name;
    private String description;
    private String backgroundImageURL;
    private JSONObject extras;
    /**
     * IDs of the bundled products; the array is stored and returned exactly as passed in.
     */
    private int[] productIDs;
    private boolean forSale;
    private boolean isFeatured;
    private String featuredImageURL;
    private Integer ownerID;
    private String createdAt;

    public LWProductBundle(int id, String name, String description, String backgroundImageURL, JSONObject extras, int[] productIDs, boolean forSale, boolean isFeatured, String featuredImageURL, Integer ownerID, String createdAt, String productIdentifier, SkuDetails skuDetails) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.backgroundImageURL = backgroundImageURL;
        this.extras = extras;
        this.productIDs = productIDs;
        this.forSale = forSale;
        this.isFeatured = isFeatured;
        this.featuredImageURL = featuredImageURL;
        this.ownerID = ownerID;
        this.productIdentifier = productIdentifier;
        this.createdAt = createdAt;
        this.skuDetails = skuDetails;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getBackgroundImageURL()
    {
        return backgroundImageURL;
    }

    public JSONObject getExtras()
    {
        return extras;
    }

    public int[] getProductIDs()
    {
        return productIDs;
    }

    public boolean isForSale()
    {
        return forSale;
    }

    public boolean isFeatured()
    {
        return isFeatured;
    }

    public String getFeaturedImageURL()
    {
        return featuredImageURL;
    }

    public Integer getOwnerID()
    {
        return ownerID;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public static class BundleCreatedComparator implements Comparator<LWProductBundle> {
        @Override
        public int compare(LWProductBundle lhs, LWProductBundle rhs) {
            Date lDate;
            Date rDate;
            try {
                lDate = CREATED_DATE_FORMAT.parse(lhs.getCreatedAt());
                rDate = CREATED_DATE_FORMAT.parse(rhs.getCreatedAt());
            }
            catch (ParseException e) {
                e.printStackTrace();
                // A bundle with an unparseable createdAt compares equal to the other bundle, so
                // the sort decides their order.
                return 0;
            }
            // The earlier date sorts first; for example, a bundle created in January comes before
            // one created in March.
            return lDate.compareTo(rDate);
        }
    }
}
