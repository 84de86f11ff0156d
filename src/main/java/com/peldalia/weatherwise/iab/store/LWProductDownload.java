/*
 * Holds the result of a product download request: whether it succeeded, the product it concerns,
 * the download URL and an error message. All four are fixed by the constructor and only read back
 * through getters.
 */
package com.peldalia.weatherwise.iab.store;

import com.peldalia.weatherwise.iab.models.LWProduct;

public class LWProductDownload {

    private boolean success;
    private LWProduct product;
    private String downloadURL;
    private String errorMessage;

    public LWProductDownload(boolean success, LWProduct product, String downloadURL, String errorMessage) {
        this.success = success;
        this.product = product;
        this.downloadURL = downloadURL;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccessful() {
        return success;
    }

    public LWProduct getProduct() {
        return product;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
