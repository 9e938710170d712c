package roro.stellar.server;

// The service's binder interface. The caller's uid and pid come from Binder.
interface IStellarService {
    int getVersion();
    int getUid();
    String getSELinuxContext();
    String getVersionName();
    int getVersionCode();

    void attachApplication(String packageName);
    boolean checkSelfPermission(String permission);
    boolean shouldShowRequestPermissionRationale();
    void requestPermission(String permission, int requestCode);
    // The manager's answer to a request: one of StellarApiConstants.CONFIRM_*.
    void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, String permission, int result);

    List<String> getLogs();
    List<String> getLogsForCaller();
    void clearLogs();

    boolean isDaemonEnabled();
    void setDaemonEnabled(boolean enabled);
    boolean isShizukuCompatEnabled();
    void setShizukuCompatEnabled(boolean enabled);

    // Apps known to the service, a JSON array of {uid, packageName, permission, flag}.
    String getApps();
    // flag: StellarApiConstants.FLAG_ASK, FLAG_ALLOW or FLAG_DENY.
    void setAppFlag(int uid, String packageName, String permission, int flag);

    void exit();
}
