/*
 * Runs each incoming command on its own daemon thread and watches those threads for hangs.
 * processDelivery derives the command name from the topic, records the thread's start time in
 * threadStartTimes and starts a ListenerTask, which calls Handlers, turns
 * ListenerServiceExceptions into ErrorResults and replies through the inherited reply provider.
 * heartbeat() calls dumpStuck, which interrupts threads running past one minute and prunes start
 * times of threads no longer alive; a task that finds itself interrupted sends no reply.
 */
package vc.bjn.catalyst.listenerservice.listener.delivery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.handler.Handlers;

public class ListenerDeliveryHandler extends DeliveryHandler {
    private final static Logger LOGGER = LoggerFactory.getLogger(ListenerDeliveryHandler.class);
    private final ObjectMapper objectMapper;
    /**
     * All handler threads join this group so dumpStuck can enumerate them; threads they create
     * also land here by default, which is how untracked threads can appear.
     */
    protected final ThreadGroup handlerThreadGroup = new ThreadGroup("handler thread group");
    private final Handlers handlers;
    private static final AtomicLong HANDLER_THREAD_ID = new AtomicLong();

    // Handler threads alive longer than this are considered stuck and get interrupted.
    private static final long THREAD_TIMEOUT = 1 * 60 * 1000L;

    /**
     * Maps thread ID to start time in epoch milliseconds; written by processDelivery and
     * dumpStuck, removed by the finishing task or by dumpStuck's cleanup, and concurrent because
     * these run on different threads.
     */
    protected final Map<Long, Long> threadStartTimes = new ConcurrentHashMap<>();

    private String name;

    public ListenerDeliveryHandler(String name, ObjectMapper objectMapper, Handlers handlers) {
        this.name = name;
        this.objectMapper = objectMapper;
        this.handlers = handlers;
    }

