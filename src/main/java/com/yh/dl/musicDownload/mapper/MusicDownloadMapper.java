/*
 * Database access for a MySQL-style schema. It covers user credit balances looked up by email or
 * id, the music_download task queue, audit log inserts, and recent payment ids. The queue methods
 * are meant to be used in order: upDateTimeOutTask puts tasks stuck in 转存中 for over an hour back
 * to 中转队列中; claimTask moves one queued task to 转存中 under a service id; getClaimedTask with the
 * same service id then reads that task back. Credit can be subtracted, added or overwritten.
 */
package com.yh.dl.musicDownload.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.yh.dl.musicDownload.model.MusicDownload;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Being a BaseMapper, the interface also gets MyBatis-Plus's generic CRUD methods for
 * MusicDownload, alongside the annotated SQL below. In claimTask, the inner SELECT is wrapped in
 * the derived table t because MySQL rejects a subquery that selects from the table being updated.
 * claimTask returns the number of rows updated, so 0 means no queued task's type contained
 * serviceType.
 */
@Mapper
public interface MusicDownloadMapper extends BaseMapper<MusicDownload> {

    // 根据用户邮箱获取用户ID
    @Select("SELECT id FROM users WHERE email=#{userName}")
    Integer getUidByUserName(@Param("userName") String userName);

    // 根据用户邮箱获取用户转存剩余积分
    @Select("SELECT credit FROM users WHERE email=#{userName}")
    Integer getUserRemainingTransferQuantity(@Param("userName") String userName);

    // 根据用户id获取用户转存剩余积分
    @Select("SELECT credit FROM users WHERE id='${id}'")
    Integer getUserRemainingTransferQuantityByID(@Param("id") Long id);

    // 下载减n次数
    @Update("Update users SET credit = credit - '${n}'  WHERE email=#{userName}")
    void musicDownloadMinusN(@Param("userName") String userName, @Param("n") Integer n);

    // 添加num次数
    @Update("Update users SET credit = credit + '${num}'  WHERE id='${uid}'")
    void musicDownloadAdd(@Param("uid") Integer uid, @Param("num") Integer num);

    // 获取需要删除的数据
    @Select("select  * FROM music_download where service_id = #{serviceId} and expiration_time  < NOW() and (state = '转存完成' or state = '删除')")
    List<MusicDownload> getDeleteData(@Param("serviceId") Integer serviceId);

    // 获取所有会员
    @Select("SELECT * FROM users WHERE group_users != 2 ")
    List<Map<String, Object>> getUIdsIsVIP();

    // 设置次数
    @Update("Update users SET credit  = ${num}  WHERE id=${id}")
    void addDLNum(@Param("id") Long id, @Param("num") Integer num);

    // 添加日志 音乐下载日志
    @Insert("INSERT INTO audit_logs (created_at, updated_at, type, correlation_id, ip, content, user_audit_logs) VALUES(NOW(),NOW(),'35','33806002-1725-4a21-9672-12baffeb72c9','0.0.0.0',#{content},#{uid})")
    void addLog(String content, Long uid);

    // 获取订单id
    @Select("SELECT id   FROM payments  WHERE updated_at >= NOW() - INTERVAL 240 SECOND and status  = 1 and  product_type  = 1")
    List<Long> getUIdByOrder();

    // 将超过1小时仍在“转存中”的任务重新放回“中转队列中”
    @Update("Update music_download Set state = '中转队列中' ,  start_time = NOW()  where start_time  < NOW() - INTERVAL 1 HOUR AND state = '转存中'")
    void upDateTimeOutTask();

    // 抢任务：将状态为“中转队列中”的任务抢为“转存中”
    @Update("UPDATE music_download SET state = '转存中', service_id = #{serviceId}, start_time = NOW() WHERE id = (SELECT id FROM (SELECT id FROM music_download WHERE state = '中转队列中' AND type LIKE CONCAT('%', #{serviceType}, '%') ORDER BY number ASC LIMIT 1) AS t)")
    int claimTask(@Param("serviceId") Integer serviceId, @Param("serviceType") String serviceType);

    // 获取已领取的最小 number 任务
    @Select("SELECT * FROM music_download WHERE state = '转存中' AND service_id = #{serviceId} ORDER BY number ASC LIMIT 1")
    MusicDownload getClaimedTask(@Param("serviceId") Integer serviceId);
}
