package com.quatatra.dafyomi.data;

/**
 * A plain holder for dynamic ad settings: source and click URLs and two display flags.
 */
public class DynamicAdData {
    public String adSrcUrl;
    public String adClickDestUrl;
    public boolean shouldShowClickDestAsExternal;
    public boolean shouldShowDoNoShowAgain;
}
