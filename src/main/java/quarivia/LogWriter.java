/*
 * Runs a minimum-priority background thread that drains LogEntry objects from a shared queue and
 * passes each one to Engine.writeLog. Producer threads call enqueue, which caps how far the queue
 * may grow depending on the entry's level and lets through one overflow warning per 60000 of
 * Engine time. The run loop calls dequeue, which blocks with timed waits and periodically flushes
 * the engine's log file writer through flushIfDue. requestStop and forceStop set stopRequested;
 * the loop then keeps writing until the queue is empty, sets finished and exits.
 */
package quarivia;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LogWriter extends Thread
{
    /**
     * Its own monitor is the lock that enqueue, dequeue and clearQueues hold for add, wait, notify
     * and clear.
     */
    public List queue = null;
    public List backlog =null;

    /**
     * Set by requestStop or forceStop; it makes dequeue wait in 200 ms steps and return once the
     * queue is empty.
     */
    boolean stopRequested = false;
    /**
     * Set by run once a stop is requested and the queue is empty; after that enqueue drops every
     * new entry.
     */
    boolean finished = false;
    Engine engine = null;
    int timeoutMs = 6000;
    boolean running = false;
    /**
     * Engine time of the last overflow warning, 0 until the first one.
     */
    long lastOverflowWarning = 0;

	public LogWriter(Engine engine)
	{
        this.engine = engine;
        // Both lists lock on themselves for single calls such as size or isEmpty, so enqueue can
        // check the size without taking the queue's monitor.
        queue = Collections.synchronizedList(new LinkedList());
        backlog = Collections.synchronizedList(new LinkedList());
	}

    public void requestStop()
    {
        try
        {
            stopRequested = true;
            forceStop();
        }
        catch (Throwable t) {}
    }

    public void forceStop()
    {
        try
        {
            stopRequested = true;
            if (queue == null) return;
            //called without holding the queue lock, so this throws and the fallback below runs
            queue.notifyAll();
        }
        catch (Throwable e)
        {
            try
            {
                // This entry goes straight to writeEntry rather than through the queue, and its
                // level 98222 matches the value that dequeue discards.
                LogEntry stopMarker = new LogEntry();
                stopMarker.level = 98222;
                writeEntry(stopMarker);

                if (engine != null && engine.logToFile && engine.logFlushed == false && engine.logFileWriter != null) //general variables only used for this, not sync issues
                {
                    // logFlushed and lastFlushTime are updated the same way flushIfDue updates
                    // them.
                    engine.logFlushed = true;
                    engine.lastFlushTime = Engine.currentTime();
                    engine.logFileWriter.flush();
                }
            }
            catch (Throwable t) {}
        }
    }

    //--------------------------------- Write -----------------------------------------------------------------------------------------------

    void writeEntry(LogEntry log)
    {
        engine.writeLog(log.level, log.message, log.detail);
    }

    //--------------------------------- Queue -----------------------------------------------------------------------------------------------

    public void enqueue(LogEntry log)
    {
        // Entries are dropped without notice when the queue is missing, the entry is null or the
        // writer has finished.
        if (queue == null) return;
        if (log == null) return;
        if (finished) return;

        //-- Anti flooding: the allowed queue length grows with the log level.
        if (queue.size() > 1000)
        {
            // The multiplier starts at 1, gains 1 when Engine.lowResources is false and 1 for each
            // log-level threshold exceeded (5, 7, 9, 10, 11), then adds Engine.logQueueFactor; for
            // example lowResources false, logLevel 8 and factor 0 give 4, so a level 3 entry is
            // refused above 800*4 = 3200 queued entries.
            int multiply = 1;
            if (!Engine.lowResources) multiply++;
            if (engine.logLevel > 5)
            {
                multiply++;
                if (engine.logLevel > 7)
                {
                    multiply++;
                    if (engine.logLevel > 9)
                    {
                        multiply++;
                        if (engine.logLevel > 10)
                        {
                            multiply++;
                            if (engine.logLevel > 11)
                            {
                                multiply++;
                            }
                        }
                    }
                }
            }
            multiply = multiply + Engine.logQueueFactor;
            // Levels 1 and below allow 1000 per multiplier unit, levels 2 to 4 allow 800 and level
            // 5 and above allow 500, so at the same queue length the lower-numbered levels are
            // accepted longest.
            if ((log.level <= 1 && queue.size() > (1000*multiply) ) || (log.level > 1 && log.level < 5 && queue.size() > (800*multiply)) || (log.level >= 5 && queue.size() > (500*multiply)) )
            {
                // Within 60000 of the last warning the entry is dropped; otherwise the caller's
                // own LogEntry object is rewritten into a level 2 warning and queued.
                if (lastOverflowWarning != 0 && Engine.currentTime() - lastOverflowWarning <= 60000)
                {
                    //Add nothing.
                    return;
                }
                else
                {
                    //Add the warning instead.
                    lastOverflowWarning = Engine.currentTime();
                    log.level = 2;
                    log.message = "WARNING, log queue overflow";
                }
            }
        }

        //notify reader thread, if waiting
        synchronized (queue)
        {
            // Adding and notifying while holding the queue's monitor wakes a dequeue that is
            // blocked in wait.
            queue.add(log);
            queue.notifyAll();
        }
    }

    /**
     * Waits on the queue while it is empty, woken by enqueue's notifyAll or a timeout: 2000 ms
     * normally, with a flushIfDue before each wait, or 200 ms once stopping. Returns null when
     * finished, when a stop is requested and the queue is empty, on error, or for a level 98222
     * entry.
     */
    public LogEntry dequeue()
    {
        try
        {
            if (queue == null) return null;
            LogEntry out = null;
            synchronized (queue)
            {
                while (queue.isEmpty())
                {
                    if (finished) break;
                    if (stopRequested || engine == null || engine.appStopping)
                    {
                        queue.wait(200);
                    }
                    else
                    {
                        flushIfDue();
                        queue.wait(2000);
                    }

                    if (stopRequested && queue.isEmpty()) break;
                }
                if (!queue.isEmpty())
                {
                    out = (LogEntry)queue.remove(0);
                    // The entry is removed from the queue but null is returned, so run never
                    // writes it.
                    if (out != null && out.level == 98222) out = null;
                }
            }
            return out;
        }
        catch (Throwable e)
        {
            if (!Engine.loggerErrorsMuted) engine.logLevelError(3, "LoggerGetData", e);
        }
        return null;
    }

    /**
     * Flushes when a file writer exists, logFlushed is false and either lastFlushTime is still 0
     * or more than 4500 has passed since it; for example a last flush at 10000 and now 14600 give
     * 4600, so it flushes and sets logFlushed, and no further flush happens here until logFlushed
     * is false again.
     */
    void flushIfDue()
    {
        try
        {
            //generic flush - syncing is ok.
            if ((!stopRequested && engine != null) && (engine.logToFile && engine.logFlushed == false && engine.logFileWriter != null) && (Engine.currentTime() - engine.lastFlushTime > 4500 || engine.lastFlushTime == 0) )
            {
                engine.logFlushed = true;
                engine.lastFlushTime = Engine.currentTime();
                engine.logFileWriter.flush();
            }
        }
        catch (Throwable e) {engine.logLevelError(3, "LoggerCheckFlushToDisk", e);}
    }

    @Override
    public void run()
    {
        try
        {
            // Registers under the name "Logger", then lowers its own priority; a failure in
            // setPriority is ignored.
            engine.registerThread("Logger");

            try{ setPriority(Thread.MIN_PRIORITY); }catch (Throwable t) {}
            running = true;
            int unrestCount = 0;

            //Logger until stop forced.
            while (finished == false)
            {
                //Do this regardless of exceptions; on a stop, the entries still queued are written first
                if ((stopRequested && queue.isEmpty()) || engine == null) finished = true;

                try
                {
                    LogEntry log = dequeue();
                    if (log != null)
                    {
                        writeEntry(log);

                        //Prevent Logger from exhausting and hanging the application when it's already buried in the logger queue.
                        unrestCount++;
                        // After more than 1000 entries written without the queue ever being empty,
                        // the thread sleeps briefly so other threads get CPU time.
                        if (unrestCount > 1000)
                        {
                            unrestCount = 0;
                            Thread.sleep(0);
                            Thread.sleep(1);
                        }
                    }
                    else
                    {
                        // An empty poll resets the burst count, gives a flush its chance and
                        // pauses 10 ms before polling again.
                        unrestCount = 0;
                        flushIfDue();

                        Thread.sleep(10);
                    }
                }
                catch (Throwable e)
                {
                    // During normal running an error discards every pending entry in both lists
                    // after Engine.sleepMs(20); while stopping, errors are ignored.
                    if (!stopRequested)
                    {
                        Engine.sleepMs(20);
                        clearQueues(); //Clear logger on error
                    }
                }
            }

            // Calling notifyAll without holding the queue's monitor throws
            // IllegalMonitorStateException, so this reaches forceStop's fallback, which writes the
            // level 98222 entry and flushes pending file output.
            requestStop();
        }
        catch (Throwable e)
        {
            Engine.printFatal("FATALCATCH: y4f35344r");
        }

        running = false;
    }

    /**
     * The queue is cleared while holding its monitor so the clear does not run between an
     * enqueue's add and its notify; any failure is ignored.
     */
    void clearQueues()
    {
        try
        {
            //Clear backlog.
            if (!backlog.isEmpty()) backlog.clear();
            //Clear queue.
            if (!queue.isEmpty()) synchronized (queue) { queue.clear(); }
        }
        catch (Throwable e) {}
    }
}
