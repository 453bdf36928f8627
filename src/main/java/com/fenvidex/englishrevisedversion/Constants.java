/*
 * String constants giving two notification channels each an id, a display name and a description,
 * with both descriptions sharing the same text.
 */
package com.fenvidex.englishrevisedversion;

public interface Constants {

    String CHANNEL_ID_DAILY = "daily_notification";
    String CHANNEL_NAME_DAILY = "Daily Verse Notification";
    String CHANNEL_DESCRIPTION_DAILY = "For more information, please open this link: http://www.bible-site.example";

    String CHANNEL_ID_LOC = "location_notification";
    String CHANNEL_NAME_LOC = "Bible Location Notification";
    String CHANNEL_DESCRIPTION_LOC = "For more information, please open this link: http://www.bible-site.example";

}
