package unnamed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask
    extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onFinished(boolean success);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // &= rather than && so every path is tried even after one fails. With no paths the
            // result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread.
        listener.onFinished(success);
    }
}
