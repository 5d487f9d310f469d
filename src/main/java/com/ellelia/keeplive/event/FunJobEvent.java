package com.ellelia.keeplive.event;

/** Receives each run of the keep-alive job. */
public interface FunJobEvent {
    void doKeepJobEvent();
}
