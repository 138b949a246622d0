/*
 * Runs the scheduled jobs that drive downloads, with behaviour split by the configured
 * serviceNumber. Instance 1 is the control centre: it claims tasks through MusicDownloadService
 * directly, tops up VIP users' points daily and expires timed-out work. Other instances claim
 * tasks from the centre over HTTP at taskServiceUrl, and those with a serviceNumber also delete
 * their own data every ten minutes. Every three seconds, configureTasks checks capacity against
 * taskSize, claims at most one task and runs it with processBuilder. runningTaskCount is shared
 * across runs to bound concurrent work on worker instances.
 */
package com.yh.dl.musicDownload;

import com.yh.dl.ResponseResult;
import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.client.RestTemplate;

@Configuration
@EnableScheduling
public class task {

    @Value("${taskServiceUrl}")
    private String taskServiceUrl;
    @Value("${serviceNumber}")
    private Integer serviceNumber;
    @Value("${taskSize}")
    private Integer taskSize;
    @Value("${serviceType}")
    private String serviceType;

    @Autowired
    private MusicDownloadService musicDownloadService;
    @Autowired
    private RestTemplate restTemplate;  // 用于HTTP调用控制中心

    // 运行中任务计数器
    private final AtomicInteger runningTaskCount = new AtomicInteger(0);

    @Async
    @Scheduled(cron = "0/3 * * * * ?")  // 每3秒检查一次
    public void configureTasks() {
        try {
            // 根据服务器类型选择不同的任务处理逻辑
            if (serviceNumber != null && serviceNumber == 1) {
                // 控制中心：直接调用 MusicDownloadService
                // 检查是否达到最大任务数
                Long activeCount = musicDownloadService.getTransferringAndDepositingCountByServiceNumber(serviceNumber);
                // The centre limits itself by its active count from the service, not by
                // runningTaskCount. With taskSize 3 and 2 active, one more task is claimed on this
                // tick.
                if (activeCount < taskSize) {
                    // 尝试领取任务
                    MusicDownload musicDownload = musicDownloadService.claimTask(serviceNumber, serviceType);
                    if (musicDownload != null) {
                        System.out.println("任务领取成功:" + musicDownload.getId());
                        musicDownloadService.processBuilder(musicDownload);
                    }
                }
            } else {
                // 非控制中心服务器：通过 HTTP 调用控制中心
                // 检查当前正在执行的任务数量
                if (runningTaskCount.get() < taskSize) {
                    // 先检查传输中和存储中的任务数量
                    ResponseResult<Map> statusResult = restTemplate.getForObject(taskServiceUrl + "/task/status", ResponseResult.class);
                    // A null response or null data skips this tick without claiming anything.
                    if (statusResult != null && statusResult.getData() != null) {
                        Map data = statusResult.getData();
                        Object transferringCountObj = data.get("transferringCount");
                        // Deserialising into a raw Map yields Integer for small numbers and Long
                        // for large ones, so both are normalised to Long. A missing key leaves
                        // null, and the comparison below then throws into the catch.
                        Long transferringCount = transferringCountObj instanceof Integer ?
                                ((Integer) transferringCountObj).longValue() : (Long) transferringCountObj;

                        // Both the local runningTaskCount and the centre's reported count must be
                        // under taskSize. For example, with taskSize 2, 1 running locally and 2
                        // reported, nothing is claimed.
                        if (transferringCount < taskSize) {
                            // 尝试领取任务
                            ResponseResult<MusicDownload> claimResult = restTemplate.postForObject(
                                    taskServiceUrl + "/task/claim?serviceId=" + serviceNumber + "&serviceType=" + serviceType,
                                    null,
                                    TaskResponse.class
                            );

                            // The concrete TaskResponse subclass lets the claim response
                            // deserialise with MusicDownload as its data type. A 201 reply has no
                            // data, so nothing runs.
                            if (claimResult != null && claimResult.getData() != null) {
                                MusicDownload musicDownload = claimResult.getData();
                                System.out.println("任务领取成功:" + musicDownload.getId());
                                // The counter is raised before processing and lowered in finally,
                                // so an exception from processBuilder still frees the slot.
                                runningTaskCount.incrementAndGet(); // 任务数 +1
                                try {
                                    musicDownloadService.processBuilder(musicDownload);
                                } finally {
                                    runningTaskCount.decrementAndGet(); // 任务完成后 -1
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a connection error to the centre, is only printed, and the
            // next tick three seconds later tries again.
            System.out.println("任务执行失败:" + e.getMessage());
        }
    }

    // 领取任务接口的响应类
    private static class TaskResponse extends ResponseResult<MusicDownload> {
    }


    @Async
    @Scheduled(cron = "0 0/10 * * * ?")
    public void deleteDataTasks() {
        // Runs every ten minutes on worker instances only; the centre and an instance with no
        // serviceNumber skip it.
        if (serviceNumber == null || serviceNumber == 1) {
            return;
        }
        List<MusicDownload> list = musicDownloadService.getDeleteData(serviceNumber);
        for (MusicDownload m : list) {
            musicDownloadService.deleteDataGQ(m);
        }
    }

    @Async
    @Scheduled(cron = "0 1 0 * * ?", zone = "Asia/Shanghai")  //每天0点1分执行（东八区时间）
    public void mdTasks() {
        if (serviceNumber == null || serviceNumber != 1) {
            return;
        }
        // Daily top-up on the centre. Each VIP's balance is raised by an amount set by group_users
        // and capped at 50. Group 7 adds 5, so 47 becomes 50, not 52. Groups 6 and 8 add 2, and
        // group 9 adds 1. A balance already at 50 or more is left unchanged.
        List<Map<String, Object>> vipUserList = musicDownloadService.getUIdsIsVIP();
        for (Map<String, Object> uMap : vipUserList) {
            // The map values are cast to Long, so the query must return id and group_users as
            // Long. Comparing with == unboxes, so a null group_users throws, as does a null
            // balance.
            Long id = (Long) uMap.get("id");
            Integer num = musicDownloadService.getUserRemainingTransferQuantityByID(id);
            if ((Long) uMap.get("group_users") == 7) {
                if (num < 50) {
                    num = num + 5;
                    if (num > 50) {
                        num = 50;
                    }
                }

            } else if ((Long) uMap.get("group_users") == 9) {
                if (num < 50) {
                    num = num + 1;
                }

            } else if ((Long) uMap.get("group_users") == 8) {
                if (num < 50) {
                    num = num + 2;
                    if (num > 50) {
                        num = 50;
                    }
                }
            } else if ((Long) uMap.get("group_users") == 6) {
                if (num < 50) {
                    num = num + 2;
                    if (num > 50) {
                        num = 50;
                    }
                }
            }
            // addDLNum is called with num, the recomputed balance. Users outside groups 6 to 9, or
            // already at the cap, get their unchanged balance passed back.
            musicDownloadService.addDLNum(id, num);
        }

    }
    @Async
    @Scheduled(cron = "0 0/10 * * * ?")
    public void orderTimeOutTask() {
        // Only the centre runs this every ten minutes; deciding which work has timed out is left
        // entirely to upDateTimeOutTask.
        if (serviceNumber == null || serviceNumber != 1) {
            return;
        }
        musicDownloadService.upDateTimeOutTask();
    }
}
