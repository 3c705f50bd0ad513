package com.mivorio.dev711371.app955234;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the part of Android that Robolectric leaves out: builds and starts each service that the
 * code asked to start, runs the main looper, and waits until nothing is left in flight.
 */
final class AndroidHost
{
    @SuppressWarnings("unchecked")
    static void settle() throws Exception
    {
        List<ServiceController<?>> running = new ArrayList<>();
        // AsyncTask work runs on this pool, so its active count shows tasks still in flight.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Robolectric stops the clock, so the bound is counted in turns of 10 ms. An idle pool thread
        // takes a moment to show a task it was handed as active, so quiet must hold for two turns.
        int quietTurns = 0;
        // 3000 turns of 10 ms make the 30 s limit in the message below.
        for (int turn = 0; turn < 3000; turn++)
        {
            boolean quiet = tasks.getActiveCount() == 0;
            for (ServiceController<?> controller : running)
            {
                // Each IntentService stops itself once its queue is empty, so a running one is
                // still busy.
                quiet &= shadowOf(controller.get()).isStoppedBySelf();
            }
            // Quiet also needs no posted broadcasts and no start request waiting.
            quiet &= shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null;
            quietTurns = quiet ? quietTurns + 1 : 0;
            if (quietTurns == 2)
            {
                for (ServiceController<?> controller : running)
                {
                    // Destroyed only once all is quiet, so no service is cut off mid-job.
                    controller.destroy();
                }
                return;
            }

            // Running posted broadcasts can start more services, which are picked up next.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each request builds a new instance, so two requests to one service class run on
                // separate instances.
                running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            }
            // Gives worker threads time to move on between turns.
            Thread.sleep(10);
        }
        throw new AssertionError("still busy after 30 s");
    }
}
