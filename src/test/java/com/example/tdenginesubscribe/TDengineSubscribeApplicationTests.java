/*
 * Boots the application on a random port and writes one two-row CSV per topic into the
 * TAOS_STUB_DATA directory, using the controller's private topics list read by reflection before
 * each test. One test expects a GET on the root path to answer "succes" and print every row; the
 * other expects a missing file to give 500 and "Topic not exist".
 */
package com.example.tdenginesubscribe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class TDengineSubscribeApplicationTests {
    /**
     * System.getenv returns null when the variable is unset, so Path.of throws and the class fails
     * to load.
     */
    private static final Path DATA = Path.of(System.getenv("TAOS_STUB_DATA"));

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private TDengineSubscribeController controller;

    private List<String> topics;

    @BeforeEach
    void writeTopics() throws Exception {
        topics = (List<String>) ReflectionTestUtils.getField(controller, "topics");
        Files.createDirectories(DATA);
        for (String topic : topics) {
            // For topic "a" this writes a typed header, then rows at ts 0 and 1000 ms named "港口 a"
            // and "plain a".
            Files.writeString(DATA.resolve(topic + ".csv"), "ts TIMESTAMP,name NCHAR\n0,港口 " + topic + "\n1000,plain " + topic);
        }
    }

    @Test
    void answersAndPrintsEveryRow(CapturedOutput output) {
        // Runs the request on another thread and fails if it takes over 30 seconds.
        assertThat(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> rest.getForObject("/", String.class))).isEqualTo("succes");
        // Polls until both rows of each topic appear, formatted as maps with Timestamp.toString
        // values.
        await().untilAsserted(() -> {
            for (String topic : topics) {
                assertThat(output.getOut()).contains("{name=港口 " + topic + ", ts=" + new Timestamp(0) + "}",
                        "{name=plain " + topic + ", ts=" + new Timestamp(1000) + "}");
            }
        });
    }

    @Test
    void missingTopicAnswers500(CapturedOutput output) throws Exception {
        // Removes only the first topic's file.
        Files.delete(DATA.resolve(topics.get(0) + ".csv"));
        assertThat(rest.getForEntity("/", String.class).getStatusCode().value()).isEqualTo(500);
        assertThat(output.getOut()).contains("Topic not exist");
    }
}
