package com.miritra.core;

/**
 * Clock anchor
 *
 * @param wall epoch milliseconds
 * @param uptime monotonic since boot
 * @param boot boot identity
 */
public record ClockReading(long wall, long uptime, String boot) {
    /**
     * Wall time and uptime must be non-negative, and boot must be non-blank text of at most 128
     * characters.
     */
    public ClockReading {
        if (wall < 0 || uptime < 0 || boot == null || boot.isBlank() || boot.length() > 128) {
            throw new IllegalArgumentException("Invalid clock reading");
        }
    }
}
