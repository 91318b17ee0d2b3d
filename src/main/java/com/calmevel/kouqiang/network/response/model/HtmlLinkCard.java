/*
 * Holds a link preview's title, description, site name, URL and thumbnail URL.
 */
package com.calmevel.kouqiang.network.response.model;

public class HtmlLinkCard {

    public String title;
    public String description;
    public String siteName;
    public String url;
    public String thumbUrl;

    /**
     * Builds a debug string with each field in single quotes; null fields print as the text null,
     * e.g. title='null'.
     */
    @Override
    public String toString() {
        return "HtmlLinkCard{" +
                "title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", siteName='" + siteName + '\'' +
                ", url='" + url + '\'' +
                ", thumbUrl='" + thumbUrl + '\'' +
                '}';
    }
}
