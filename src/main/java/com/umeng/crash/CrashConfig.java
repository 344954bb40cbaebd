package com.umeng.crash;

/**
 * The crash module's settings; UCrash.init fills them.
 */
public final class CrashConfig {

    private static final CrashConfig INSTANCE = new CrashConfig();

    public String appKey = "";
    public String versionName = "";
    public String channel = "";
    public long buildId = 0L;
    public String crashDir = null;
    /** Crash logs written per day. */
    public int maxGenerateCount = 10;
    /** Exception logs uploaded per day. */
    public int maxUploadCount = 10;

    private CrashConfig() {
    }

    public static CrashConfig getInstance() {
        return INSTANCE;
    }
}
