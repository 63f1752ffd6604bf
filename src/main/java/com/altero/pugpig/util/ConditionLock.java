package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/** A re-entrant lock with one condition; await and signal are called with the lock held. */
public class ConditionLock extends ReentrantLock
{
    private final Condition condition = newCondition();

    public void await() throws InterruptedException
    {
        // Releases the lock while waiting and takes it again before returning. Called without
        // holding it, it throws IllegalMonitorStateException.
        condition.await();
    }

    public void signal()
    {
        condition.signal();
    }
}
