/*
 * Brackets a request: start counts it in globalCount, builds the CmdLog head and binds it to the
 * thread; end adds the tail, writes the log, then unbinds it and decrements the count.
 */
package org.lorvalix.log.cmdlog;

import javax.servlet.http.HttpServletRequest;

import org.lorvalix.log.cmdlog.bean.CmdLog;

public class CmdLogManager
{
  public static int globalCount = 0;

  private static synchronized int nextCount()
  {
    return ++globalCount; }

  private static synchronized int previousCount() { return --globalCount; }

  public static void start(HttpServletRequest request, String userId)
  {
    int count = nextCount();
    CmdLog cmdlog = CmdLogBuilder.builderHead(request, userId);
    if (cmdlog != null) {
      cmdlog.setCurrentthreads(count);

      CmdLogHolder.set(cmdlog);
    }
  }

  public static void end(HttpServletRequest request)
  {
    CmdLog cmdlog = CmdLogHolder.get();
    try {
      if (cmdlog != null) {
        CmdLogBuilder.builderTail(request, cmdlog);

        CmdLogStore.storeLog(cmdlog);
      }
    } finally {
      // Runs even when writing fails, so a reused thread never carries this log into its next
      // request.
      CmdLogHolder.set(null);

      previousCount();
    }
  }
}
