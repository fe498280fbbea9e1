package com.elvezo.omarhanaalhamdulillah;

/**
 * What a Shoutcast server says of its station: whether it is on the air, its listeners, its
 * bitrate in kbps, and the name it plays under.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String name = "";

    /**
     * The one instance that stands for no station information.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getName() {
        return name;
    }
}
