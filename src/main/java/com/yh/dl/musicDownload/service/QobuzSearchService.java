/*
 * Scrapes the Qobuz album search page and maps each result card to a SearchDTO. searchAlbums
 * validates its arguments and builds a region-scoped search URL. It fetches the page with Jsoup,
 * then hands the serialized HTML to parseHtmlToSearchDTOs, which parses it again and reads each
 * card with CSS selectors and regexes. All methods are static and share no mutable state; only the
 * BASE_URL host can be changed, through a system property.
 */
package com.yh.dl.musicDownload.service;

import com.yh.dl.musicDownload.model.SearchDTO;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class QobuzSearchService {

    // -Dqobuz.baseUrl points the scraper at another host, e.g. the stand-in of stubs/qobuz_site.py
    static final String BASE_URL = System.getProperty("qobuz.baseUrl", "https://www.qobuz.com");

    // Selectors
    private static final String ALBUM_CARD_SELECTOR = "div[id^='release-card-grid-']";
    // 标题选择器
    private static final String ALBUM_TITLE_SELECTOR = "div.flex.flex-col.gap-16.flex-1 a[href^='/%s/album']";
    // 艺术家选择器
    private static final String ARTIST_SELECTOR = "div.flex.flex-col.gap-16.flex-1 a[href^='/%s/interpreter']";
    private static final String COVER_IMAGE_SELECTOR = "img.aspect-square.rounded-m";
    /**
     * Each span is tested first for a track count, then for a French date.
     */
    private static final String INFO_TEXT_SELECTOR = "div.text-secondary.typo-main-default-s.flex.flex-col.gap-4 span";
    /**
     * Only the presence of a matching element is checked, not its text.
     */
    private static final String HIRES_TAG_SELECTOR = "[id^='tag-quality-']"; // 判断Hi-Res标签

    // 正则表达式用于提取曲目数量
    private static final Pattern TRACK_COUNT_PATTERN = Pattern.compile("(\\d+)\\s*(?:pistes|piste|tracks|track)", Pattern.CASE_INSENSITIVE);

    // 定义法语日期解析格式
    private static final DateTimeFormatter FRENCH_DATE_FORMATTER = DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.FRENCH);
    /**
     * Tried only after the full-month format fails; for example "5 mars 2021" already parses with
     * the full format.
     */
    private static final DateTimeFormatter SHORT_FRENCH_DATE_FORMATTER = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.FRENCH); // 兼容“sept.”这样的缩写


    /**
     * 搜索Qobuz专辑
     *
     * @param query        搜索关键字
     * @param regionCode   地区代码 (例如: fr-fr)
     * @param platformName 平台名称 (例如: Qobuz)
     * @return 包含专辑信息的SearchDTO列表
     * @throws IOException 如果发生网络错误或解析错误
     */
    public static List<SearchDTO> searchAlbums(String query, String regionCode, String platformName) throws IOException {
        if (query == null || query.isEmpty() || regionCode == null || regionCode.isEmpty()) {
            throw new IllegalArgumentException("Query and Region Code cannot be null or empty.");
        }
        // Later code indexes split("-")[0] and [1], so a single-part code is rejected here; "fr-"
        // splits to just ["fr"] because trailing empty strings are dropped.
        if (regionCode.split("-").length < 2) {
            throw new IllegalArgumentException("Region Code must have the form language-country, e.g. fr-fr: " + regionCode);
        }

        // The comparison ignores case, so "qobuz" passes.
        if (platformName == null || !platformName.equalsIgnoreCase("Qobuz")) {
            throw new IllegalArgumentException("Platform must be 'Qobuz'. Current value: " + platformName);
        }

        String url = buildSearchUrl(query, regionCode);
        // Network errors and non-2xx responses propagate as IOException; only an empty page leads
        // to the empty-list branch below.
        String htmlContent = fetchHtmlContent(url, regionCode);

        if (htmlContent != null && !htmlContent.isEmpty()) {
            return parseHtmlToSearchDTOs(htmlContent, regionCode);
        } else {
            System.out.println("Failed to fetch HTML content from: " + url);
            return new ArrayList<>();
        }
    }

    /**
     * 构建搜索URL
     *
     * @param query      搜索关键字
     * @param regionCode 地区代码
     * @return 搜索URL
     */
    private static String buildSearchUrl(String query, String regionCode) {
        String encodedQuery;
        try {
            // URLEncoder produces form encoding, so a space becomes "+" and a literal "+" becomes
            // "%2B".
            encodedQuery = URLEncoder.encode(query, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // In a path segment "+" is not a space, so it is rewritten: "jay chou" becomes "jay+chou"
        // and then "jay%20chou".
        encodedQuery = encodedQuery.replace("+", "%20");
        // For example BASE_URL + "/fr-fr/search/albums/jay%20chou".
        return BASE_URL + "/" + regionCode + "/search/albums/" + encodedQuery;
    }

    /**
     * 获取HTML内容
     *
     * @param url        搜索URL
     * @param regionCode 地区代码
     * @return HTML内容
     * @throws IOException 如果发生网络错误或解析错误
     */
    private static String fetchHtmlContent(String url, String regionCode) throws IOException {
        // "fr-fr" gives "fr", sent as "fr;q=0.9,en;q=0.8" so the page prefers the region's
        // language.
        String languageCode = regionCode.split("-")[0];
        try {
            Document doc = Jsoup.connect(url)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/142.0.0.0 Safari/537.36")
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7")
                .header("Accept-Language", languageCode + ";q=0.9,en;q=0.8") // 优先使用地区语言
                .header("Accept-Encoding", "gzip, deflate") // jsoup decodes these two only
                .header("Connection", "keep-alive")
                .header("Upgrade-Insecure-Requests", "1")
                .header("Referer", BASE_URL + "/" + regionCode + "/") // 使用地区首页作为Referer
                .timeout(10000)
                .get();

            // The page is returned as serialized HTML and parsed again by parseHtmlToSearchDTOs.
            return doc.html();
        } catch (IOException e) {
            System.out.println("Error fetching URL: " + url + ", Error: " + e.getMessage());
            // Rethrown after logging so searchAlbums' caller sees the failure.
            throw e;
        }
    }

    /**
     * 解析HTML内容为SearchDTO列表
     *
     * @param htmlContent HTML内容
     * @param regionCode 地区代码
     * @return SearchDTO列表
     */
    private static List<SearchDTO> parseHtmlToSearchDTOs(String htmlContent, String regionCode) {
        List<SearchDTO> albums = new ArrayList<>();
        Document doc = Jsoup.parse(htmlContent);

        Elements albumCards = doc.select(ALBUM_CARD_SELECTOR);
        System.out.println("Found " + albumCards.size() + " album cards");

        // 提取地区前缀 (例如: fr-fr)
        String regionPrefix = regionCode.split("-")[0] + "-" + regionCode.split("-")[1];

        // 构建动态的 CSS 选择器
        String albumTitleSelector = String.format(ALBUM_TITLE_SELECTOR, regionPrefix);
        // Both selectors are built once per search; "fr-fr" turns the title selector's link part
        // into a[href^='/fr-fr/album'].
        String artistSelector = String.format(ARTIST_SELECTOR, regionPrefix);

        for (Element card : albumCards) {
            SearchDTO album = new SearchDTO();

            // 提取专辑名称和URL
            Element titleLink = card.selectFirst(albumTitleSelector);
            // The primary selector needs the link to start with this region's prefix. The fallback
            // accepts any href containing "/album", which covers links under another prefix.
            if (titleLink != null) {
                album.setName(titleLink.text().trim());
                String href = titleLink.attr("href");
                // The href is treated as root-relative and prefixed with BASE_URL.
                album.setAlbumUrl(BASE_URL + href);
            } else {
                // 尝试备用方案：查找包含"/album"的链接
                titleLink = card.selectFirst("div.flex.flex-col.gap-16.flex-1 a[href*='/album']");
                if (titleLink != null) {
                    album.setName(titleLink.text().trim());
                    String href = titleLink.attr("href");
                    album.setAlbumUrl(BASE_URL + href);
                }
            }

            // 提取艺术家
            Element artistLink = card.selectFirst(artistSelector);
            if (artistLink != null) {
                album.setArtist(artistLink.text().trim());
            } else {
                // 尝试备用方案：查找包含"/interpreter"的链接
                artistLink = card.selectFirst("div.flex.flex-col.gap-16.flex-1 a[href*='/interpreter']");
                // Same fallback as for the title: any link containing "/interpreter".
                if (artistLink != null) {
                    album.setArtist(artistLink.text().trim());
                }
            }

            // 提取封面图片URL
            Element coverImg = card.selectFirst(COVER_IMAGE_SELECTOR);
            if (coverImg != null) {
                String imageUrl = coverImg.attr("src");
                // An empty src leaves coverUrl unset.
                if (!imageUrl.isEmpty()) {
                    album.setCoverUrl(imageUrl);
                }
            }

            // 解析信息行 (曲目数量, 发行日期)
            Elements infoElements = card.select(INFO_TEXT_SELECTOR);
            // When several spans match the same pattern, the last one wins.
            for (Element infoElement : infoElements) {
                String text = infoElement.text().trim();

                Matcher trackMatcher = TRACK_COUNT_PATTERN.matcher(text);
                if (trackMatcher.find()) {
                    // group(0) is the whole match, word included; "12 pistes" is stored as "12
                    // pistes", not "12". Matching ignores case.
                    String trackCountString = trackMatcher.group(0);
                    album.setTrackCount(trackCountString);
                } else {
                    // Spans that are neither a track count nor a date parse to null and are
                    // ignored.
                    LocalDate parsedDate = parseFrenchDate(text);
                    if (parsedDate != null) {
                        // LocalDate.toString gives ISO form; "5 mars 2021" becomes "2021-03-05",
                        // and the year is "2021".
                        String fullDateString = parsedDate.toString();
                        album.setReleaseDate(fullDateString);

                        String year = String.valueOf(parsedDate.getYear());
                        album.setReleaseYear(year);
                    }
                }
            }

            // 确定专辑格式 (Hi-Res 24-Bit 或 Standard)
            if (!card.select(HIRES_TAG_SELECTOR).isEmpty()) {
                album.setFormat("Hi-Res 24-Bit");
            } else {
                album.setFormat("Standard");
            }

            // 从 albumUrl 中提取 ID
            if (album.getAlbumUrl() != null) {
                String url = album.getAlbumUrl();
                String[] parts = url.split("/");
                if (parts.length > 2) {
                    String idPart = parts[parts.length - 1];
                    // If the last segment is "-", the segment before it is used as the id instead.
                    if (!idPart.isEmpty() && !idPart.equals("-")) {
                        album.setId(idPart);
                    } else if (parts.length > 3) {
                        album.setId(parts[parts.length - 2]);
                    }
                }
            }

            // 确保专辑名称不为空
            if (album.getName() != null && !album.getName().isEmpty()) {
                // Cards where neither title selector found a name are dropped, even if other
                // fields were filled.
                albums.add(album);
            }
        }

        return albums;
    }

    /**
     * 辅助方法：解析法语日期字符串
     */
    private static LocalDate parseFrenchDate(String dateString) {
        // The full month name is tried first, then the abbreviated form; null if neither format
        // fits.
        try {
            return LocalDate.parse(dateString, FRENCH_DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(dateString, SHORT_FRENCH_DATE_FORMATTER);
            } catch (DateTimeParseException ex) {
                return null;
            }
        }
    }

    // --- 测试入口点 ---
    public static void main(String[] args) {
        // Manual check that sends a real request to BASE_URL.
        String query = "jay";
        String regionCode = "fr-fr";
        String platformName = "Qobuz";

        // Only IOException is caught; argument validation errors from searchAlbums escape main.
        try {
            List<SearchDTO> results = searchAlbums(query, regionCode, platformName);

            System.out.println("Search Results for '" + query + "' on platform '" + platformName + "' in region '" + regionCode + "':");
            System.out.println("Found " + results.size() + " albums:");

            for (SearchDTO album : results) {
                System.out.println(
                    "ID: " + album.getId() +
                        ", Name: " + album.getName() +
                        ", Artist: " + album.getArtist() +
                        ", Year: " + album.getReleaseYear() +
                        ", Tracks: " + album.getTrackCount() +
                        ", Format: " + album.getFormat() +
                        ", URL: " + album.getAlbumUrl()
                );
            }
        } catch (IOException e) {
            System.err.println("An error occurred during the search: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
