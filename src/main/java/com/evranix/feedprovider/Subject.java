package com.evranix.feedprovider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the attached observers; notify passes a change to each of them in the order they were
 * attached. Observers may be attached from one thread while another notifies.
 */
public class Subject<S, A> {

	private final List<Observer<S, A>> observers = new CopyOnWriteArrayList<Observer<S, A>>();

	public void attach(Observer<S, A> observer) {
		observers.add(observer);
	}

	public void notify(S subject, A arg) {
		for (Observer<S, A> observer : observers) {
			observer.update(subject, arg);
		}
	}
}
