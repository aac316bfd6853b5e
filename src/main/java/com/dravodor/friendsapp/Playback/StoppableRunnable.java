package com.dravodor.friendsapp.Playback;

/**
 * A task run on its own thread; subclasses put the work in stoppableRun.
 */
public abstract class StoppableRunnable implements Runnable {

    public abstract void stoppableRun();

    @Override
    public void run() {
        stoppableRun();
    }
}
