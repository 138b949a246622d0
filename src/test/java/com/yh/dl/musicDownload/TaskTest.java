/*
 * Drives the scheduled jobs of the task bean directly, switching its fields to act as the control
 * centre (serviceNumber 1) or as worker 4. It then checks rows, credit, files and archives.
 * Transfer outcomes are polled until a row reaches 转存完成 or 转存失败, and download links are read from
 * the list endpoint and fetched as zips.
 */
package com.yh.dl.musicDownload;

import static org.assertj.core.api.Assertions.assertThat;

import com.yh.dl.musicDownload.service.MusicDownloadService;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/** The scheduled jobs, run on the task bean itself with the settings of a control centre or of worker 4. */
class TaskTest extends ApplicationTest {

    @Autowired
    private task scheduled;
    @Autowired
    private MusicDownloadService service;
    private task tasks;

    @BeforeEach
    void target() {
        // The unwrapped target lets ReflectionTestUtils change the bean's own fields, and calls on
        // it bypass Spring proxies.
        tasks = AopTestUtils.getTargetObject(scheduled);
    }

    @AfterEach
    void controlCentreAtRest() {
        // Restores settings on the shared context, which outlives this test and keeps running its
        // schedules.
        ReflectionTestUtils.setField(tasks, "taskSize", 0);
        ReflectionTestUtils.setField(tasks, "serviceNumber", 1);
    }

    @Test
    void mdTasksTopsUpMembersCredit() {
        // Starting credits by group: group 7 at 47 and 10, group 8 at 49, group 6 at 10, group 9
        // at 49 and 50, group 2 at 10.
        String g7 = addUser(47, 7), g7low = addUser(10, 7), g8 = addUser(49, 8), g6 = addUser(10, 6);
        String g9 = addUser(49, 9), g9full = addUser(50, 9), g2 = addUser(10, 2);
        tasks.mdTasks();
        // Group 7 rises by 5 and group 6 by 2. Groups 7 to 9 stop at 50, so 47 becomes 50, not 52,
        // and group 2 is untouched.
        assertThat(List.of(credit(g7), credit(g7low), credit(g8), credit(g6), credit(g9), credit(g9full), credit(g2)))
                .containsExactly(50, 15, 50, 12, 50, 50, 10);
    }

    @Test
    void orderTimeOutTaskRequeuesTasksStartedOverAnHourAgo() {
        long stale = addRow(null, "转存中", "ab12cd34", 1, 4);
        long fresh = addRow(null, "转存中", "ab12cd34", 2, 4);
        // Two hours old is past the one-hour limit; the fresh row stays 转存中.
        jdbc.update("UPDATE music_download SET start_time = NOW() - INTERVAL 2 HOUR WHERE id = ?", stale);
        jdbc.update("UPDATE music_download SET start_time = NOW() WHERE id = ?", fresh);
        tasks.orderTimeOutTask();
        assertThat(row(stale)).containsEntry("state", "中转队列中");
        assertThat(row(fresh)).containsEntry("state", "转存中");
    }

    @Test
    void controlCentreTransfersToOss() throws Exception {
        String user = addUser(0, 2);
        long id = addRow(uid(user), "中转队列中", "ab12cd34", 1, null);
        long unknown = addRow(uid(user), "中转队列中", "unknown", 2, null);
        // With taskSize 1, configureTasks is called twice so both queued rows get processed.
        ReflectionTestUtils.setField(tasks, "taskSize", 1);
        tasks.configureTasks();
        tasks.configureTasks();

        // The control centre keeps service id 1, and file_name is <id>.zip as processBuilder sets
        // it.
        assertThat(awaitEnd(id)).containsEntry("state", "转存完成").containsEntry("service_id", 1)
                .containsEntry("schedule", 100).containsEntry("file_name", id + ".zip");
        // The unknown album fails without blocking the other task.
        assertThat(awaitEnd(unknown)).containsEntry("state", "转存失败");
        String url = downloadUrl(user, id);
        assertThat(url).startsWith("http://127.0.0.1:9000/");
        // Entries keep the artist - album folder that qobuz-dl created inside the task folder.
        assertThat(zipEntries(url)).containsExactlyInAnyOrder("Jay Marlow - Night Drive/01. Headlights.flac",
                "Jay Marlow - Night Drive/02. Exit 9.flac");
    }

