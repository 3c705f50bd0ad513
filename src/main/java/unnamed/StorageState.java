/*
 * Reports whether external storage is mounted with read and write access.
 */
package unnamed;

import android.os.Environment;

public class StorageState
{
    public static boolean isWritable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
