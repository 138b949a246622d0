/*
 * Outward view of a transfer row. number and schedule become strings, so a row with 0 is listed as
 * "0", and downloadUrl carries the link to a finished archive.
 */
package com.yh.dl.musicDownload.model;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class MusicDownloadDTO {
    private Long id;
    private Integer uid;
    private String url;
    private String name;
    private String type;
    private String state;
    private String number;
    private String schedule;
    private Integer points;
    private Integer soundQuality;
    private Integer serviceId;
    private String fileName;
    private LocalDateTime startTime;
    private LocalDateTime expirationTime;
    private String downloadUrl;
}
