package com.ellelia.keeplive.config;

import com.ellelia.keeplive.event.FunJobEvent;

public class GlobalConfig {
    /** Told of each run of the periodic job; null while nobody listens. */
    public static FunJobEvent doCall;
}
