/*
 * Builds image-request URLs by appending a fixed query string that asks for max-mode JPEG output
 * at the stored width and quality and, unless useOnlyWidth is set, the stored height. The
 * constructors chain down to the four-argument one, which makes useOnlyWidth default to false and
 * quality default to 90.
 */
package com.valrofen.android.managers.image;

public class EMSImageSizer {

	private int height, width;
	private boolean useOnlyWidth;
	private int quality;
	
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public boolean isUseOnlyWidth() {
		return useOnlyWidth;
	}

	public void setUseOnlyWidth(boolean useOnlyWidth) {
		this.useOnlyWidth = useOnlyWidth;
	}

	public EMSImageSizer(int width, int height) {
		this(width, height, false);
	}
	
	public EMSImageSizer(int width, int height, boolean useOnlyWidth) {
		this(width, height, useOnlyWidth, 90);
	}
	
	public EMSImageSizer(int width, int height, boolean useOnlyWidth, int quality) {
		this.height = height;
		this.width = width;
		this.useOnlyWidth = useOnlyWidth;
		this.quality = quality;
	}

	public String qualifyUrl(String url) {
		
		String finalUrl;
		
		// For url "u" with width 300, height 200, quality 90 and useOnlyWidth false, this yields
		// "u?mode=max&format=jpg&width=300&quality=90&height=200". With useOnlyWidth true, the
		// height part is dropped.
		finalUrl = url + "?mode=max&format=jpg&width=" + width + "&quality=" + quality + (useOnlyWidth?"":"&height="+height);
		
		return finalUrl;
		
	}
	
	/**
	 * Same as the one-argument form, except the quality argument replaces the stored quality for
	 * this call only and the field is left unchanged.
	 */
	public String qualifyUrl(String url, int quality) {
		
		String finalUrl;
		
		finalUrl = url + "?mode=max&format=jpg&width=" + width + "&quality=" + quality + (useOnlyWidth?"":"&height="+height);
		
		return finalUrl;
		
	}
	
}
