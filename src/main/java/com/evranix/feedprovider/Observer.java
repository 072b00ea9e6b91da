/*
 * Generic callback that hands an observer the subject that changed and one argument.
 */
package com.evranix.feedprovider;

public interface Observer<S, A> {

    void update(S subject, A arg);
}
