/*
 * Keeps a list of ILTPListner objects and passes each update for a symbol to all of them, in the
 * order they were added. getEvent lazily creates one shared instance, but the public constructor
 * also lets callers build separate instances, each with its own list. Both fire methods call
 * ltpReceived on every listener with the same provider and symbol.
 */
package com.evranix.feedprovider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LTPEvent {
    public static LTPEvent eventInstance;
    private List<ILTPListner> listenersList;

    public static LTPEvent getEvent() {
        if (eventInstance == null) {
            eventInstance = new LTPEvent();
        }
        return eventInstance;
    }

    public LTPEvent() {
        listenersList = new ArrayList<ILTPListner>();
    }

    public void addIndexPictureListener(ILTPListner listener) {
        listenersList.add(listener);
    }

    public void removeIndexPictureListener(ILTPListner listener) {
        listenersList.remove(listener);
    }

    /**
     * Behaves like fireAvailablemarketpictureEvent except that it first prints the listener count.
     */
    public void fireLtpchangeEvent(MarketDataProvider subject, String symbol) {
        System.out.println("fireIndexPictureEvent " + listenersList.size());
        Iterator<ILTPListner> iterator = listenersList.iterator();
        while (iterator.hasNext()) {
            ILTPListner listener = iterator.next();
            listener.ltpReceived(subject, symbol);
        }
    }

    /**
     * Notifies every registered listener of the given symbol's market data.
     */
    public void fireAvailablemarketpictureEvent(MarketDataProvider subject, String symbol) {
        Iterator<ILTPListner> iterator = listenersList.iterator();
        while (iterator.hasNext()) {
            ILTPListner listener = iterator.next();
            listener.ltpReceived(subject, symbol);
        }
    }
}
