package com.siemens.polarion.loganalyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
* Circular buffer of parsed log lines.
* <p>Backed by a bounded java.util.concurrent.LinkedBlockingDeque<>.
*/
class CircularBuffer {
    private int CAPACITY;
    public LinkedBlockingDeque<LogLineParsed> deque;
    
    CircularBuffer(int capacity){
        this.CAPACITY = capacity;
        this.deque = new LinkedBlockingDeque<LogLineParsed>(capacity);
    }
    
    /**
    * This method will remove the oldest log entery from the buffer, if the buffer is full 
    * and add new event.
    * <p>Adds the specified element <b>LogLineParsed</b> to the Circular Buffer.
    * @param element {@code LogLineParsed}. The appended element to the queue.
    */
    public void add(LogLineParsed element){
        // When full, the oldest (head) entry is dropped first, so the bounded deque's add() never
        // runs out of room and throws IllegalStateException.
        if (deque.size() == CAPACITY){
            deque.remove();
        }
        deque.add(element);
    }
    
    /**
     * Searches the circular buffer and returns the next closest available valid log entery.
     *
     * @return {@code LogLineParsed}The next closest available valid log line.
     * If a valid line is not found, null will be returned.
     */
    public LogLineParsed getLastValidLine(){
        // The array is newest first, so index 0 is the most recently added line.
        LogLineParsed[] logLines = getBufferedDataInArray();
        int size = logLines.length;
        for(int i = 0; i < size; i++){
                // perform deep copy to avoid updating the references
                LogLineParsed llp = new LogLineParsed(logLines[i].toString(), i);
            // The copy is re-parsed from toString() output, and its lineNum is the index in the
            // reversed array, not the line number in the log.
            if(llp.isValid()){
                return llp;
            }
        }
        return null;
    }

    /**
     * Creates a list of all the lines from the circular buffer which contain the given
     * thread name.
     *
     * @param threadName {@code String}The thread name of the requested list.
     * @return {@code List<LogLineParsed>}
     */
    public List<LogLineParsed> getSameThreadLines(String threadName){
        LogLineParsed[] logLines = getBufferedDataInArray();
        List<LogLineParsed> logsOfTheSamethread = new ArrayList<>();
        for(int i = 0, size = logLines.length; i < size; i++){
            // This matches against the whole formatted text, so a thread name that appears in the
            // message or class name also selects the line.
            if(logLines[i].toString().contains(threadName)){
                logsOfTheSamethread.add(logLines[i]);
            }
        }
        return logsOfTheSamethread;
    }
    
    
    /**
     * this method will invert the elements in LogLineParsed array.
     * <p> Copies the buffered elements into a new array in reverse order (newest first).
     *
     * @return {@code LogLineParsed[]} the reversed copy of the buffer contents.
     */
    private LogLineParsed[] getBufferedDataInArray(){
        // A zero-length array makes toArray allocate one of the right size. Reversing the
        // Arrays.asList view reverses that array in place.
        LogLineParsed[] tempArray = deque.toArray(new LogLineParsed[0]);
        Collections.reverse(Arrays.asList(tempArray));
        return tempArray;
    }
}
