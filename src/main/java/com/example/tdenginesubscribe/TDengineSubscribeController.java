/*
 * Handles a request to the root path by subscribing to a fixed list of TDengine TMQ topics, with
 * one consumer per topic, each under a fresh random client and group id. Each consumer gets its
 * own polling thread. The thread polls until it receives a non-empty batch, prints those records,
 * counts down a shared latch and closes its consumer. The latch starts at one, so the request
 * returns as soon as the first thread counts down. The remaining threads keep polling in the
 * background.
 */
package com.example.tdenginesubscribe;

import com.taosdata.jdbc.tmq.ConsumerRecords;
import com.taosdata.jdbc.tmq.MapDeserializer;
import com.taosdata.jdbc.tmq.TaosConsumer;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
public class TDengineSubscribeController {
    private static volatile boolean donFlag = false;
    /**
     * Timeout of each poll call in milliseconds; an empty result after it just loops to poll
     * again.
     */
    private static final int POLL_DURATION_MILLS = 1000;
    /**
     * Each entry gets its own consumer and polling thread, so all topics are consumed in parallel.
     */
    private List<String> topics = Arrays.asList("dock_topic",
            "road_topic",
            "airport_topic",
            "sjhj_hai_qzj_topic",
            "sjhj_hai_yjfjdd_topic",
            "sjhj_huo_dfddfsc_topic",
            "sjhj_huo_dfddysc_topic",
            "sjhj_kong_jsixteen_topic",
            "sjhj_kong_jten_topic",
            "sjhj_lu_ldshjp_topic",
            "sjhj_lu_lshjp_topic",
            "sjhj_lu_tjzjc_topic",
            "sjhj_lu_tk_topic");
    @RequestMapping
    public String test() throws InterruptedException, SQLException {
        Properties config = new Properties();
        config.setProperty("bootstrap.servers", "localhost:6030");
        config.setProperty("td.connect.ip", "localhost");
        config.setProperty("td.connect.port", "6030");
        config.setProperty("td.connect.db", "server_node_base");
        config.setProperty("td.connect.user", "root");
        config.setProperty("td.connect.pass", "taosdata");
        config.setProperty("value.deserializer", MapDeserializer.class.getName());
        // A brand-new group id has no committed offset, so this makes each consumer start from the
        // oldest data the topic holds.
        config.setProperty("auto.offset.reset", "earliest");
        String clientId = UUID.randomUUID().toString();
        config.setProperty("client.id", clientId);
        config.setProperty("group.id", clientId);
        // Shared by every polling thread but counted from one, so the first thread to receive data
        // releases the request; later countDown calls have no effect.
        CountDownLatch latch = new CountDownLatch(1);
        for(String topic:topics){
            TaosConsumer<Map<String, Object>> taosConsumer = null;
            try {
                // A fresh id per consumer keeps the groups separate, so each topic is read in full
                // by its own group rather than sharing offsets.
                String clientId2 = UUID.randomUUID().toString();
                config.setProperty("client.id", clientId2);
                config.setProperty("group.id", clientId2);
                taosConsumer = new TaosConsumer<>(config);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }

            try {
                taosConsumer.subscribe(Collections.singletonList(topic));
            } catch (SQLException e) {
                // Close the consumer before rethrowing so a failed subscription doesn't leave its
                // connection open.
                taosConsumer.close();
                throw new RuntimeException(e);
            }
            System.out.println("订阅成功！");
            try {
                // Returns right after starting the thread, so the loop does not wait for data on
                // one topic before subscribing to the next.
                poll(taosConsumer, latch);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Blocks the request thread until any one topic delivers a non-empty batch; if none ever
        // does, the request never returns.
        latch.await();
        return "succes";
    }

    // Polls on a separate thread until the first non-empty batch arrives, prints it, then stops.
    private void poll(TaosConsumer<Map<String,Object>> taosConsumer, CountDownLatch latch) throws InterruptedException {

            Thread taosThread = new Thread(() -> {
                while (true){
                    ConsumerRecords<Map<String, Object>> records = null;
                    try {
                        records = taosConsumer.poll(Duration.ofMillis(POLL_DURATION_MILLS));
                    }catch (Exception e){
                        // Only an interrupt ends the loop; any other poll failure leaves records
                        // null and the loop retries.
                        if (e.getCause() instanceof InterruptedException)
                            break;
                    }
                    if(records==null || records.isEmpty()){
                        continue;
                    }
                    for (Map<String, Object> inData : records) {
                        System.out.println(inData);
                    }
                    // Signal the request and stop after the first non-empty batch; later data on
                    // this topic is not read by this thread.
                    latch.countDown();

                    break;
                }

                // Reached both after data arrives and after an interrupt, so the consumer is
                // closed on either exit path.
                try {
                    taosConsumer.close();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            });
            taosThread.start();
    }
}
