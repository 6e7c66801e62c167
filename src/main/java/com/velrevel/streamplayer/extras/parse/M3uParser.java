/*
 * Turns M3U playlist text into entries with a display name, stream URL and optional tvg and group
 * attributes. One extinf pattern splits the lines: group 1 is the text before the first comma on a
 * line, group 2 the rest of that line, and group 3 the next non-blank line, taken as the URL.
 * parseEntries decides which of the first two groups holds the attributes, then runs one small
 * regex extractor per attribute over it. The playlist and the result list are fields, so each call
 * to parseEntries appends to the same list.
 */
package com.velrevel.streamplayer.extras.parse;

import com.velrevel.streamplayer.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class M3uParser {

    private static final String logTag = M3uParser.class.toString()+" : ";

    public String playlist;
    private ArrayList<M3uEntry> entries;

    Pattern extinfPattern = Pattern.compile("(.+?),(.+)*\\s*([^#\\s].*)*\\s*");
    Pattern tvgNamePattern = Pattern.compile(".*?tvg-name=['\"](.*?)['\"]");
    Pattern groupTitlePattern = Pattern.compile(".*?group-title=['\"](.*?)['\"]");
    Pattern tvgLogoPattern = Pattern.compile(".*?tvg-logo=['\"](.*?)['\"]");
    Pattern tvgLanguagePattern = Pattern.compile(".*?tvg-language=['\"](.*?)['\"]");
    Pattern tvgCountryPattern = Pattern.compile(".*?tvg-country=['\"](.*?)['\"]");
    Pattern tvgIdPattern = Pattern.compile(".*?tvg-id=['\"](.*?)['\"]");
    Pattern needParsePattern = Pattern.compile(".*?need-parse=['\"](.*?)['\"]");

    /**
     * Every string field except url ends up as an empty string when its attribute is missing.
     */
    public class M3uEntry {
        public String name;
        public String logo;
        public String group;
        public String country;
        public String language;
        public String tvgId;
        public String url;
        public boolean needParse;
    }

    public M3uParser(String input) {
        playlist = input;
        entries = new ArrayList<M3uEntry>();
    }

    /**
     * True as soon as some match has a group 1 starting with #EXTINF; a playlist with no comma at
     * all returns false.
     */
    public boolean hasExtinf() {

       Matcher matcher_extinf = extinfPattern.matcher(playlist);

       while (matcher_extinf.find()) {
           if (!matcher_extinf.group(1).isEmpty()){
               if (matcher_extinf.group(1).indexOf("#EXTINF") == 0){
                   return true;
               }
           }
       }
       return false;
    }

    public List<M3uEntry> parseEntries() {

        try {
            Matcher matcher_extinf = extinfPattern.matcher(playlist);

            while (matcher_extinf.find()) {
                // Group 2 is null when nothing follows the comma, so both groups default to empty
                // strings.
                String tvgAttributes = matcher_extinf.group(1) == null ? "" : matcher_extinf.group(1);
                String actualTitle = matcher_extinf.group(2) == null ? "" : matcher_extinf.group(2);

                M3uEntry m3uEntry1 = new M3uEntry();

                // Attributes are recognised by a tvg- or group- marker in any letter case; without
                // one, group 1 is cleared so no attribute is read from it.
                if (hasTvgAttributes(tvgAttributes)) {
                    m3uEntry1.name = actualTitle;
                } else {
                    tvgAttributes = "";
                }

                // When the title after the comma carries attributes itself, the name comes from
                // its tvg-name and attributes are read from the title; otherwise the title is the
                // name and attributes come from group 1. In the trace above Channel A has no
                // marker, so the name is Channel A and the group, read from group 1, is News.
                if (hasTvgAttributes(actualTitle)) {
                    m3uEntry1.name = extractTvgName(actualTitle);
                } else {
                    m3uEntry1.name = actualTitle;
                    actualTitle = tvgAttributes;
                }

                // Names longer than 77 characters are cut to 77 and get three dots, so a stored
                // name is at most 80 characters.
                if (m3uEntry1.name.length() > 77) {
                    m3uEntry1.name = m3uEntry1.name.substring(0, 77) + "...";
                }

                m3uEntry1.logo = extractLogo(actualTitle);
                m3uEntry1.group = extractGroupTitle(actualTitle);
                m3uEntry1.country = extractCountry(actualTitle);
                m3uEntry1.language = extractLanguage(actualTitle);
                m3uEntry1.tvgId = extractTvgId(actualTitle);
                m3uEntry1.needParse = extractNeedParse(actualTitle);
                // Group 3 is stored as matched, without trimming; it is null when no line follows
                // the title or the next line starts with #.
                m3uEntry1.url = matcher_extinf.group(3);

                entries.add(m3uEntry1);
            }

        } catch (Exception e) {
            MyApp.logWithSource(this, "From scan parse error");
        }

        return entries;
    }

    private boolean hasTvgAttributes(String tvgAttributes) {
        String lowercase = tvgAttributes.toLowerCase();
        if (lowercase.contains("tvg-") || lowercase.contains("group-")) {
            return true;
        }
        return false;
    }

    private String extractTvgName(String tvgAttributes) {

        String tvgName = "";
        Matcher matcher = tvgNamePattern.matcher(tvgAttributes);

        // When tvg-name appears more than once the last value wins; logo, language, country, id
        // and need-parse follow the same rule.
        while (matcher.find()) {
            tvgName = matcher.group(1).trim();
        }

        return tvgName;
    }

    private String extractGroupTitle(String tvgAttributes) {

        String groupTitle = "";
        Matcher matcher = groupTitlePattern.matcher(tvgAttributes);

        // Group titles keep every occurrence, joined with a bar, so group-title="A" followed by
        // group-title="B" gives A|B.
        while (matcher.find()) {
            if (groupTitle.equals("")) {
                groupTitle = matcher.group(1).trim();
            } else {
                groupTitle = groupTitle + "|" + matcher.group(1).trim();
            }
        }
        return groupTitle;
    }

    private String extractLogo(String tvgAttributes) {

        String tvgLogo = "";
        Matcher matcher = tvgLogoPattern.matcher(tvgAttributes);

        while (matcher.find()) {
            tvgLogo = matcher.group(1).trim();
        }

        if (tvgLogo.contains("http://") || tvgLogo.contains("https://")) {
            return tvgLogo;
        }

        return "";
    }

    private String extractLanguage(String tvgAttributes) {

        String language = "";
        Matcher matcher = tvgLanguagePattern.matcher(tvgAttributes);

        while (matcher.find()) {
            language = matcher.group(1).trim();
        }

        return language;
    }

    private String extractCountry(String tvgAttributes) {

        String country = "";
        Matcher matcher = tvgCountryPattern.matcher(tvgAttributes);

        while (matcher.find()) {
            country = matcher.group(1).trim();
        }

        return country;
    }

    private String extractTvgId(String tvgAttributes) {

        String tvgId = "";
        Matcher matcher = tvgIdPattern.matcher(tvgAttributes);

        while (matcher.find()) {
            tvgId = matcher.group(1).trim();
        }

        return tvgId;
    }

    private boolean extractNeedParse(String tvgAttributes) {

        String needParse = "";
        Matcher matcher = needParsePattern.matcher(tvgAttributes);

        while (matcher.find()) {
            needParse = matcher.group(1).trim();
        }

        // Only the value true, in any letter case, sets the flag; a missing attribute or any other
        // value gives false.
        if (!needParse.isEmpty() && needParse.toLowerCase().equals("true")) {
            return true;
        }

        return false;
    }
}
