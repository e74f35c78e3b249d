package com.mivorio.dev665279.app990113;

/**
 * The stats a SHOUTcast v1 server reports in the body of /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class ShoutcastStats {
    private static final ShoutcastStats NONE = new ShoutcastStats();

    public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private String title = "";

    /**
     * The shared "no stats" instance; callers compare with it by identity.
     */
    public static ShoutcastStats none() {
        return NONE;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Reads a /7.html page; a page that is not a stats line gives none().
     */
    static ShoutcastStats parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return NONE;
        try {
            ShoutcastStats stats = new ShoutcastStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.online = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.title = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return NONE;
        }
    }
}
