/*
 * Maps one music_download row, which the queue, the servers, progress updates and cleanup all read
 * and write. Callers often build a fresh instance holding only the id and the columns to change.
 */
package com.yh.dl.musicDownload.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/** 一次专辑转存：状态 待转存 → 中转队列中 → 转存中 → 存储中 → 转存完成 / 转存失败，或 删除 */
@Data
@TableName("music_download")
public class MusicDownload {
    @TableId(type = IdType.AUTO)
    private Long id;
    private Integer uid;
    private String url;
    private String name;
    private String type;
    private String state;
    /**
     * Queue position: claims take the lowest number first, and startTransfer assigns the current
     * maximum plus one.
     */
    private Integer number;
    private Integer schedule;
    private Integer points;
    private Integer soundQuality;
    private Integer serviceId;
    private String fileName;
    private LocalDateTime startTime;
    private LocalDateTime expirationTime;
}
