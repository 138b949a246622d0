/*
 * Shared base for the integration tests: each subclass starts the whole application on a random
 * port, and every test begins with both tables emptied. Helpers insert users and music_download
 * rows directly through JDBC and read rows back as column maps. Endpoints are called through
 * TestRestTemplate, whose relative paths go to the running server and whose JSON replies come back
 * as maps.
 */
package com.yh.dl.musicDownload;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;

/**
 * The running application against the dl_test database of stubs/start.sh, with its stand-ins. taskSize 0
 * keeps the scheduled transfers off the tests' rows until a test turns them on.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/dl_test", "taskSize=0"})
abstract class ApplicationTest {

    @LocalServerPort
    int port;
    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;

    @BeforeEach
    void emptyQueue() {
        // Rows from an earlier test would otherwise shift counts, queue numbers and list pages.
        jdbc.update("DELETE FROM music_download");
        jdbc.update("DELETE FROM users");
    }

    String addUser(int credit, long group) {
        // A random email keeps each user unique, so several users in one test never collide.
        String email = UUID.randomUUID() + "@test";
        // group_users is the group that mdTasks reads when topping up credit.
        jdbc.update("INSERT INTO users (email, credit, group_users) VALUES (?, ?, ?)", email, credit, group);
        return email;
    }

    Integer uid(String email) {
        return jdbc.queryForObject("SELECT id FROM users WHERE email = ?", Integer.class, email);
    }

    Integer credit(String email) {
        return jdbc.queryForObject("SELECT credit FROM users WHERE email = ?", Integer.class, email);
    }

    /** A row of the given state; url "https://play.qobuz.com/album/{album}", type qobuz, 2 points. */
    long addRow(Integer uid, String state, String album, int number, Integer serviceId) {
        // Naming the id column makes the driver return the generated key, which becomes this
        // method's result.
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update(c -> {
            var s = c.prepareStatement("INSERT INTO music_download (uid, url, name, type, state, number, points, sound_quality, service_id)"
                    + " VALUES (?, ?, 'Album', 'qobuz', ?, ?, 2, 27, ?)", new String[] {"id"});
            // setObject stores a null uid or serviceId as NULL, which ownerless and unclaimed rows
            // need.
            s.setObject(1, uid);
            s.setString(2, "https://play.qobuz.com/album/" + album);
            s.setString(3, state);
            s.setInt(4, number);
            s.setObject(5, serviceId);
            return s;
        }, key);
        return key.getKey().longValue();
    }

    Map<String, Object> row(long id) {
        return jdbc.queryForMap("SELECT * FROM music_download WHERE id = ?", id);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> get(String path, Object... vars) {
        // vars fill the {name} placeholders in the order given.
        return rest.getForObject(path, Map.class, vars);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> post(String path, Object... vars) {
        // Posts with an empty body; every argument travels in the query string.
        return rest.postForObject(path, null, Map.class, vars);
    }
}
