package com.obtalor.wxsdk.model;

/**
 * One entry of the share list: title is the share type it serves.
 */
public class ShareApp {

    public String title;

    public String icon;

    public String url;

    public String content;

    public String reward;
}
