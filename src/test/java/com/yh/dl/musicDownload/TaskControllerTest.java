/*
 * Exercises the /task endpoints that servers use to read load, claim queued work and fetch a task.
 * Rows are inserted directly, and each test checks which states are counted or claimed and the
 * 200, 201 or 404 code in the reply.
 */
package com.yh.dl.musicDownload;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.InstanceOfAssertFactories.MAP;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TaskControllerTest extends ApplicationTest {

    @Test
    void statusCountsActiveAndQueuedTasks() {
        // 转存中 and 存储中 rows count across servers 4 and 5, giving 2, while the 转存完成 row is in
        // neither count.
        addRow(null, "转存中", "ab12cd34", 1, 4);
        addRow(null, "存储中", "ab12cd34", 2, 5);
        addRow(null, "中转队列中", "ab12cd34", 3, null);
        addRow(null, "转存完成", "ab12cd34", 4, 4);
        assertThat(get("/task/status")).containsEntry("state", 200)
                .containsEntry("data", Map.of("transferringCount", 2, "queueCount", 1));
    }

    @Test
    void claimTakesTheLowestQueuedNumberUntilNoneIsLeft() {
        // Inserted first but numbered 9, so it is claimed after the row numbered 8.
        long later = addRow(null, "中转队列中", "ab12cd34", 9, null);
        long first = addRow(null, "中转队列中", "ab12cd34", 8, null);

        assertThat(post("/task/claim?serviceId=4&serviceType=qobuz").get("data")).asInstanceOf(MAP).containsEntry("id", (int) first);
        // Claiming sets the server id and a start time along with 转存中.
        assertThat(row(first)).containsEntry("state", "转存中").containsEntry("service_id", 4);
        assertThat(row(first).get("start_time")).isNotNull();
        assertThat(post("/task/claim?serviceId=4&serviceType=qobuz")).containsEntry("state", 200);
        assertThat(row(later)).containsEntry("state", "转存中");
        // With no queued rows left, the claim returns 201.
        assertThat(post("/task/claim?serviceId=4&serviceType=qobuz")).containsEntry("state", 201);
    }

    @Test
    void getFindsTheTaskOr404() {
        long id = addRow(null, "中转队列中", "ab12cd34", 1, null);
        assertThat(get("/task/get?id={id}", id)).containsEntry("state", 200).extractingByKey("data")
                .asInstanceOf(MAP).containsEntry("state", "中转队列中");
        // id + 1 was never inserted, giving 404.
        assertThat(get("/task/get?id={id}", id + 1)).containsEntry("state", 404);
    }
}
