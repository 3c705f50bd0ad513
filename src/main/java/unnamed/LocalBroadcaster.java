/*
 * Delivers intents only to receivers registered in this process, without the system, by matching
 * each receiver's IntentFilter and calling onReceive directly. getInstance creates one shared
 * instance on its first call, keeping the application context so the instance outlives the
 * component that asked first. Registering adds a map entry and works from any thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Broadcasts within this process. A sent intent reaches each registered receiver whose filter
 * matches it, on the main thread, after the sender has returned.
 */
public class LocalBroadcaster
{
    private static LocalBroadcaster instance = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One filter per receiver; registering the same receiver again replaces its filter.
     */
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcaster(Context context)
    {
        this.context = context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        receivers.remove(receiver);
    }

    public void sendBroadcast(Intent intent)
    {
        handler.post(() ->
        {
            // The snapshot lets a receiver register or unregister others during delivery without
            // disturbing the loop.
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : new ArrayList<>(receivers.entrySet()))
            {
                // A receiver that an earlier one unregistered is not told.
                if (receivers.containsKey(entry.getKey()) && entry.getValue().match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcaster") >= 0)
                {
                    entry.getKey().onReceive(context, intent);
                }
            }
        });
    }
}
