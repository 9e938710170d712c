package com.topjohnwu.superuser;

import hoststubs.StarterStandIn;
import roro.stellar.manager.ui.features.manager.StarterViewModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for libsu's Shell (not served by any registry here), with only the members the app
 * calls. Commands run in this machine's shell: the system property "libsu.shell" (default
 * "/bin/sh") is the shell's command line, run with "-c"; each output line goes to the job's list
 * as it comes. isRoot() is the shell's real uid being 0. The device's starter has no binary here:
 * a command naming it runs {@link StarterStandIn} in this JVM instead.
 */
public final class Shell {
    private final List<String> command;

    private Shell(List<String> command) {
        this.command = command;
    }

    public static Shell getShell() {
        return new Shell(Arrays.asList(System.getProperty("libsu.shell", "/bin/sh").trim().split("\\s+")));
    }

    public boolean isRoot() {
        List<String> out = new ArrayList<>();
        return new Job(this, new String[]{"id -u"}).to(out).exec().isSuccess() && out.equals(List.of("0"));
    }

    public static Job cmd(String... commands) {
        return new Job(getShell(), commands);
    }

    public static final class Job {
        private final Shell shell;
        private final String[] commands;
        private List<String> out;

        private Job(Shell shell, String[] commands) {
            this.shell = shell;
            this.commands = commands;
        }

        public Job to(List<String> out) {
            this.out = out;
            return this;
        }

        public Result exec() {
            List<String> out = this.out != null ? this.out : new ArrayList<>();
            List<String> err = new ArrayList<>();
            String script = String.join("\n", commands);
            if (script.trim().split("\\s+")[0].endsWith(StarterViewModel.STARTER_NAME)) {
                return new Result(err, StarterStandIn.run(out::add));
            }
            try {
                List<String> argv = new ArrayList<>(shell.command);
                argv.add("-c");
                argv.add(script);
                Process process = new ProcessBuilder(argv).start();
                Thread errReader = new Thread(() -> pump(new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)), err));
                errReader.start();
                pump(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)), out);
                int code = process.waitFor();
                errReader.join();
                return new Result(err, code);
            } catch (IOException e) {
                err.add(e.toString());
                return new Result(err, 127);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Result(err, 130);
            }
        }

        private static void pump(BufferedReader reader, List<String> to) {
            try (reader) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synchronized (to) {
                        to.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        }
    }

    public static final class Result {
        private final List<String> err;
        private final int code;

        Result(List<String> err, int code) {
            this.err = err;
            this.code = code;
        }

        public List<String> getErr() {
            return err;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return code == 0;
        }
    }
}
