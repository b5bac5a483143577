/*
 * Holds the fields of one native ad: text, rating, icon and screenshot sizes and URLs, landing
 * targets and tracking URLs. InmobiHelper.fireTrackingUrls reads urlEt8_1 to urlEt8_3, urlEt18 and
 * urlEt120, and a null in any of them means that request is skipped. toString prints every field
 * for logging.
 */
package com.lanvafen.v8launcher.data;

public class InMobiAd 
{
	public String title;
	public String description;
	public String landingUrl;
	public String cta;
	/**
	 * The only numeric field; all sizes and aspect ratios are kept as strings.
	 */
	public double rating;
	public String iconWidth;
	public String iconHeight;
	public String iconUrl;
	public String iconAspectRatio;
	public String screenshotsWidth;
	public String screenshotsHeight;
	public String screenshotsUrl;
	public String screenshotsAspectRatio;
	public String landingPage;
	public String beaconUrl;
	public String urlEt1;
	public String urlEt8_1;
	public String urlEt8_2;
	public String urlEt8_3;
	public String urlEt18;
	public String urlEt120;
	
	/**
	 * Labels use snake-case names such as icon_width, which differ from the field names.
	 */
	@Override
	public String toString() {
		return "InMobiAd [title=" + title + ", description=" + description
				+ ", landingURL=" + landingUrl + ", cta=" + cta + ", rating="
				+ rating + ", icon_width=" + iconWidth + ", icon_height="
				+ iconHeight + ", icon_url=" + iconUrl + ", icon_aspectRatio="
				+ iconAspectRatio + ", screenshots_width=" + screenshotsWidth
				+ ", screenshots_height=" + screenshotsHeight
				+ ", screenshots_url=" + screenshotsUrl
				+ ", screenshots_aspectRatio=" + screenshotsAspectRatio
				+ ", landingPage=" + landingPage + ", beaconUrl=" + beaconUrl
				+ ", url_ET_1=" + urlEt1 + ", url_ET_8_1=" + urlEt8_1
				+ ", url_ET_8_2=" + urlEt8_2 + ", url_ET_8_3=" + urlEt8_3
				+ ", url_ET_18=" + urlEt18 + ", url_ET_120=" + urlEt120 + "]";
	}
	
}
