package ru.selsator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Message ids in numeric order, so "999" comes before "1000". Serializable, because the message
 * cache is stored to a file together with its comparator.
 */
public class MessageIdComparator implements Comparator<String>, Serializable {
    @Override
    public int compare(String id1, String id2) {
        return Long.compare(Long.parseLong(id1), Long.parseLong(id2));
    }
}
