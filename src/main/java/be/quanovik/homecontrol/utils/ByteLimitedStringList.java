/*
 * Keeps a FIFO list of strings whose total String.length() stays within a limit. Adding a string
 * evicts the oldest entries until the new one fits. mByteSize is kept equal to the summed lengths
 * on each add and remove.
 */
package be.quanovik.homecontrol.utils;

import java.util.LinkedList;

/**
 * List of strings that has a maximum byte size.
 * When new items are added, old items are removed.
 */
public class ByteLimitedStringList {

    /**
     * Limit compared against the sum of String.length() values, not encoded bytes.
     */
    private final long MAX_BYTE;

    private long mByteSize;
    private LinkedList<String> mList;


    public ByteLimitedStringList(long bytes){
        MAX_BYTE = bytes;
        mByteSize = 0;
        mList = new LinkedList<>();
    }

    /**
     * Returns a new list holding the same strings, so changing it leaves this object untouched.
     */
    public LinkedList<String> getList() {
        LinkedList<String> list = new LinkedList<>();
        for (String item : mList) {
            list.add(item);
        }
        return list;
    }

    public long getByteSize() {
        return mByteSize;
    }

    /**
     * Null is ignored. Example: with a limit of 10 and ["abcd","ef"] (total 6), adding a
     * 5-character string gives 11 > 10. That evicts "abcd", leaving 2+5=7. A string longer than
     * the limit empties the list and is still added.
     */
    public void add(String message) {
        if (message == null){
            return;
        }
        // Remove previous messages until the new message fits within the maximum byte size
        while (mByteSize + message.length() > MAX_BYTE && !mList.isEmpty()) {
            remove(0);
        }
        mList.add(message);
        mByteSize += message.length();

    }

    /**
     * Removes only the first entry equal to the argument. The size shrinks only if an entry was
     * found.
     */
    public boolean remove(String messageToRemove){
        if (messageToRemove == null){
            return false;
        }
        if (mList.remove(messageToRemove)) {
            mByteSize -= messageToRemove.length();
            return true;
        }
        return false;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0..size()-1. Index 0 is the oldest
     * entry.
     */
    public boolean remove(int idx){
        String removedItem = mList.remove(idx);
        if (removedItem != null) {
            mByteSize -= removedItem.length();
        }
        return removedItem != null;
    }

    public String get(int idx){
        return mList.get(idx);
    }

    public int size(){
        return mList.size();
    }


}
