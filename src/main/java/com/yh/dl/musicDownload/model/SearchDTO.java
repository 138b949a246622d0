/*
 * One album card from a search result, every field kept as text read from the page.
 */
package com.yh.dl.musicDownload.model;

import lombok.Data;

@Data
public class SearchDTO {
    private String id;
    private String name;
    private String artist;
    private String albumUrl;
    private String coverUrl;
    private String trackCount;
    private String releaseDate;
    private String releaseYear;
    private String format;
}
