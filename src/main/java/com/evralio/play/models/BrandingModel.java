/*
 * Branding image URLs from the panel reply; both getters return an empty string instead of null
 * when a key is missing.
 */
package com.evralio.play.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BrandingModel implements Serializable {
    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("background_url")
    private String backgroundUrl;

    public String getLogoUrl() { return logoUrl != null ? logoUrl : ""; }
    public String getBackgroundUrl() { return backgroundUrl != null ? backgroundUrl : ""; }
}
