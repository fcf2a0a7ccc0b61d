/*
 * Gson model for a config object whose upper-case keys each carry one URL: data, monitor and news
 * JSON, about-screen links, lite and full cache, and the client. Each key maps to its own String
 * field through @SerializedName and has a matching getter; a key missing from the JSON leaves its
 * field null. @Expose only filters fields when the Gson instance is built with
 * excludeFieldsWithoutExposeAnnotation(); otherwise every field is read by its @SerializedName key
 * alone.
 */
package app.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UrlConfig {
    /**
     * Gson matches key names case-sensitively, so a key spelled "url_data" would leave this field
     * null.
     */
    @Expose
    @SerializedName("URL_DATA")
    private String dataUrl;

    @Expose
    @SerializedName("URL_MONITOR_JSON")
    private String monitorJsonUrl;

    @Expose
    @SerializedName("URL_NEWS_JSON")
    private String newsJsonUrl;

    @Expose
    @SerializedName("URL_ABOUT_FORUM")
    private String aboutForumUrl;

    @Expose
    @SerializedName("URL_ABOUT_DONATE")
    private String aboutDonateUrl;

    @Expose
    @SerializedName("URL_ABOUT_GROUP_VK")
    private String aboutGroupVkUrl;

    @Expose
    @SerializedName("URL_ABOUT_GROUP_FREE_VK")
    private String aboutFreeGroupVkUrl;

    @Expose
    @SerializedName("URL_ABOUT_SITE")
    private String aboutSiteUrl;

    /**
     * Lite and full cache URLs come from two separate keys; neither getter falls back to the other
     * when its key is missing.
     */
    @Expose
    @SerializedName("URL_LITE_CACHE")
    private String liteCacheUrl;

    @Expose
    @SerializedName("URL_FULL_CACHE")
    private String fullCacheUrl;

    @Expose
    @SerializedName("URL_CLIENT")
    private String clientUrl;

    public String getAboutFreeGroupVkUrl() {
        return aboutFreeGroupVkUrl;
    }

    public String getFullCacheUrl() {
        return fullCacheUrl;
    }

    public String getLiteCacheUrl() {
        return liteCacheUrl;
    }


    public String getClientUrl() {
        return clientUrl;
    }

    public String getAboutDonateUrl() {
        return aboutDonateUrl;
    }

    public String getAboutForumUrl() {
        return aboutForumUrl;
    }

    public String getAboutGroupVkUrl() {
        return aboutGroupVkUrl;
    }

    public String getAboutSiteUrl() {
        return aboutSiteUrl;
    }

    public String getMonitorJsonUrl() {
        return monitorJsonUrl;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getNewsJsonUrl() {
        return newsJsonUrl;
    }
}
