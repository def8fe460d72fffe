/*
 * Plain holder of four public int fields that together identify one page; it has no behavior.
 */
package com.quatatra.dafyomi.data;

public class ShasPageData {
    public int globalPageId;
    public int masechetId;
    public int innerPageNum;
    public int pageAmudAorB;

}
