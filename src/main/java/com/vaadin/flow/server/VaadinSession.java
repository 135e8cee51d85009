package com.vaadin.flow.server;

import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The state of one user's session, guarded by a lock that changes to its UIs
 * are made under.
 */
public class VaadinSession implements Serializable {

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Checks whether the current thread holds the lock of this session.
     *
     * @return {@code true} if the lock is held by the current thread
     */
    public boolean hasLock() {
        return lock.isHeldByCurrentThread();
    }

    /**
     * Runs the command while holding the lock of this session.
     *
     * @param command
     *            the command to run, not {@code null}
     */
    public void access(Command command) {
        lock.lock();
        try {
            command.execute();
        } finally {
            lock.unlock();
        }
    }
}
