/*
 * Measures system-wide CPU busy time as whole percentages from the first line of /proc/stat. Each
 * hasData() call reads the file once and compares it with the total and idle tick counts saved by
 * the previous read, so each call covers the interval since the last one. The three getters only
 * return what the last sample left and never read the file themselves. A usage value, the peak and
 * the running sum change only after two readable samples in which the total has grown.
 */
package com.zalnolio.cchelper.sdk.rtc;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 系统 CPU 占用率（%），由 /proc/stat 在相邻两次采样之间的时间片计算。
 * 每次 hasData() 采样一次，第二次采样后才有数据。
 */
public class CpuMonitor {
    /**
     * -1 means no sample has been read yet, so the first read only stores a baseline and records
     * no usage.
     */
    private long lastTotal = -1;
    private long lastIdle;
    private int samples;
    private int currentUsage;
    private int peakUsage;
    private long usageSum;

    public synchronized boolean hasData() {
        sample();
        return samples > 0;
    }

    public synchronized int getCurrentUsage() {
        return currentUsage;
    }

    public synchronized int getAverageUsage() {
        // Integer mean of the recorded samples, truncated toward zero; 0 before any exist.
        return samples == 0 ? 0 : (int) (usageSum / samples);
    }

    public synchronized int getPeakUsage() {
        return peakUsage;
    }

    private void sample() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            // cpu  user nice system idle iowait irq softirq ...
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++) {
                total += Long.parseLong(fields[i]);
            }
            // Idle is the idle column plus iowait (fields 4 and 5 after the "cpu" label); iowait
            // is added only when the line has that column.
            long idle = Long.parseLong(fields[4]) + (fields.length > 5 ? Long.parseLong(fields[5]) : 0);
            // Skipped on the first read and when no ticks have passed, which also keeps the
            // division below from being by zero.
            if (lastTotal >= 0 && total > lastTotal) {
                // Busy share of the elapsed ticks: with 1000 new total ticks of which 250 were
                // idle, this gives 100 * 750 / 1000 = 75.
                currentUsage = (int) (100 * ((total - lastTotal) - (idle - lastIdle)) / (total - lastTotal));
                peakUsage = Math.max(peakUsage, currentUsage);
                usageSum += currentUsage;
                samples++;
            }
            lastTotal = total;
            lastIdle = idle;
        } catch (Exception e) {
            // /proc/stat is not readable on this system: no data
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
