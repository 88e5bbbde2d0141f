/*
 * Replacement of the maker's execution library, written from the project's callers.
 */
package com.soltevo.common.execution;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs commands as child processes of this JVM, with standard input closed and both output streams read
 * concurrently, so that a command writing much to either stream never blocks.
 */
class LocalShellExecutor implements ShellExecutor {

    /** How long to wait for the output readers once the process has exited (a daemonized grandchild may hold the pipes). */
    private static final long DRAIN_MILLIS = 30000;

    @Override
    public ShellResult execute(ShellCommand command) {
        return run(command, command, 0);
    }

    @Override
    public ShellResult execute(ShellCommand command, long timeoutMillis) {
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeout must be positive: " + timeoutMillis);
        }
        return run(command, command, timeoutMillis);
    }

    /**
     * Runs {@code toRun} and reports the result as that of {@code reported} (they differ when the command is
     * wrapped, for example to switch user). A timeout of 0 waits for ever.
     */
    ShellResult run(ShellCommand toRun, ShellCommand reported, long timeoutMillis) {
        Process process;
        try {
            process = new ProcessBuilder(toRun.getCommandLine()).start();
        } catch (IOException | RuntimeException e) {
            throw new ProcessExecutionException("Cannot run '" + toRun.getUserFacingCommand() + "': " + e.getMessage(), e);
        }
        LineCollector stdOut = new LineCollector(process.getInputStream(), "stdout of " + toRun.getCommandLine().get(0));
        LineCollector stdErr = new LineCollector(process.getErrorStream(), "stderr of " + toRun.getCommandLine().get(0));
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // the command does not read its input; nothing to close
        }
        stdOut.start();
        stdErr.start();
        try {
            boolean finished;
            if (timeoutMillis > 0) {
                finished = process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
                finished = true;
            }
            if (!finished) {
                kill(process);
                throw new ProcessExecutionException("'" + toRun.getUserFacingCommand() + "' did not finish within "
                        + timeoutMillis + " ms and was killed");
            }
            long drainUntil = System.currentTimeMillis() + DRAIN_MILLIS;
            stdOut.join(DRAIN_MILLIS);
            stdErr.join(Math.max(1, drainUntil - System.currentTimeMillis()));
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            throw new ProcessExecutionException("Interrupted while waiting for '" + toRun.getUserFacingCommand() + "'", e);
        }
        return new ShellResult(reported, process.exitValue(), stdOut.getLines(), stdErr.getLines());
    }

    private static void kill(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        try {
            process.waitFor(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the path of the named executable, found on the PATH or in the system binary directories, or null
     */
    static String findExecutable(String name) {
        List<String> dirs = new ArrayList<String>();
        String path = System.getenv("PATH");
        if (path != null) {
            for (String dir : path.split(File.pathSeparator)) {
                if (!dir.isEmpty()) {
                    dirs.add(dir);
                }
            }
        }
        for (String dir : new String[] { "/usr/sbin", "/sbin", "/usr/bin", "/bin" }) {
            dirs.add(dir);
        }
        for (String dir : dirs) {
            File candidate = new File(dir, name);
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getPath();
            }
        }
        return null;
    }

    private static final class LineCollector extends Thread {

        private final InputStream in;
        private final List<String> lines = new ArrayList<String>();

        LineCollector(InputStream in, String name) {
            super(name);
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                // the stream was closed under us (process killed); keep what was read
            }
        }

        List<String> getLines() {
            synchronized (lines) {
                return new ArrayList<String>(lines);
            }
        }
    }
}
