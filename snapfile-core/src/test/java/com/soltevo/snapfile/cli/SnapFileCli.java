package com.soltevo.snapfile.cli;

import com.soltevo.common.cli.invocation.CliInvocation;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Runs snapfile commands the way cli/Main joins the program: the standalone Spring context, its SnapFileFacade and
 * a CliInvocation, with the console captured. One context serves all the tests of a run; each command gets a
 * facade of its own, as each run of the program does.
 */
public final class SnapFileCli {

    /** What a command printed, and its exit code. */
    public static final class Run {
        public final int exitCode;
        public final String out;
        public final String err;

        Run(final int exitCode, final String out, final String err) {
            this.exitCode = exitCode;
            this.out = out;
            this.err = err;
        }

        /** @return the key of the artifact that the command printed */
        public String artifact() {
            // Takes the first token after "ARTIFACT: ", up to whitespace.
            final java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("ARTIFACT: (\\S+)").matcher(out);
            if (!matcher.find()) {
                throw new AssertionError("No ARTIFACT printed:\n" + this);
            }
            return matcher.group(1);
        }

        @Override
        public String toString() {
            return "exit " + exitCode + "\n--- out\n" + out + "--- err\n" + err;
        }
    }

    /**
     * Made at class load, these wrap the original System.out and System.err, so echoes still reach
     * the real console after the redirect.
     */
    private static final Capture OUT = new Capture(System.out);
    private static final Capture ERR = new Capture(System.err);
    private static ClassPathXmlApplicationContext context;

    private SnapFileCli() {
    }

    /**
     * Synchronized, so only one context is ever built. The streams are redirected before it
     * starts, so output from its beans is captured too.
     */
    public static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            System.setOut(new PrintStream(OUT, true));
            System.setErr(new PrintStream(ERR, true));
            context = new ClassPathXmlApplicationContext("classpath:snapfile-standalone-context.xml");
        }
        return context;
    }

    public static <T> T bean(final Class<T> type) {
        return BeanFactoryUtils.beanOfType(context(), type);
    }

    /** Runs the command and checks its exit code. */
    public static Run run(final int exitCode, final String... args) {
        final Run run = run(args);
        org.junit.Assert.assertEquals(run.toString(), exitCode, run.exitCode);
        return run;
    }

    /**
     * Synchronized because the captures are global: two commands at once would mix their output.
     */
    public static synchronized Run run(final String... args) {
        // createBean gives each command a new, autowired facade from the shared context.
        final SnapFileFacade facade = context().getAutowireCapableBeanFactory().createBean(SnapFileFacade.class);
        OUT.start();
        ERR.start();
        final int exitCode = new CliInvocation(args, facade).invoke();
        // Holds everything written to the console between start and stop, from any thread.
        return new Run(exitCode, OUT.stop(), ERR.stop());
    }

    /** Echoes to the real console, and keeps a copy while a command runs. */
    private static final class Capture extends OutputStream {
        private final PrintStream console;
        private ByteArrayOutputStream copy;

        Capture(final PrintStream console) {
            this.console = console;
        }

        synchronized void start() {
            // Replaces any earlier copy. Output before start is echoed only.
            copy = new ByteArrayOutputStream();
        }

        synchronized String stop() {
            // Decoded with the platform's default charset.
            final String text = copy.toString();
            copy = null;
            return text;
        }

        @Override
        public synchronized void write(final int b) {
            console.write(b);
            // Null outside a command, so output then is only echoed.
            if (copy != null) {
                copy.write(b);
            }
        }

        @Override
        public synchronized void write(final byte[] b, final int off, final int len) {
            console.write(b, off, len);
            if (copy != null) {
                copy.write(b, off, len);
            }
        }
    }
}
