package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ServiceStarter
{
    /**
     * Starts the service as a foreground service where the platform has those, else as a plain one.
     */
    public static void startForegroundService(Context context, Intent intent)
    {
        // Services started this way call startForeground in onCreate, as Android O and later
        // require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }
}