    @Override
    public void processDelivery(String consumerTag, String topic, long deliveryTag, String replyTo, String correlationId, byte[] body) {
        LOGGER.trace("received command (topic={}) {}", topic, new String(body));
        // The second dot-separated segment is the command, e.g. "acme$12345.dial" gives "dial"; a
        // topic without a dot throws ArrayIndexOutOfBoundsException here, before any thread
        // starts.
        String commandName = topic.split("\\.")[1];
        final ListenerTask task = new ListenerTask(topic, commandName, replyTo, correlationId, body);

        final Thread thread = new Thread(handlerThreadGroup, task);
        thread.setName(commandName + " handler thread " + HANDLER_THREAD_ID.getAndIncrement());
        thread.setDaemon(true);

        // Recorded before start() so the task's finally block, which removes this entry, cannot
        // run ahead of the insert and leave a stale start time.
        threadStartTimes.put(thread.getId(), System.currentTimeMillis());
        // Only logs; exceptions that ListenerTask rethrows end here and the thread dies.
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                LOGGER.error("Uncaught exception in handler thread {}", thread.getName(), e);
            }
        });
        thread.start();
    }

    @Override
    public void heartbeat() {
        dumpStuck();
    }

    protected int dumpStuck() {
        // Example: 8 active threads give an array of 10; enumerate drops any threads beyond the
        // array length without error.
        int threadEnumerationSize = (int) (handlerThreadGroup.activeCount() * 1.25); // Account for expanding pool size while enumerating.
        Thread[] thlist = new Thread[threadEnumerationSize];
        int count = handlerThreadGroup.enumerate(thlist);

        int stuckCount = 0;
        Set<Long> seenIds = new HashSet<>(count);
        LOGGER.info("Active threads in handler {}: {}", this.name, count);
        long now = System.currentTimeMillis();
        for (int j = 0; j < count && j < threadEnumerationSize; j++) {
            Thread th = thlist[j];
            if (th.isAlive()) {
                seenIds.add(th.getId());
                Long start = threadStartTimes.get(th.getId());
                // A live thread without an entry was not started by processDelivery, such as one
                // spawned by a handler; it gets the current time so it can be timed out from now
                // on.
                if (start == null) {
                    LOGGER.warn("No start time recorded for thread {}@{}. Could be a descendent of a child. Recording present time as the start time.\nStack:\n{}",
                            th.getName(),
                            th.getId(),
                            StringUtils.join(th.getStackTrace(), "\n"));
                    threadStartTimes.put(th.getId(), System.currentTimeMillis());
                } else {
                    long liveTime = now - start;
                    // Only strictly more than 60000 ms counts as stuck; e.g. start 1000 and now
                    // 62000 gives 61000 and an interrupt. The interrupt does not end the thread by
                    // itself; the task sees it through Thread.interrupted() after handling or
                    // through interruptible calls.
                    if (liveTime > THREAD_TIMEOUT) {
                        stuckCount++;
                        StackTraceElement[] stack = th.getStackTrace();
                        LOGGER.info("Thread {} looks stuck. Will interrupt. Start time was {}. Alive for {}ms. \nStack:\n{}",
                                th.getName(),
                                start,
                                liveTime,
                                StringUtils.join(stack, "\n"));
                        th.interrupt();
                    }
                }
            }
        }
        LOGGER.info("{} Stuck threads: {}", this.name, stuckCount);
        // Cleanup
        int cleaned = 0;
        // Any entry whose thread was not seen alive in this pass is dropped, so finished threads
        // not removed by their own task do not accumulate.
        Iterator<Map.Entry<Long, Long>> it = threadStartTimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> entry = it.next();
            if (!seenIds.contains(entry.getKey())) {
                it.remove();
                cleaned++;
            }
        }
        if (cleaned > 0) {
            LOGGER.info("{} Removed {} defunct threads from tracking.", this.name, cleaned);
        }
        return stuckCount;
    }

    private final class ListenerTask implements Runnable {
        private final String commandName;
        private final byte[] body;
        private final String correlationId;
        private final String replyTo;
        private final String topic;

        public ListenerTask(String topic, String commandName, String replyTo, String correlationId, byte[] body) {
            this.commandName = commandName;
            this.body = body;
            this.correlationId = correlationId;
            this.replyTo = replyTo;
            this.topic = topic;
        }

        @Override
        public void run() {
            try {
                RemoteResult res;
                try {
                    // Errors are sorted in order: BadCommand escapes to the outer catch and gets
                    // no reply, ExternalSystemException is reported with source EXTERNAL, and any
                    // other ListenerServiceException with source LISTENER.
                    res = handlers.handle(topic, commandName, body);
                } catch (ListenerServiceException.BadCommand ex) {
                    throw ex;
                } catch (ListenerServiceException.ExternalSystemException systemEx) {
                    res = new ErrorResult(systemEx, EventSource.EXTERNAL);
                } catch (ListenerServiceException ex) {
                    res = new ErrorResult(ex, EventSource.LISTENER);
                }

                // Check for interrupted threads - just assume they were stuck.
                if(Thread.interrupted()) {
                    LOGGER.warn("My Thread ({}@{}) is in an interrupted state. Assuming I got stuck and not posting a response.",
                            Thread.currentThread().getName(),
                            Thread.currentThread().getId());
                } else {
                    sendReply(res);
                }
            } catch (JsonProcessingException e) {
                LOGGER.error("json processing", e);
                throw new RuntimeException(e);
            } catch (IOException e) {
                LOGGER.error("io exception", e);
                throw new RuntimeException(e);
            } catch (ListenerServiceException.BadCommand e) {
                LOGGER.error("Bad command from Storm", e);
                LOGGER.error(new String(e.body));
            } catch (Throwable t) {
                LOGGER.error("uncaught exception in ListenerTask", t);
                throw t;
            }
            finally {
                // Runs on every exit path, including rethrown errors, so a finished task leaves
                // the timeout tracking.
                threadStartTimes.remove(Thread.currentThread().getId());
            }
        }

        private void sendReply(RemoteResult res) throws JsonProcessingException, IOException {
            // The result is serialized to JSON bytes with the injected ObjectMapper and sent to
            // replyTo with the same correlationId so the caller can match it to its request.
            byte[] resultBody = objectMapper.writeValueAsBytes(res);

            LOGGER.trace("sending reply for correlation id {}", correlationId);
            getReplyProvider().reply(replyTo, correlationId, resultBody);
        }
    }
}
