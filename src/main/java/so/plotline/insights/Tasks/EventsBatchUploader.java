/*
 * Buffers tracked events in the local database and uploads them in batches. addEvent and flush
 * queue work on a single-thread executor, and a scheduled thread runs the same upload on a timer.
 * A shared ReentrantLock keeps saving and uploading from overlapping across those two threads.
 * Rows are deleted only after the server confirms the batch, so a failed batch stays stored and is
 * retried on a later run. Building the object starts the periodic upload, and shutdown stops both
 * threads.
 */
package so.plotline.insights.Tasks;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Database.EventDao;
import so.plotline.insights.Database.EventRecord;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.EventPayload;
import so.plotline.insights.Network.APIHelper;
import so.plotline.insights.Network.UploadCallback;
import so.plotline.insights.Plotline;

public class EventsBatchUploader {

    // <editor-fold desc="Class members">
    public final int maxEventsBatch;
    /**
     * Seconds between the end of one periodic upload and the start of the next.
     */
    public final int maxEventsWaitTime;

    /**
     * Held by both the executor and the scheduler thread, so a save never interleaves with
     * reading, uploading and deleting a batch.
     */
    public final ReentrantLock lock;
    public final ScheduledExecutorService scheduler;
    public final ExecutorService executor;

    public EventDao eventDao;
    // </editor-fold>

    public static void submitEvent(EventPayload eventObject) {
        // Does nothing when no uploader exists, before creation or after stopUploader, so events
        // submitted then are dropped rather than stored.
        EventsBatchUploader eventsBatchUploader = Plotline.getInstance().getEventsBatchUploader();
        if (eventsBatchUploader != null) {
            eventsBatchUploader.addEvent(eventObject);
        }
    }

    public EventsBatchUploader(int maxEventsBatch, int maxEventsWaitTime) {
        this.maxEventsBatch = maxEventsBatch;
        this.maxEventsWaitTime = maxEventsWaitTime;

        lock = new ReentrantLock();
        scheduler = Executors.newScheduledThreadPool(1);
        executor = Executors.newSingleThreadExecutor();
        // The Plotline database must already be available; the DAO is taken once here and used by
        // every later save and upload.
        eventDao = Plotline.getInstance().getDb().eventDao();

        DebugHelper.log("Events Batch Uploader initialized with maxEventsBatch: " + maxEventsBatch + " and maxEventsWaitTime: " + maxEventsWaitTime);

        // The periodic upload begins as soon as the object is built; no separate start call is
        // needed.
        scheduleFlush();
    }

    public static void stopUploader() {
        EventsBatchUploader eventsBatchUploader = Plotline.getInstance().getEventsBatchUploader();
        if (eventsBatchUploader != null) {
            try {
                eventsBatchUploader.shutdown();
                // Clearing the singleton reference makes later submitEvent calls do nothing
                // instead of reaching the shut-down executor.
                Plotline.getInstance().setEventsBatchUploader(null);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

    public void addEvent(EventPayload event) {
        try {
            // Saving runs off the caller's thread. After shutdown, execute throws
            // RejectedExecutionException, which the outer catch logs, and the event is dropped.
            executor.execute(() -> {
                lock.lock();
                DebugHelper.log("Event added: " + event.eventName);
                try {
                    saveEvent(event);
                } finally {
                    lock.unlock();
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public void saveEvent(EventPayload eventObject) {
        try {
            EventRecord eventRecord = new EventRecord();
            eventRecord.eventName = eventObject.eventName;
            // Properties are stored as JSON text and parsed back into a JSONObject in
            // uploadEvents. The timestamp is taken when this task runs, not when the event was
            // submitted.
            eventRecord.properties = eventObject.properties.toString();
            eventRecord.timestamp = System.currentTimeMillis();
            eventDao.insert(new EventRecord[]{eventRecord});
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Flushes the current batch of events.
     */
    public void flush() {
        try {
            // Queued behind earlier addEvent tasks on the same single thread, so events submitted
            // before flush is called are saved before its upload runs.
            executor.execute(() -> {
                lock.lock();
                DebugHelper.log("Flushing Events");
                try {
                    uploadPendingEvents();
                } finally {
                    lock.unlock();
                }
            });
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Shuts down the scheduler and executor services.
     */
    public void shutdown() {
        // The scheduler stops further periodic runs. The executor still finishes saves and flushes
        // already queued but accepts no new ones.
        scheduler.shutdown();
        executor.shutdown();
    }

    /**
     * Schedules the flush action every maxEventsWaitTime seconds.
     */
    public final void scheduleFlush() {
        try {
            // scheduleWithFixedDelay waits 5 seconds, then maxEventsWaitTime seconds after each
            // run ends; with 30, runs start at about 5 s and then 30 s after each one finishes.
            // The catch matters, because a periodic task that throws is never run again.
            scheduler.scheduleWithFixedDelay(() -> {
                lock.lock();
                try {
                    uploadPendingEvents();
                } catch (Exception e) {
                    DebugHelper.logException(e);
                } finally {
                    lock.unlock();
                }
            }, 5, maxEventsWaitTime, TimeUnit.SECONDS);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    public final void uploadPendingEvents() {
        try {
            // One batch per run, with maxEventsBatch passed to the DAO query; an empty result
            // skips the network call.
            List<EventRecord> pendingEvents = eventDao.getEvents(maxEventsBatch);
            if (!pendingEvents.isEmpty()) {
                DebugHelper.log("Uploading events: " + pendingEvents.size());
                uploadEvents(pendingEvents);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Uploads the given events to the server and then deletes them from the local database.
     *
     * @param eventsToUpload List of EventRecord objects to upload.
     */
    public final void uploadEvents(List<EventRecord> eventsToUpload) {
        JSONArray eventsArray = new JSONArray();
        List<Integer> eventIds = new ArrayList<>();
        // Below N nothing is sent, so nothing is deleted
        Boolean deleteEvents = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

        for (EventRecord event : eventsToUpload) {
            JSONObject eventObject = new JSONObject();
            // The id is collected even when building the JSON below fails, so such a record is
            // sent with the fields already set and is deleted with the batch.
            eventIds.add(event.id);

            try {
                eventObject.put("eventName", event.eventName);
                eventObject.put("properties", new JSONObject(event.properties));
                eventObject.put("timestamp", event.timestamp);
            } catch (JSONException e) {
                DebugHelper.logException(e);
            }

            eventsArray.put(eventObject);
        }

        // Send the events to the server
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture<Void> uploadFuture = new CompletableFuture<>();
            APIHelper.trackEvents(
                    eventsArray,
                    new UploadCallback() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            uploadFuture.complete(null);
                        }

                        @Override
                        public void onFailure() {
                            uploadFuture.completeExceptionally(new Exception("Events upload failed"));
                        }
                    }
            );

            // Wait for the upload to finish before deleting the events
            try {
                // join blocks this thread while it holds the lock, until a callback fires;
                // completeExceptionally makes join throw CompletionException.
                uploadFuture.join();
            } catch (Exception e) {
                // A failed upload keeps the rows, so the same events are picked up again on the
                // next run.
                deleteEvents = false;
            }
        }

        // Delete the sent events from the local database
        if (deleteEvents) {
            try {
                // Removes only the ids collected for this batch, leaving any other stored events
                // for later runs.
                eventDao.delete(eventIds);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
    }

}
