package be.quanovik.homecontrol.support;

import android.content.Context;
import android.support.v4.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class SupportHelper
{

    /**
     * Uses the external cache directory when it exists, otherwise app files opened with
     * MODE_PRIVATE. Existing content is overwritten. Returns null if opening fails. The
     * caller must close the writer.
     */
    public static Pair<File, PrintWriter> prepareAttachmentFile(Context context, String name)
    {
        FileOutputStream fileOutputStream;
        File file;
        try
        {
            if (context.getExternalCacheDir() != null)
            {
                file = new File(context.getExternalCacheDir().getAbsolutePath() + "/" + name);
                fileOutputStream = new FileOutputStream(file);
            }
            else
            {
                fileOutputStream = context.openFileOutput(name, Context.MODE_PRIVATE);
                file = context.getFileStreamPath(name);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        PrintWriter fileWriter = new PrintWriter(new OutputStreamWriter(fileOutputStream));
        return Pair.create(file, fileWriter);
    }

}
