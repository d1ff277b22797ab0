/*
 * Reads CPU details from Linux proc and sysfs text files through one line-scanning helper. The
 * model falls back to Build.HARDWARE, and a frequency that cannot be read or parsed gives 0.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * CPU 信息
 */
public class CpuUtils {

    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpu0/cpufreq/";

    /**
     * With a null prefix this returns the first line, trimmed; otherwise it returns the trimmed
     * text after the first colon of the first line that starts with prefix and has a colon after
     * position 0. The result is null when nothing matches or reading fails.
     */
    private static String readLine(String path, String prefix) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                if (prefix == null) {
                    return line.trim();
                }
                if (line.startsWith(prefix) && line.indexOf(':') > 0) {
                    return line.substring(line.indexOf(':') + 1).trim();
                }
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * /proc/cpuinfo 中的 CPU 型号，取不到时为 Build.HARDWARE
     */
    public static String getCpuModel() {
        // Keys are tried in this order, so a Hardware line wins over model name; matching is
        // case-sensitive, so the lowercase per-core "processor" lines do not match Processor.
        String[] keys = { "Hardware", "model name", "Processor" };
        for (String key : keys) {
            String model = readLine("/proc/cpuinfo", key);
            if (model != null && model.length() > 0) {
                return model;
            }
        }
        return Build.HARDWARE;
    }

    public static int getCpuCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    private static int readFrequency(String file) {
        try {
            // readLine returns null for a missing file and Integer.parseInt(null) throws, so a
            // missing file and a non-numeric value both give 0.
            return Integer.parseInt(readLine(CPU_FREQ_DIR + file, null));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return 最高频率（kHz），取不到时为 0
     */
    public static int getCpuMaxFrequency() {
        return readFrequency("cpuinfo_max_freq");
    }

    /**
     * @return 最低频率（kHz），取不到时为 0
     */
    public static int getCpuMinFrequency() {
        return readFrequency("cpuinfo_min_freq");
    }
}
