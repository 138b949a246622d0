/*
 * Serves the /task endpoints that worker instances call over HTTP from the scheduled task class.
 * status reports how many records are transferring or depositing, and how many are queued for this
 * instance's configured service type. claim hands the next available task to the given serviceId,
 * and get fetches one record by id. Results go out as ResponseResult, with state 200 for success
 * and 201 or 404 when nothing is found.
 */
package com.yh.dl.musicDownload.controller;

import com.yh.dl.ResponseResult;
import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task")
@CrossOrigin(origins = "*")
public class TaskController {

    @Autowired
    private MusicDownloadService musicDownloadService;
    /**
     * Read from configuration and used only by status. claimTask takes its own serviceType request
     * parameter, which shadows this field inside that method.
     */
    @Value("${serviceType}")
    private String serviceType;
    // 获取任务状态接口
    @GetMapping("/status")
    public ResponseResult<Map<String, Object>> getTaskStatus() {
        ResponseResult<Map<String, Object>> responseResult = new ResponseResult<>();
        
        // 获取传输中的任务数
        Long transferringCount = musicDownloadService.getTransferringAndDepositingCountByServiceNumber(null);
        
        // 获取队列中的任务数
        Long queueCount = musicDownloadService.getInTransitQueueCount(serviceType);
        
        // transferringCount is obtained with a null service number rather than a particular
        // instance's number, and workers compare it against their own taskSize. After a JSON round
        // trip, workers may read these Long values back as Integer.
        Map<String, Object> data = new HashMap<>();
        data.put("transferringCount", transferringCount);
        data.put("queueCount", queueCount);
        
        responseResult.setData(data);
        responseResult.setMessage("查询成功");
        responseResult.setState(200);
        
        return responseResult;
    }
    @PostMapping("/claim")
    public ResponseResult<MusicDownload> claimTask(
            @RequestParam Integer serviceId,
            @RequestParam String serviceType) {
        ResponseResult<MusicDownload> responseResult = new ResponseResult<>();
        
        // Choosing and reserving the task is left to the service. A null result means nothing can
        // be claimed, which maps to state 201 with no data. The worker treats that as no work.
        MusicDownload musicDownload = musicDownloadService.claimTask(serviceId, serviceType);
        if (musicDownload != null) {
            responseResult.setData(musicDownload);
            responseResult.setMessage("任务领取成功");
            responseResult.setState(200);
        } else {
            responseResult.setMessage("暂无可领取的任务");
            responseResult.setState(201);
        }
        
        return responseResult;
    }

    @GetMapping("/get")
    public ResponseResult<MusicDownload> getTask(@RequestParam Long id) {
        ResponseResult<MusicDownload> responseResult = new ResponseResult<>();
        
        // A missing id gives state 404 in the body, while the HTTP status stays 200 because a
        // plain ResponseResult is returned.
        MusicDownload musicDownload = musicDownloadService.getOne(id);
        if (musicDownload != null) {
            responseResult.setData(musicDownload);
            responseResult.setMessage("查询成功");
            responseResult.setState(200);
        } else {
            responseResult.setMessage("任务不存在");
            responseResult.setState(404);
        }
        
        return responseResult;
    }
}
