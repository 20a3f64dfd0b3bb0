/*
 * Shares one single-thread executor, so history loads and report imports run one at a time.
 */
package com.miritra.phone;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class GarminHistoryIO {
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private GarminHistoryIO() {}
}
