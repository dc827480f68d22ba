package com.tallalix.updateself.helper;

import com.tallalix.updateself.util.StringUtils;

import java.text.NumberFormat;

public class TextHelper {
    private static final String LINE_PREFIX = "";

	/**
     * Trim and format the changelog
     *
     * @param string Changelog text
     * @return Formated changelog
     */
    public static final String formatChangelog(String string) {
        // strip surrounding whitespace
        string = StringUtils.stripToEmpty(string);
        // if empty return
        if (StringUtils.isEmpty(string)) {
            return "";
        }

        // replace the changelog and description line formating
        string = StringUtils.replace(string, "\n", "\n");

        // prefix the text with LINE_PREFIX
        string = LINE_PREFIX + string;
        return string;
    }

    private static final NumberFormat PROGRESS_PERCENT_FORMAT =
        NumberFormat.getPercentInstance();
    static {
        // No fraction digits are kept, so 0.256 is formatted as "26%" in the default locale.
        PROGRESS_PERCENT_FORMAT.setMaximumFractionDigits(0);
    }

    /**
     * Format a progress value and returns the percentage
     *
     * @param progress Value of progress
     * @return Formatted percentage value. Eg: 10% or 100%
     */
    public static final String formatProgress(float progress) {
        // This one NumberFormat instance is shared by all callers, and NumberFormat is not
        // synchronized.
        return PROGRESS_PERCENT_FORMAT.format(progress);
    }

    /**
     * Return the project id before the _ on the given string
     *
     * @param string String with project id and channel. Eg: project_channel
     * @return Project id if _ exists, otherwise the same string
     */
    public static final String formatProjectId(String string) {
        // if empty return
        if (StringUtils.isEmpty(string)) {
            // Null or empty input gives "".
            return "";
        }

        // if no _ exists, must be project id
        if (string.indexOf("_") == -1) {
            return string;
        }

        // return string without ending characters
        string = string.substring(0, string.indexOf("_"));
        return string;
    }
}
