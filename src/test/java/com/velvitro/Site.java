/*
 * Runs the auction site as a separate java process started from a source file, with its state
 * written to a temporary data file. The static process field holds the only running instance.
 * start stops any earlier one and blocks until the new process prints "serving on". stop kills it,
 * and a shutdown hook does the same when the test JVM exits.
 */
package com.velvitro;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

/** Starts the auction site stand-in (stubs/AuctionSite.java) with the given state. */
public class Site {

  /**
   * project.root defaults to the working directory; the data files go in its target folder, which
   * must exist.
   */
  static final File ROOT = new File(System.getProperty("project.root", "."));
  static Process process;

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(Site::stop));
  }

  /**
   * Two accounts and the version the site reports, given as one string holding three lines; tests
   * add item lines after it.
   */
  public static final String ACCOUNTS = "account | alice | secret\naccount | bob | hunter2\nversion | 0.1.1";

  /** Stops a running stand-in and starts a new one whose data file holds these lines. */
  public static synchronized void start(String... lines) throws Exception {
    stop();
    File data = File.createTempFile("site-data", ".txt", new File(ROOT, "target"));
    data.deleteOnExit();
    Files.write(data.toPath(), Arrays.asList(lines), java.nio.charset.StandardCharsets.UTF_8);
    // The java launcher runs the single source file directly. Error output is merged so the
    // startup wait also sees failure messages.
    process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/AuctionSite.java", data.getPath()).directory(ROOT).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    String line;
    String said = "";
    // Everything printed before "serving on" is kept. readLine returns null when the process exits
    // early, and that text then goes into the exception.
    while (null != (line = out.readLine()) && !line.contains("serving on")) {
      said += line + "\n";
    }
    if (null == line) {
      throw new IllegalStateException("the stand-in did not start:\n" + said);
    }
    // keep reading what it says, so it never blocks on a full pipe
    Thread drain = new Thread(() -> {
      try {
        while (null != out.readLine()) { }
      } catch (java.io.IOException e) { }
    });
    drain.setDaemon(true);
    drain.start();
  }

  public static synchronized void stop() {
    if (null != process) {
      process.destroy();
      try {
        process.waitFor();
      } catch (InterruptedException e) { }
      process = null;
    }
  }
}
