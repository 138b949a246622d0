/*
 * Calls the /musicDownload endpoints of the running application and checks both the JSON reply and
 * what is left in the database. Replies carry state 200 on success and 201 when a request is
 * refused or parsing fails. Album ids such as ab12cd34, qr77st and unknown select which album data
 * the pages return.
 */
package com.yh.dl.musicDownload;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.FileSystemUtils;

class MusicDownloadControllerTest extends ApplicationTest {

    @Test
    void remainingTransferQuantity() {
        // Credit 7 is reported back as the remaining quantity.
        String user = addUser(7, 2);
        assertThat(get("/musicDownload/getUserRemainingTransferQuantity?userName={u}", user)).containsEntry("data", 7);
    }

    @Test
    void startTransferQueuesAndChargesOnlyWithEnoughCredit() {
        String user = addUser(5, 2);
        // A queued row numbered 41 makes the next queue number 42.
        addRow(uid(user), "中转队列中", "ab12cd34", 41, null);
        long id = addRow(uid(user), "待转存", "ab12cd34", 0, null);
        // With 3 points and no sound quality, the endpoint must charge 3 and set quality 27
        // itself.
        jdbc.update("UPDATE music_download SET points = 3, sound_quality = NULL WHERE id = ?", id);

        assertThat(post("/musicDownload/startTransfer?id={id}&userName={u}", id, user)).containsEntry("state", 200);
        assertThat(row(id)).containsEntry("state", "中转队列中").containsEntry("number", 42).containsEntry("sound_quality", 27);
        // Credit 5 minus 3 points leaves 2.
        assertThat(credit(user)).isEqualTo(2);

        long second = addRow(uid(user), "待转存", "ab12cd34", 0, null);
        jdbc.update("UPDATE music_download SET points = 3 WHERE id = ?", second);
        // Now 3 points exceed the remaining 2, so the call is refused with 201, the row stays
        // pending and nothing is charged.
        assertThat(post("/musicDownload/startTransfer?id={id}&userName={u}", second, user)).containsEntry("state", 201);
        assertThat(row(second)).containsEntry("state", "待转存");
        assertThat(credit(user)).isEqualTo(2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void listPagesNewestFirstWithoutDeletedRows() {
        String user = addUser(0, 2);
        long first = addRow(uid(user), "待转存", "ab12cd34", 0, null);
        long second = addRow(uid(user), "待转存", "ab12cd34", 0, null);
        long deleted = addRow(uid(user), "待转存", "ab12cd34", 0, null);
        // Another user's row must not appear in this user's list.
        addRow(uid(addUser(0, 2)), "待转存", "ab12cd34", 0, null);
        assertThat(post("/musicDownload/delete?id={id}", deleted)).containsEntry("state", 200);
        assertThat(row(deleted)).containsEntry("state", "删除");

        // With pageSize 1, the two visible rows fall on separate pages.
        Map<String, Object> page1 = get("/musicDownload/list?userName={u}&pageSize=1&pageNum=1", user);
        Map<String, Object> page2 = get("/musicDownload/list?userName={u}&pageSize=1&pageNum=2", user);
        // The user has three rows, but the 删除 one is excluded, giving 2.
        assertThat(page1).containsEntry("count", 2);
        assertThat((List<Map<String, Object>>) page1.get("data")).singleElement().satisfies(m -> {
            // Newest first means the higher id, second, leads.
            assertThat(((Number) m.get("id")).longValue()).isEqualTo(second);
            // number and schedule arrive as strings, matching the DTO's field types.
            assertThat(m).containsEntry("number", "0").containsEntry("schedule", "0");
        });
        assertThat((List<Map<String, Object>>) page2.get("data")).singleElement()
                .satisfies(m -> assertThat(((Number) m.get("id")).longValue()).isEqualTo(first));
    }

    @Test
    void numberOfQueues() {
        // The 转存中 row is left out, leaving the two queued ones.
        addRow(null, "中转队列中", "ab12cd34", 1, null);
        addRow(null, "中转队列中", "ab12cd34", 2, null);
        addRow(null, "转存中", "ab12cd34", 3, 1);
        assertThat(get("/musicDownload/getNumberOfQueues")).containsEntry("data", 2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void searchParsesTheSitesReleaseCards() {
        // Two cards match the query jay, in page order, and fields are compared as the page's
        // strings, including the French track-count text.
        List<Map<String, Object>> found = (List<Map<String, Object>>) get("/musicDownload/search?query=jay&platform=Qobuz&region=fr-fr").get("data");
        assertThat(found).hasSize(2);
        assertThat(found.get(0)).containsEntry("id", "0724596849640").containsEntry("name", "Blue Jay Morning")
                .containsEntry("artist", "Nora Field").containsEntry("trackCount", "3 pistes")
                .containsEntry("releaseDate", "2020-09-12").containsEntry("releaseYear", "2020")
                .containsEntry("format", "Hi-Res 24-Bit")
                .containsEntry("albumUrl", "http://127.0.0.1:8765/fr-fr/album/blue-jay-morning/0724596849640");
        assertThat(found.get(1)).containsEntry("id", "ab12cd34").containsEntry("name", "Night Drive")
                .containsEntry("artist", "Jay Marlow").containsEntry("trackCount", "2 pistes")
                .containsEntry("releaseDate", "2018-02-03").containsEntry("releaseYear", "2018")
                .containsEntry("format", "Standard");

        // A query matching nothing returns an empty list, not an error.
        assertThat((List<?>) get("/musicDownload/search?query=nothing%20here&platform=Qobuz&region=fr-fr").get("data")).isEmpty();
    }

    @Test
    void parseTracksListsTheAlbumsTracksInOrder() {
        // Track titles keep page order and non-ASCII characters.
        assertThat(post("/musicDownload/parseTracks?url={u}", "https://www.qobuz.com/fr-fr/album/blue-jay-morning/0724596849640"))
                .containsEntry("data", List.of("Dawn Chorus", "Over the Ridge", "Août à Paris"));
        Map<String, Object> unknown = post("/musicDownload/parseTracks?url={u}", "https://play.qobuz.com/album/unknown");
        // An album page that fails to load is reported as 201 with a 解析失败 message.
        assertThat(unknown).containsEntry("state", 201);
        assertThat((String) unknown.get("message")).startsWith("解析失败");
    }

    @Test
    void extractAddsAPendingRowChargedPerTrack() {
        String user = addUser(0, 2);
        // Quiet Rooms has four tracks, so the pending row costs 4 points and has number 0.
        assertThat(post("/musicDownload/extract?url={u}&userName={n}", "https://www.qobuz.com/fr-fr/album/quiet-rooms/qr77st", user))
                .containsEntry("state", 200);
        assertThat(jdbc.queryForMap("SELECT * FROM music_download WHERE uid = ?", uid(user)))
                .containsEntry("name", "Quiet Rooms").containsEntry("type", "qobuz").containsEntry("state", "待转存")
                .containsEntry("points", 4).containsEntry("number", 0);

        // A link on another host is refused.
        assertThat(post("/musicDownload/extract?url={u}&userName={n}", "https://open.example.com/album/qr77st", user))
                .containsEntry("state", 201);
        assertThat((String) post("/musicDownload/extract?url={u}&userName={n}", "https://play.qobuz.com/album/unknown", user)
                .get("message")).startsWith("链接分析失败");
        // Only the first, successful call inserted a row.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM music_download", Integer.class)).isEqualTo(1);
    }

    @Test
    void downloadSendsTheZip() throws Exception {
        // A finished row on server 4 whose zip the test writes into Qobuz Downloads itself.
        long id = addRow(null, "转存完成", "ab12cd34", 0, 4);
        jdbc.update("UPDATE music_download SET file_name = ? WHERE id = ?", id + ".zip", id);
        Path zip = Files.createDirectories(Paths.get("Qobuz Downloads")).resolve(id + ".zip");
        Files.writeString(zip, "zip bytes");

        ResponseEntity<String> response = rest.getForEntity("/musicDownload/download?id={id}", String.class, id);
        assertThat(response.getBody()).isEqualTo("zip bytes");
        // The attachment name is the stored file name.
        assertThat(response.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).contains("filename=\"" + id + ".zip\"");
        Files.delete(zip);
    }

    @Test
    void dlDownloadsTheAlbum() throws Exception {
        Path album = Paths.get("Qobuz Downloads", "Ada Lind - Quiet Rooms");
        // Clearing the album folder first makes the count below reflect only this download.
        FileSystemUtils.deleteRecursively(album);
        get("/musicDownload/dl?qobuzURL={u}", "https://www.qobuz.com/fr-fr/album/quiet-rooms/qr77st");
        try (var files = Files.list(album)) {
            // One file per track of the four-track album.
            assertThat(files).hasSize(4);
        }
    }
}
