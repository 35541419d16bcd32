/*
 * Holds one media resource: its URI, size, bitrate, resolution and import URI. The size text
 * becomes a byte count, the resolution text becomes width and height, and the import URI gives a
 * type code. The constructor runs each raw string through its setter, so the parsed fields are set
 * once it returns. compareTo hands off to compareByPriority so that sorting puts preferred
 * resources first. Its argument must be a MediaResource, or the cast throws.
 */
package org.syvorix.metadata;

import java.io.Serializable;

public class MediaResource  implements Serializable,Comparable{
    private String bitrate;
    private long sizeBytes;
    private String sizeText;
    private String uri;
    private String resolutionText;
    private int width;
    private int height;
    private String importUri;
    /**
     * Positions of the width and height parts in the split resolution text.
     */
    public final int firstIndex=0;
	public final int secondIndex=1;
    private final String logTag = "ResItem";
    private int mediaType;
    public MediaResource(String uri, String size, String bitrate,
                         String resolution, String importUri) {
        super();
        this.setUri(uri);
        this.setSizeText(size);
        this.setBitrate(bitrate);
        this.setResolution(resolution);
        this.setImportUri(importUri);
        this.updateMediaType(importUri);

    }


    /**
     * Sorts by type code ascending, so image resources (code 0) come before others (code 1). Ties
     * go to the larger width, then the larger height, then the larger size. For example, comparing
     * a 1280-wide resource with a 1920-wide one gives 1920 - 1280 = 640 > 0, so the 1920-wide one
     * sorts first.
     */
    public int compareByPriority(MediaResource media){
        int result;
        result=getMediaType()-media.getMediaType();
        if(result==0){
            result = media.getWidth() - this.getWidth();
            if(result==0) {
                result = media.getHeight() - this.getHeight();
                if(result==0){
                    result = (int) (media.getSize()-this.getSize());
                }
            }
        }
        return result;
    }
    public String getUri() {
        return uri;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setSize(long size) {
        this.sizeBytes = size;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSizeText(String size) {
        this.sizeText = size;
        // Empty or null sets size 0. A value that does not parse leaves the previous size.
        if (this.sizeText == null || this.sizeText.length() == 0) {
            this.setSize(0);
        } else {
            try {
                this.setSize(Long.parseLong(size));
            } catch (NumberFormatException e) {
                DlnaLog.debug(logTag, "parse size failed:" + this.sizeText);
            }
        }
    }
    public long getSize() {
        return sizeBytes;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByPriority((MediaResource)another);
    }

    public int getWidth() {
        return width;
    }

    /**
     * Splits on lowercase x, so "1920x1080" gives width 1920 and height 1080. Text that does not
     * yield exactly two integer parts, such as "1920X1080" or "1920x", is logged and keeps the
     * previous width and height. Null or empty text resets both to 0.
     */
    public void setResolution(String resolution) {
        this.resolutionText = resolution;
        if (this.resolutionText == null || this.resolutionText.length() == 0) {
            this.setWidth(0);
            this.setHeight(0);
        } else {
            String[] wh = resolution.split("x");
            try {
                if (wh.length != 2) {
                    throw new NumberFormatException();
                }
                this.setWidth(Integer.parseInt(wh[this.firstIndex]));
                this.setHeight(Integer.parseInt(wh[this.secondIndex]));
            } catch (NumberFormatException e) {
                DlnaLog.debug(logTag, "parse resolution failed:"
                        + resolution);
            }
        }

    }

    public int getHeight() {
        return height;
    }

    public void setImportUri(String importUri) {
        this.importUri = importUri;
    }

    public  void updateMediaType(String importUri){
        // Defaults to 1. Only an import URI containing one of the five listed image MIME types,
        // such as "http-get:*:image/png:*", gives 0; image/webp, for instance, stays 1.
        this.mediaType=1;
        if(null==importUri)
            return;
        if(!importUri.contains("image"))
            return;
        if(importUri.contains("image/jpeg")||importUri.contains("image/gif")||importUri.contains("image/png")||importUri.contains("image/bmp")||importUri.contains("image/tiff")){
            this.mediaType=0;
        }
    }



}
