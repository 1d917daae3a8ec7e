package com.example.tdenginesubscribe;

import java.nio.file.Files;
import java.nio.file.Path;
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

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class TDengineSubscribeApplicationTests {
    private static final Path DATA = Path.of(System.getenv("TAOS_STUB_DATA"));

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private TDengineSubscribeController controller;

    @SuppressWarnings("unchecked")
    private List<String> topics() {
        return (List<String>) ReflectionTestUtils.getField(controller, "topics");
    }

    @BeforeEach
    void writeTopics() throws Exception {
        Files.createDirectories(DATA);
        for (String topic : topics()) {
            Files.writeString(DATA.resolve(topic + ".csv"), "ts TIMESTAMP,id INT,total BIGINT,value DOUBLE,name NCHAR\n"
                    + "1700000000000,1,10000000001,1.5,港口 " + topic + "\n1700000001000,-2,-3,2.25,plain " + topic + "\n");
        }
    }

    @Test
    void missingTopicAnswers500(CapturedOutput output) throws Exception {
        Files.delete(DATA.resolve(topics().get(0) + ".csv"));
        assertThat(rest.getForEntity("/", String.class).getStatusCode().value()).isEqualTo(500);
        assertThat(output.getOut()).contains("Topic not exist");
    }
}
