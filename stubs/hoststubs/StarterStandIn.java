package hoststubs;

import java.util.function.Consumer;

import roro.stellar.server.StellarService;

/**
 * Stand-in for the device's native starter (which, on a device, stops a running service and
 * launches the service process with app_process). Here the service runs in this JVM: it stops the
 * running service object, starts the service's own main on a thread, and prints the starter's
 * progress lines as it does each step.
 */
public final class StarterStandIn {
    private static final long START_TIMEOUT_MS = 10_000L;

    private StarterStandIn() {
    }

    /** Runs the starter; returns its exit code. */
    public static int run(Consumer<String> out) {
        out.accept("检查现有服务");
        StellarService running = StellarService.Companion.getInstance();
        if (running != null) {
            out.accept("终止现有服务");
            running.exit();
        }
        out.accept("启动服务进程");
        Thread server = new Thread(() -> StellarService.main(new String[0]), "stellar_server");
        server.setDaemon(true);
        server.start();
        long end = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (StellarService.Companion.getInstance() == null) {
            if (!server.isAlive() || System.currentTimeMillis() > end) {
                out.accept("错误：服务进程启动失败");
                return 1;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 130;
            }
        }
        out.accept("stellar_server 进程号为 " + server.getId());
        out.accept("stellar_starter 正常退出");
        return 0;
    }
}
