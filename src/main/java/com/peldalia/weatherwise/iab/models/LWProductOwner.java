/*
 * Record for a product owner, with a flag marking artists and the IDs of the products and bundles
 * it owns, all set once in the constructor. OwnerCreatedComparator orders owners by creation time,
 * oldest first.
 */
package com.peldalia.weatherwise.iab.models;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

public class LWProductOwner {

    private int id;
    private String name;
    private String thumbnailURL;
    private String websiteURL;
    private boolean artist;
    private int[] productIDs;
    private int[] bundleIDs;
    private boolean isFeatured;
    private String createdAt;

    public LWProductOwner(int id, String name, String thumbnailURL, String websiteURL, boolean artist, int[] productIDs, int[] bundleIDs, boolean isFeatured, String createdAt) {
        this.id = id;
        this.name = name;
        this.thumbnailURL = thumbnailURL;
        this.websiteURL = websiteURL;
        this.artist = artist;
        this.productIDs = productIDs;
        this.bundleIDs = bundleIDs;
        this.isFeatured = isFeatured;
        this.createdAt = createdAt;
    }

    public int getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getThumbnailURL()
    {
        return thumbnailURL;
    }

    public String getWebsiteURL()
    {
        return websiteURL;
    }

    public boolean isArtist()
    {
        return artist;
    }

    public int[] getProductIDs()
    {
        return productIDs;
    }

    public int[] getBundleIDs()
    {
        return bundleIDs;
    }

    public boolean isFeatured()
    {
        return isFeatured;
    }

    public String getCreatedAt()
    {
        return createdAt;
    }

    public static class OwnerCreatedComparator implements Comparator<LWProductOwner> {
        @Override
        public int compare(LWProductOwner lhs, LWProductOwner rhs) {
            Date lDate;
            Date rDate;
            try {
                // Uses the date format declared on LWInAppProduct, since this class does not
                // extend it.
                lDate = LWInAppProduct.CREATED_DATE_FORMAT.parse(lhs.getCreatedAt());
                rDate = LWInAppProduct.CREATED_DATE_FORMAT.parse(rhs.getCreatedAt());
            }
            catch (ParseException e) {
                e.printStackTrace();
                // A parse failure prints the stack trace and treats the pair as equal.
                return 0;
            }
            return lDate.compareTo(rDate);
        }
    }
}
