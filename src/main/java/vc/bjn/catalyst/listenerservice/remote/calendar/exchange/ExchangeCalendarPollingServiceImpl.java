/*
 * Downloads calendar events for a batch of endpoints in parallel and returns one download outcome
 * per endpoint, keyed by endpoint id. pollForUpdates creates a new fixed-size executor for each
 * call, shuffles the given list in place, and submits one job per endpoint. It then blocks for up
 * to the poll timeout. Each job writes a success or failure result into a shared concurrent map,
 * so an endpoint whose job never ran before the timeout has no entry in the returned map. init
 * must run before polling because it sets the pool size.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

@Service
@Profile("default")
public class ExchangeCalendarPollingServiceImpl implements
        ExchangeCalendarPollingService
{
    
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ExchangeCalendarPollingServiceImpl.class);
    
    @Value("${calendar.exchange.pool_size:10}")
    private int poolSize;
    
    /**
     * Worker thread count. It is derived from poolSize in init and stays 0 until init runs.
     */
    private int threads;
    
    @Value("${calendar.exchange.poll_timeout:30000}")
    private int pollTimeout; // maximum time to wait for a cycle
    
    @Value("${calendar.exchange.soapUri:}")
    private String soapUriString;
    
    @Autowired
    @Qualifier("exchange")
    private CalendarDownloadService calendarDownloadService;
    
    @PostConstruct
    public void init()
    {
        // Makes the pool a quarter larger than poolSize and truncates the result. The default of
        // 10 gives 12 threads, and a poolSize of 3 gives 3 (3.75 truncated). A poolSize of 0 gives
        // 0, and newFixedThreadPool rejects that with an IllegalArgumentException.
        threads = (int) (poolSize * 1.25);
    }
    
    /**
     * Entry point of polling
     */
    @Override
    public Map<String, CalendarDownloadResult> pollForUpdates(
            List<Endpoint> endpoints)
    {
        LOGGER.info("Polling calendars for {} endpoints", endpoints.size());
        // Uses a concurrent map because worker threads write results into it while this thread
        // later reads it.
        Map<String, CalendarDownloadResult> calendarEventsByEndpoint =
                new ConcurrentHashMap<>();
        // Each poll gets its own executor, and waitForJobs shuts it down, so no worker threads
        // outlive the call.
        ThreadPoolExecutor executor = newThreadPoolExecutor();
        
        // Randomise the order in which endpoints are polled.
        Collections.shuffle(endpoints);
        
        // The shuffle above reorders the caller's own list, and it needs a list that supports set.
        scheduleDownloadJobs(endpoints, calendarEventsByEndpoint, executor);
        waitForJobs(executor);
        
        LOGGER.info("Returning calendars for {} endpoints",
                calendarEventsByEndpoint.keySet().size());
        return calendarEventsByEndpoint;
    }
    
    /**
     * Create a new executor with {@link #threads} named threads
     */
    private ThreadPoolExecutor newThreadPoolExecutor()
    {
        return (ThreadPoolExecutor) Executors
                        .newFixedThreadPool(threads, new ThreadFactory()
                        {
                            // Numbers threads from 0 within this executor only, so names run
                            // "Exchange poller thread 0", "... 1", and so on.
                            private volatile int threadNumber = 0;
                            
                            @Override
                            public Thread newThread(Runnable r)
                            {
                                return new Thread(
                                                r,
                                                "Exchange poller thread "
                                                        + threadNumber++);
                            }
                        });
    }
    
    /**
     * Wait for the jobs, at most pollTimeout
     */
    private void waitForJobs(ThreadPoolExecutor executor)
    {
        try
        {
            // shutdown refuses new jobs but lets queued ones run. It must follow
            // scheduleDownloadJobs, because execute after shutdown is rejected.
            executor.shutdown();
            // Returns false when jobs are still queued or running after pollTimeout milliseconds
            // (30000 by default).
            if (!executor.awaitTermination(pollTimeout, TimeUnit.MILLISECONDS))
            {
                // shutdownNow interrupts running jobs and returns the queued jobs that never
                // started. The warning counts only those never-started jobs, and their endpoints
                // get no entry in the map.
                List<Runnable> runnables = executor.shutdownNow();
                LOGGER.warn(
                        "Timed out waiting for {} poll jobs to finish."
                                + "  Will return everything that did finish.",
                        runnables.size());
            }
        }
        catch (InterruptedException e)
        {
            LOGGER.error(
                    "Interrupted while waiting for poll jobs to finish!", e);
            executor.shutdownNow();
            // Restores the interrupt flag so the caller can see it. The map returned afterwards
            // holds whatever finished.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Schedule update jobs to be executed by the executor.
     */
    private void scheduleDownloadJobs(List<Endpoint> endpoints,
            final Map<String, CalendarDownloadResult> calendarEventsByEndpoint,
            ThreadPoolExecutor executor)
    {
        for (final Endpoint endpoint : endpoints)
        {
            try
            {
                // Each job captures its own final endpoint, so jobs share only the result map.
                executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        downloadForEndpoint(calendarEventsByEndpoint, endpoint);
                    }
                });
            }
            catch (RejectedExecutionException e)
            {
                // A rejected endpoint is only logged, so it gets no entry in the result map.
                LOGGER.error("Poll job rejected", e);
            }
        }
    }
    
    /**
     * Download calendar events for one endpoint and add it to the map
     */
    private void downloadForEndpoint(
            Map<String, CalendarDownloadResult> calendarEventsByEndpoint,
            Endpoint endpoint)
    {
        // Every path sets a status on this result, and the finally block stores it. Each job that
        // starts therefore leaves exactly one entry under its endpoint id, and a later job for the
        // same id overwrites an earlier one.
        CalendarDownloadResult result = new CalendarDownloadResult();
        try
        {
            List<CalendarEvent> calendarEvents =
                    calendarDownloadService.downloadEvents(endpoint, null);
            result.setStatus(DownloadStatus.SUCCESS);
            result.setEvents(calendarEvents);
        }
        catch (SchedulingException.CalendarServerException e)
        {
            LOGGER.warn("Unable to update calendar for {}, skipping...",
                    endpoint.getName());
            result.setStatus(DownloadStatus.FAIL);
            // Calendar server failures are recorded as EXTERNAL errors and carry the configured
            // SOAP URI as context.
            result.setErrorResult(
                    new ErrorResult(
                            new ListenerServiceException.SchedulingFailed(
                                    "Unable to update calendar for "
                                            + endpoint.getName(), e,
                                    "Exchange", soapUriString),
                            EventSource.EXTERNAL));
        }
        catch (Throwable t)
        {
            // Any other Throwable, including Errors, becomes a LISTENER error result instead of
            // escaping the job.
            LOGGER.error("Unexpected error polling {}", endpoint.getName(), t);
            result.setStatus(DownloadStatus.FAIL);
            result.setErrorResult(new ErrorResult(
                    new ListenerServiceException(t), EventSource.LISTENER));
        }
        finally
        {
            // ConcurrentHashMap refuses null keys, so an endpoint with a null id throws here and
            // is left out of the map.
            calendarEventsByEndpoint.put(endpoint.getId(), result);
        }
    }
}
