/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), which no registry serves: a shared image.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;

    @Override
    public String toString() {
        return "image=" + imageData.length + " bytes";
    }
}
