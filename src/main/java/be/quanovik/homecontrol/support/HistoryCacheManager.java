/*
 * Persists call-history lines to call_history.txt in the app's files directory. add appends lines
 * to an in-memory list, and writeFile overwrites the file with that whole list; both synchronize
 * on the manager. getSavedFile reads the file into a byte-limited list, makes that the in-memory
 * list and rewrites the file from it, so any trimming to MAX_SIZE is persisted.
 */
package be.quanovik.homecontrol.support;

import android.content.Context;

import be.quanovik.homecontrol.utils.ByteLimitedStringList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class HistoryCacheManager {

    /**
     * Byte budget of 1 MiB (1048576) passed to ByteLimitedStringList when the file is read.
     */
    private static final long MAX_SIZE = 1024 * 1024;

    private static final String TAG = "HistoryCacheManager";

    protected static final String FILE_NAME = "call_history.txt";
    protected static final int MAX_ELEM = 100;
    protected Context mContext;

    protected List<String> mList = new ArrayList<>(MAX_ELEM);

    public HistoryCacheManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps at most MAX_ELEM - 1 entries: adding the 100th line drops the oldest, leaving 99.
     */
    public synchronized void add(String toAdd) {
        mList.add(toAdd);
        //max list size
        while (mList.size() >= MAX_ELEM) {
            mList.remove(0);
        }
    }

    /**
     * Not synchronized. An IOException while reading is printed, and the lines read up to that
     * point are kept.
     */
    public List<String> getSavedFile() {
        ByteLimitedStringList list = new ByteLimitedStringList(MAX_SIZE);

        BufferedReader fileReader = null;
        try {
            fileReader = new BufferedReader(new FileReader(getFile()));
            String currentLine = fileReader.readLine();
            while (currentLine != null) {
                list.add(currentLine);
                currentLine = fileReader.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Replaces the in-memory list, so lines added before the load finished are dropped.
        mList = list.getList();
        // dump to disk
        try
        {
            // The file is recreated empty first, then rewritten from the loaded list.
            getFile().delete();
            getFile().createNewFile();
            writeFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return mList;
    }

    /**
     * Opens the file in overwrite mode and writes the whole in-memory list in place of its
     * existing content.
     */
    public synchronized void writeFile() {
        FileWriter fstream = null;
        BufferedWriter out = null;
        PrintWriter writer = null;
        try {
            File f = getFile();
            fstream = new FileWriter(f, false);
            out = new BufferedWriter(fstream);
            writer = new PrintWriter(out);
            // Because the file is opened in overwrite mode, lines removed from mList also
            // disappear from disk.
            for (int i = 0; i < mList.size(); i++) {
                writer.println(mList.get(i));
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fstream != null) {
                try {
                    fstream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the file if it is absent, so the FileReader in getSavedFile finds a file; an
     * IOException from creation propagates to the caller.
     */
    protected File getFile() throws IOException {
        File f = new File(mContext.getFilesDir(), FILE_NAME);
        if (!f.exists()) {
            f.createNewFile();
        }
        return f;
    }

    /**
     * Same as getSavedFile; the returned list is assigned again, and it is the one getSavedFile
     * already set.
     */
    public void loadSavedFile() {
        mList = getSavedFile();
    }
}
