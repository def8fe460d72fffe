/*
 * Holds one eagerly created instance that builds both page-file managers and, once init has run,
 * returns the one matching a page type.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;

import com.quatatra.dafyomi.data.ShasPageTypes;

/**
 * Singleton to supply specific IShasPageFilesManager instance.
 */
public class ShasPageFilesManagerFactory {
  private static final ShasPageFilesManagerFactory SINGLE_INST = new ShasPageFilesManagerFactory();

  private boolean isInitialized;
  private VagshalPageFilesManager vagshalPageFilesManager;
  private HavrutaPageFilesManager havrutaPageFilesManager;

  public static ShasPageFilesManagerFactory getInstance() {
    return SINGLE_INST;
  }

  private ShasPageFilesManagerFactory() {
    isInitialized = false;
    vagshalPageFilesManager = new VagshalPageFilesManager();
    havrutaPageFilesManager = new HavrutaPageFilesManager();
  }

  /**
   * Both managers get the same context; each call re-runs both managers' init.
   */
  public void init(Context ownerApp) {
    vagshalPageFilesManager.init(ownerApp);
    havrutaPageFilesManager.init(ownerApp);
    isInitialized = true;
  }

  /**
   * Returns null before init, or for any type other than vagshal and havruta, so callers must
   * check the result.
   */
  public IShasPageFilesManager getManager(int pageType) {
    IShasPageFilesManager res = null;

    if (isInitialized) {
      if (ShasPageTypes.TYPE_VAGSHAL == pageType) {
        res = vagshalPageFilesManager;
      } else  if (ShasPageTypes.TYPE_HAVRUTA == pageType) {
        res = havrutaPageFilesManager;
      }
    }
    return res;
  }
}
