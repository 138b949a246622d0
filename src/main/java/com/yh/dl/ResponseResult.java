/*
 * Generic reply envelope for the endpoints: status code, message, payload and optional total.
 */
package com.yh.dl;

import lombok.Data;

/** 接口统一返回：state 默认 200（成功），count 为分页总数 */
@Data
public class ResponseResult<T> {
    private Integer state = 200;
    private String message;
    private T data;
    private Long count;
}