    @Test
    void workerClaimsOverHttpAndServesItsOwnFiles() throws Exception {
        String user = addUser(0, 2);
        long id = addRow(uid(user), "中转队列中", "qr77st", 1, null);
        String self = "http://127.0.0.1:" + port;
        // Pointing taskServiceUrl at this application makes worker 4 claim through the /task
        // endpoints over HTTP.
        ReflectionTestUtils.setField(tasks, "taskServiceUrl", self);
        // With a trailing separator, getM3Url4 yields the application's own root followed by
        // id.zip.
        ReflectionTestUtils.setField(service, "m3Url4", self + "/");
        ReflectionTestUtils.setField(tasks, "serviceNumber", 4);
        ReflectionTestUtils.setField(tasks, "taskSize", 1);
        tasks.configureTasks();

        assertThat(awaitEnd(id)).containsEntry("state", "转存完成").containsEntry("service_id", 4);
        String url = downloadUrl(user, id);
        // Worker 4 serves its own files, so the link is the base plus id.zip with no OSS step.
        assertThat(url).isEqualTo(self + "/" + id + ".zip");
        assertThat(zipEntries(url)).hasSize(4);
    }

    @Test
    void deleteDataTasksRemovesThisServersExpiredFiles() throws Exception {
        // Server 4 rows that expired an hour ago in 转存完成 and 删除, one that expires in an hour, and
        // an expired row on server 5.
        long done = expired(addRow(null, "转存完成", "ab12cd34", 1, 4), true);
        long deleted = expired(addRow(null, "删除", "ab12cd34", 2, 4), true);
        long current = expired(addRow(null, "转存完成", "ab12cd34", 3, 4), false);
        long otherServer = expired(addRow(null, "转存完成", "ab12cd34", 4, 5), true);
        ReflectionTestUtils.setField(tasks, "serviceNumber", 4);
        tasks.deleteDataTasks();

        // Only server 4's expired rows are removed, whatever their state; the unexpired row and
        // the other server's row remain.
        assertThat(jdbc.queryForList("SELECT id FROM music_download ORDER BY id", Long.class)).containsExactly(current, otherServer);
        assertThat(Files.exists(file(done))).isFalse();
        assertThat(Files.exists(file(deleted))).isFalse();
        assertThat(Files.exists(file(current))).isTrue();
        // The job leaves these two files, so the test removes them.
        Files.delete(file(current));
        Files.delete(file(otherServer));
    }

    private long expired(long id, boolean expired) throws Exception {
        // Expiry is an hour in the past or an hour ahead, and each row gets a matching zip on
        // disk.
        jdbc.update("UPDATE music_download SET file_name = ?, expiration_time = NOW() + INTERVAL ? HOUR WHERE id = ?",
                id + ".zip", expired ? -1 : 1, id);
        Files.writeString(Files.createDirectories(Paths.get("Qobuz Downloads")).resolve(id + ".zip"), "zip");
        return id;
    }

    private Path file(long id) {
        return Paths.get("Qobuz Downloads", id + ".zip");
    }

    private Map<String, Object> awaitEnd(long id) throws InterruptedException {
        // At most 100 polls of 200 ms, about 20 seconds. The last row is returned even if
        // unfinished, so the caller's assertion shows the state reached.
        for (int i = 0; i < 100 && !String.valueOf(row(id).get("state")).matches("转存完成|转存失败"); i++) {
            Thread.sleep(200);
        }
        return row(id);
    }

    @SuppressWarnings("unchecked")
    private String downloadUrl(String user, long id) {
        // list is called without paging parameters; a row missing from the reply throws.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) get("/musicDownload/list?userName={u}", user).get("data");
        return rows.stream().filter(m -> ((Number) m.get("id")).longValue() == id).findFirst().orElseThrow().get("downloadUrl").toString();
    }

    private List<String> zipEntries(String url) throws Exception {
        // An absolute URI skips the test template's root, so links to other hosts work.
        byte[] zip = rest.getRestTemplate().getForObject(new URI(url), byte[].class);
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Only entry names are collected; contents are not read.
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }
}
