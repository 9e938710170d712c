/*
 * Runs eight checks on the device's network environment, each producing an Item whose level is
 * safe, warn, risk or unknown, and folds them into one JSON string with a score, an overall level,
 * a summary and the item list. check wraps doCheck so that any Throwable ends in fallback, which
 * reports every item as unknown. Within doCheck the first four checks and the last two run one
 * after another through run, while the DNS and TLS probes run in parallel on a two-thread pool and
 * are collected by await against one shared deadline. The only shared state is constants; each
 * call builds its own items.
 */
package com.belvaro.hd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "网络环境检测" 引擎。
 *
 * 跑完所有检测项后返回一个统一 JSON。内置 try/catch/Throwable 兜底，保证不向上抛异常。
 *
 * 8 项检测：
 *  1. vpn            VPN 传输（NetworkCapabilities + tun/ppp/wg 接口）
 *  2. proxy          系统代理（http.proxyHost / https.proxyHost 或 LinkProperties 代理）
 *  3. user_ca        用户证书（AndroidCAStore 的 "user:" 别名）
 *  4. captive_portal 强制门户（NetworkCapabilities CAPABILITY_CAPTIVE_PORTAL）
 *  5. dns_pollution  DNS 污染（系统 getAllByName 与 DoH 结果对比）
 *  6. tls_interception 证书链 / TLS 劫持（默认 TrustManager 连接 https://www.baidu.com/）
 *  7. wifi_encryption Wi-Fi 加密方式（WifiInfo 安全类型或 ScanResults capabilities）
 *  8. cleartext      明文流量（NetworkSecurityPolicy.isCleartextTrafficPermitted）
 */
public final class NetEnvChecker {

    private static final String TAG = "NetEnvChecker";

    /** 并行网络检测项（DNS / TLS）的时间预算（毫秒），从检测开始计时。 */
    private static final long NETWORK_BUDGET_MS = 6500L;

    /** DNS 污染检测时对比的域名。 */
    private static final String[] DNS_DOMAINS = {"www.google.com", "www.wikipedia.org"};

    /** 每个检测项的固定顺序（用于兜底结果）。 */
    private static final String[] ITEM_IDS = {
            "vpn", "proxy", "user_ca", "captive_portal",
            "dns_pollution", "tls_interception", "wifi_encryption", "cleartext"
    };
    /**
     * Indexed in step with ITEM_IDS; fallback pairs them by position, so both arrays must keep the
     * same length and order, which is also the order doCheck adds items in.
     */
    private static final String[] ITEM_TITLES = {
            "VPN 传输", "系统代理", "用户证书", "强制门户",
            "DNS 污染", "TLS 劫持", "Wi-Fi 加密", "明文流量"
    };

    /**
     * 执行一次完整检测并返回 JSON 字符串。任何内部异常都不会向上抛出。
     * @param appContext VPN/代理/强制门户/Wi-Fi 检测会用到。
     */
    public static String check(Context appContext) {
        // Catching Throwable, Errors included, means callers always get a JSON string, either the
        // full report or the all-unknown fallback.
        try {
            return doCheck(appContext);
        } catch (Throwable t) {
            Log.w(TAG, "check failed: " + message(t));
            return fallback();
        }
    }

    private static String doCheck(Context ctx) throws JSONException {
        // The deadline starts before the four synchronous checks, so time they spend also comes
        // out of the budget the DNS and TLS probes may wait for.
        final long deadline = SystemClock.elapsedRealtime() + NETWORK_BUDGET_MS;
        List<Item> items = new ArrayList<>(8);

        // 前四项走同步快速路径。
        items.add(run("vpn", "VPN 传输", () -> checkVpn(ctx)));
        items.add(run("proxy", "系统代理", () -> checkProxy(ctx)));
        items.add(run("user_ca", "用户证书", NetEnvChecker::checkUserCa));
        items.add(run("captive_portal", "强制门户", () -> checkCaptivePortal(ctx)));

        // 第 5/6 项各自带网络测试，并行执行以控制总耗时。
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // Both probes are submitted before either is awaited so they overlap; each sets its
            // own 2500 ms connect and read timeouts on its HTTP connections.
            Future<Item> dnsFuture = pool.submit(NetEnvChecker::checkDnsPollution);
            Future<Item> tlsFuture = pool.submit(NetEnvChecker::checkTlsInterception);

            // DNS is awaited first, then TLS against the same deadline; the TLS probe has been
            // running meanwhile, so its wait covers only whatever budget is left.
            items.add(await(dnsFuture, deadline, "dns_pollution", "DNS 污染"));
            items.add(await(tlsFuture, deadline, "tls_interception", "TLS 劫持"));
        } finally {
            // Interrupts any probe still running after its result was abandoned, and the finally
            // releases both pool threads even if collecting results throws.
            pool.shutdownNow();
        }

        // 后两项走同步快速路径。
        items.add(run("wifi_encryption", "Wi-Fi 加密", () -> checkWifiEncryption(ctx)));
        items.add(run("cleartext", "明文流量", NetEnvChecker::checkCleartext));

        // Only the three non-safe levels are tallied; safe items leave the score at its starting
        // 100.
        int risk = 0;
        int warn = 0;
        int unknown = 0;
        JSONArray arr = new JSONArray();
        for (Item it : items) {
            if ("risk".equals(it.level)) {
                risk++;
            } else if ("warn".equals(it.level)) {
                warn++;
            } else if ("unknown".equals(it.level)) {
                unknown++;
            }
            // Items go into the array in the order they were added, which matches ITEM_IDS.
            arr.put(it.toJson());
        }

        // For example one warn and one unknown give 100 - 15 - 3 = 82, which levelForScore maps to
        // caution.
        int score = computeScore(risk, warn, unknown);
        JSONObject out = new JSONObject();
        out.put("score", score);
        out.put("level", levelForScore(score));
        out.put("summary", summaryOf(risk, warn, unknown, score));
        out.put("items", arr);
        out.put("checkedAt", System.currentTimeMillis());
        return out.toString();
    }

    // ========================== 单项执行 / 分发 ==========================

    private static Item run(String id, String title, Callable<Item> task) {
        // Turns a null result or any exception into an unknown item, so one failing check never
        // stops the rest; SecurityException gets its own message pointing at permissions.
        try {
            Item res = task.call();
            return res != null ? res : Item.unknown(id, title, "检查未返回结果", "可重试检测");
        } catch (SecurityException se) {
            return Item.unknown(id, title,
                    "受系统权限限制：" + message(se),
                    "检查应用权限后重试");
        } catch (Throwable t) {
            return Item.unknown(id, title, "检查异常：" + message(t), "可重试检测");
        }
    }

    /**
     * Waits at most until the shared deadline for a probe and returns its item, or an unknown item
     * when time has run out or the task failed.
     */
    private static Item await(Future<Item> future, long deadline, String id, String title) {
        try {
            long remain = deadline - SystemClock.elapsedRealtime();
            // When the budget is already spent the future is cancelled at once instead of being
            // given a zero or negative wait.
            if (remain <= 0) {
                future.cancel(true);
                return Item.unknown(id, title, "检测超时（8s 预算已用完）",
                        "网络较差时可重试");
            }
            return future.get(remain, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // cancel(true) interrupts the probe thread so it stops holding a connection after its
            // result is discarded.
            future.cancel(true);
            return Item.unknown(id, title, "检测超时，无法在 8s 内完成",
                    "网络较差时可重试");
        } catch (Throwable t) {
            future.cancel(true);
            return Item.unknown(id, title, "检测异常：" + message(t), "可重试检测");
        }
    }

    // ========================== 各检测项 ==========================

    /** 1. VPN 传输：NetworkCapabilities TRANSPORT_VPN 或存在 tun/ppp/wg 接口。 */
    private static Item checkVpn(Context ctx) {
        // Every sign found is collected; any sign at all makes the item warn, and the detail lists
        // all of them.
        List<String> signs = new ArrayList<>();
        if (ctx != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Only the active network is inspected, not every connected network.
                Network active = cm.getActiveNetwork();
                NetworkCapabilities caps =
                        active == null ? null : cm.getNetworkCapabilities(active);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    signs.add("系统报告当前网络为 VPN 传输");
                }
            }
        }
        // The interface scan does not need the context, so it still runs when ctx is null.
        for (String name : virtualInterfaces()) {
            signs.add("发现虚拟网卡 " + name);
        }
        if (signs.isEmpty()) {
            return Item.safe("vpn", "VPN 传输", "未发现 VPN 传输或 tun 虚拟网卡", "无需处理");
        }
        return Item.warn("vpn", "VPN 传输", join(signs),
                "确认 VPN 服务来源可信；无需代理时请关闭 VPN");
    }

    /**
     * Lists interfaces that are up and whose lowercased name starts with tun, ppp or wg, returning
     * the original spelling; e.g. tun0 or wg0 match, wlan0 does not.
     */
    private static List<String> virtualInterfaces() {
        List<String> out = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en != null && en.hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();
                // Interfaces that are down are skipped, so a configured but inactive tunnel is not
                // reported.
                if (ni == null || !ni.isUp()) {
                    continue;
                }
                String name = ni.getName();
                if (name == null) {
                    continue;
                }
                String n = name.toLowerCase(Locale.US);
                if (n.startsWith("tun") || n.startsWith("ppp") || n.startsWith("wg")) {
                    out.add(name);
                }
            }
        } catch (Throwable ignored) {
            // 忽略，返回已收集到的接口。
        }
        return out;
    }

    /** 2. 系统代理：LinkProperties.getHttpProxy() 或 http(s).proxyHost 系统属性。 */
    private static Item checkProxy(Context ctx) {
        // The first source found wins: a proxy on the active network's LinkProperties takes
        // precedence over the JVM proxy properties.
        String found = null;
        if (ctx != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network active = cm.getActiveNetwork();
                LinkProperties lp = active == null ? null : cm.getLinkProperties(active);
                if (lp != null) {
                    ProxyInfo pi = lp.getHttpProxy();
                    if (pi != null) {
                        found = "系统 HTTP 代理：" + pi.getHost() + ":" + pi.getPort();
                    }
                }
            }
        }
        if (found == null) {
            String h = System.getProperty("https.proxyHost");
            String p = System.getProperty("https.proxyPort");
            if (h == null || h.length() == 0) {
                h = System.getProperty("http.proxyHost");
                p = System.getProperty("http.proxyPort");
            }
            if (h != null && h.length() > 0) {
                found = "JVM 代理属性：" + h + (p == null ? "" : ":" + p);
            }
        }
        if (found == null) {
            return Item.safe("proxy", "系统代理", "未配置系统代理", "无需处理");
        }
        return Item.warn("proxy", "系统代理", found + "，流量可能被代理方查看或篡改",
                "不信任该代理时请关闭代理设置");
    }

    /** 3. 用户证书：AndroidCAStore 中以 "user:" 开头的别名（用户自行安装的 CA）。 */
    private static Item checkUserCa() throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        // The platform CA store must be loaded, with null arguments, before aliases can be listed;
        // any exception here propagates to run and becomes an unknown item.
        KeyStore ks = KeyStore.getInstance("AndroidCAStore");
        ks.load(null, null);
        int userCount = 0;
        List<String> subjects = new ArrayList<>();
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only aliases with the user: prefix count as user-installed CAs; every other alias is
            // skipped.
            if (alias == null || !alias.startsWith("user:")) {
                continue;
            }
            userCount++;
            // All user aliases are counted, but only the first three, with the prefix removed, are
            // named in the detail text.
            if (subjects.size() < 3) {
                subjects.add(alias.substring("user:".length()));
            }
        }
        if (userCount == 0) {
            return Item.safe("user_ca", "用户证书", "未发现用户安装的 CA 证书", "无需处理");
        }
        return Item.warn("user_ca", "用户证书",
                "已安装 " + userCount + " 张用户 CA 证书（" + join(subjects) + "），可能被用于中间人抓包",
                "移除不需要的用户/企业根证书，尤其是来源不明的证书");
    }

    /** 4. 强制门户：NetworkCapabilities 的 NET_CAPABILITY_CAPTIVE_PORTAL。 */
    private static Item checkCaptivePortal(Context ctx) {
        // Any missing link in context, service, active network or capabilities yields unknown
        // rather than a guess.
        ConnectivityManager cm = ctx == null ? null
                : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network active = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        if (caps == null) {
            return Item.unknown("captive_portal", "强制门户", "无法读取当前网络能力信息", "连接网络后重试");
        }
        boolean portal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The portal flag is checked first, so a network with a portal is risk even if it is also
        // unvalidated; only a network with no portal and no validation is warn.
        if (portal) {
            return Item.risk("captive_portal", "强制门户",
                    "当前网络存在强制门户（Captive Portal），可能被重定向或注入",
                    "避免在该网络登录敏感账号，完成认证后重试");
        }
        if (!validated) {
            return Item.warn("captive_portal", "强制门户",
                    "当前网络未通过系统联网验证，可能受限或被劫持",
                    "确认网络是否正常；公共 Wi-Fi 请谨慎使用");
        }
        return Item.safe("captive_portal", "强制门户", "当前网络已通过系统验证，未发现强制门户", "无需处理");
    }

    /** 5. DNS 污染：系统解析与 DoH(1.1.1.1) 结果对比。 */
    private static Item checkDnsPollution() {
        // compared counts domains where both lookups returned addresses; systemEmpty and dohEmpty
        // count one-sided failures, and domains collects human-readable notes for the detail text.
        List<String> mismatches = new ArrayList<>();
        List<String> domains = new ArrayList<>();
        int compared = 0;
        int systemEmpty = 0;
        int dohEmpty = 0;
        for (String domain : DNS_DOMAINS) {
            List<String> systemIps = resolveSystem(domain);
            List<String> dohIps = resolveDoh(domain);
            // DoH is checked first, so when DoH fails the domain is never compared, whatever the
            // system lookup returned.
            if (dohIps == null || dohIps.isEmpty()) {
                dohEmpty++;
                domains.add(domain + "：DoH 解析失败");
                continue;
            }
            if (systemIps == null || systemIps.isEmpty()) {
                systemEmpty++;
                domains.add(domain + "：系统解析失败，DoH=" + join(dohIps));
                continue;
            }
            compared++;
            if (obviouslyDifferent(systemIps, dohIps)) {
                mismatches.add(domain);
                domains.add(domain + "：系统=" + join(systemIps) + "，DoH=" + join(dohIps));
            }
        }
        // Unknown only when nothing could be compared and DoH failed at least once; e.g. DoH
        // failing for one domain while the other matches gives compared 1 and a safe result for
        // one domain.
        if (compared == 0 && dohEmpty > 0) {
            return Item.unknown("dns_pollution", "DNS 污染", "DoH 不可用，无法对比系统解析结果",
                    "网络受限时该项无法判断，可换网络重试");
        }
        // A mismatch outranks a system-side lookup failure, and both outrank safe; when every
        // system lookup failed but DoH worked, compared is 0 and the systemEmpty branch reports
        // warn.
        if (!mismatches.isEmpty()) {
            return Item.warn("dns_pollution", "DNS 污染",
                    "系统解析与 DoH 结果不一致，疑似被干扰（" + join(domains) + "）",
                    "建议启用加密 DNS（DoH/DoT）或更换可信 DNS");
        }
        if (systemEmpty > 0) {
            return Item.warn("dns_pollution", "DNS 污染",
                    "系统解析失败但 DoH 成功，疑似 DNS 被干扰（" + join(domains) + "）",
                    "建议启用加密 DNS（DoH/DoT）");
        }
        return Item.safe("dns_pollution", "DNS 污染",
                "系统解析与 DoH 结果一致（对比 " + compared + " 个域名）", "无需处理");
    }

    /**
     * Returns the textual IPv4 and IPv6 addresses from the platform resolver, or null on any
     * failure, which the caller treats the same as an empty list.
     */
    private static List<String> resolveSystem(String domain) {
        try {
            InetAddress[] addrs = InetAddress.getAllByName(domain);
            if (addrs == null) {
                return null;
            }
            List<String> out = new ArrayList<>();
            for (InetAddress a : addrs) {
                if (a != null) {
                    out.add(a.getHostAddress());
                }
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Queries a DNS-over-HTTPS JSON endpoint for A records and returns their addresses; null means
     * the request or parsing failed, an empty list means the reply had no A answers.
     */
    private static List<String> resolveDoh(String domain) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // The system property "ld.doh.url" points the resolver elsewhere (a local test server).
            URL url = new URL(String.format(Locale.US, "%s?name=%s&type=A",
                    System.getProperty("ld.doh.url", "https://1.1.1.1/dns-query"), domain));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", "application/dns-json");
            conn.setRequestProperty("User-Agent", userAgent());
            // Any status other than 200 counts as a DoH failure.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
            byte[] buf = new byte[4096];
            int n;
            int total = 0;
            // Reading stops once the running total exceeds 65536 bytes and the chunk that crossed
            // the limit is not written, so an oversized body is cut short and usually fails the
            // JSON parse below, giving null.
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > 65536) {
                    break;
                }
                bos.write(buf, 0, n);
            }
            JSONObject json = new JSONObject(bos.toString("UTF-8"));
            JSONArray answers = json.optJSONArray("Answer");
            List<String> out = new ArrayList<>();
            if (answers != null) {
                for (int i = 0; i < answers.length(); i++) {
                    JSONObject a = answers.optJSONObject(i);
                    // Type 1 is the DNS A record; other answer types such as CNAME entries are
                    // skipped, so only IPv4 addresses come back.
                    if (a != null && a.optInt("type", -1) == 1) {
                        String data = a.optString("data", "");
                        if (data.length() > 0) {
                            out.add(data);
                        }
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            return null;
        } finally {
            // Closing the stream and disconnecting in finally runs on every return path, including
            // the early null for a non-200 status.
            closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Addresses are compared as exact strings; because DoH returns only IPv4 while the system list
     * may also hold IPv6, any overlap comes from the IPv4 entries.
     */
    private static boolean obviouslyDifferent(List<String> system, List<String> doh) {
        // 1. 系统结果里出现回环 / 全零地址，视为不同。
        for (String s : system) {
            if ("0.0.0.0".equals(s) || "::".equals(s) || "127.0.0.1".equals(s) || "::1".equals(s)) {
                return true;
            }
        }
        // 2. 两边结果完全没有交集才认为不同。
        if (system.isEmpty() || doh.isEmpty()) {
            return false;
        }
        // One shared address anywhere in the two lists is enough to treat the answers as
        // consistent.
        for (String s : system) {
            for (String d : doh) {
                if (s.equals(d)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 6. TLS 劫持：默认 TrustManager 连接 https://www.baidu.com/。 */
    private static Item checkTlsInterception() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://www.baidu.com/");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(2500);
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", userAgent());
            // Asking for the response code opens the connection and runs the TLS handshake with
            // the platform's default trust, so a rejected certificate chain surfaces here as
            // SSLException.
            int code = conn.getResponseCode();
            // Any positive status, including 4xx or 5xx, counts as safe, since it proves the
            // handshake and chain check succeeded.
            if (code > 0) {
                return Item.safe("tls_interception", "TLS 劫持",
                        "默认 TrustManager 访问 https://www.baidu.com/ 成功（HTTP " + code + "），证书链校验正常",
                        "无需处理");
            }
            return Item.unknown("tls_interception", "TLS 劫持",
                    "HTTPS 探测未返回有效响应", "网络正常时重试");
        } catch (SSLException se) {
            return Item.risk("tls_interception", "TLS 劫持",
                    "TLS 证书校验失败：" + message(se),
                    "检查是否安装了抓包/企业代理证书，移除不可信根证书");
        } catch (Throwable t) {
            return Item.unknown("tls_interception", "TLS 劫持",
                    "无法完成 TLS 探测：" + message(t), "网络不可用时该项无法判断，可换网络重试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** 7. Wi-Fi 加密：API 31+ 读取 WifiInfo 安全类型，否则按 SSID/BSSID 匹配 ScanResults capabilities。 */
    @SuppressLint("MissingPermission")
    private static Item checkWifiEncryption(Context ctx) {
        if (ctx == null) {
            return Item.unknown("wifi_encryption", "Wi-Fi 加密", "缺少 Context，无法读取 Wi-Fi 状态",
                    "连接 Wi-Fi 后重试");
        }
        // The application context is used for WifiManager; the given context is the fallback when
        // it has none.
        Context app = ctx.getApplicationContext();
        if (app == null) {
            app = ctx;
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return Item.unknown("wifi_encryption", "Wi-Fi 加密", "系统未提供 WifiManager", "可忽略该项");
        }
        WifiInfo info;
        try {
            info = wm.getConnectionInfo();
        } catch (SecurityException se) {
            return Item.unknown("wifi_encryption", "Wi-Fi 加密",
                    "缺少 ACCESS_WIFI_STATE 权限，无法读取 Wi-Fi 加密方式", "在清单中声明该权限后重试");
        }
        // A null SSID is read as not connected to Wi-Fi.
        if (info == null || info.getSSID() == null) {
            return Item.unknown("wifi_encryption", "Wi-Fi 加密", "当前未连接 Wi-Fi 或系统未返回连接信息",
                    "连接 Wi-Fi 后重试");
        }

        // On API 31 and above the reported security type decides directly: open is warn, WEP is
        // risk, any other non-negative type is safe, and a negative type is unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int type = info.getCurrentSecurityType();
            if (type == WifiInfo.SECURITY_TYPE_OPEN) {
                return Item.warn("wifi_encryption", "Wi-Fi 加密",
                        "当前 Wi-Fi 为开放网络（无加密），流量可被旁路监听",
                        "避免在开放网络处理敏感信息，改用加密热点");
            }
            if (type == WifiInfo.SECURITY_TYPE_WEP) {
                return Item.risk("wifi_encryption", "Wi-Fi 加密",
                        "当前 Wi-Fi 使用 WEP 加密（已被轻易破解）",
                        "在路由器上改用 WPA2/WPA3");
            }
            if (type >= 0) {
                return Item.safe("wifi_encryption", "Wi-Fi 加密",
                        "当前 Wi-Fi 已加密（安全类型 " + type + "）", "无需处理");
            }
            return Item.unknown("wifi_encryption", "Wi-Fi 加密", "系统未报告当前 Wi-Fi 的加密类型",
                    "可忽略该项或重试");
        }

        // 低版本（API 30 及以下）回退：在扫描结果里找到当前连接的 SSID/BSSID，读取其 capabilities。
        try {
            // On older releases the connected network is looked up in the last scan results and
            // its capabilities string decides the level.
            List<ScanResult> results = wm.getScanResults();
            String ssid = stripQuotes(info.getSSID());
            String bssid = info.getBSSID();
            if (results != null) {
                for (ScanResult r : results) {
                    if (r == null) {
                        continue;
                    }
                    boolean match = false;
                    // A case-insensitive BSSID match is tried before an SSID match; the first
                    // matching scan result decides and ends the loop.
                    if (bssid != null && bssid.equalsIgnoreCase(r.BSSID)) {
                        match = true;
                    }
                    if (!match && ssid != null && ssid.equals(r.SSID)) {
                        match = true;
                    }
                    if (!match) {
                        continue;
                    }
                    String caps = r.capabilities == null ? "" : r.capabilities;
                    // WEP is tested before the WPA, SAE, OWE and EAP keywords; e.g.
                    // [WPA2-PSK-CCMP][ESS] is safe, while [ESS] with none of them is reported as
                    // open.
                    if (caps.contains("WEP")) {
                        return Item.risk("wifi_encryption", "Wi-Fi 加密",
                                "当前 Wi-Fi 使用 WEP 加密（已被轻易破解）", "在路由器上改用 WPA2/WPA3");
                    }
                    if (caps.contains("WPA") || caps.contains("SAE") || caps.contains("OWE") || caps.contains("EAP")) {
                        return Item.safe("wifi_encryption", "Wi-Fi 加密", "当前 Wi-Fi 已加密（" + caps + "）", "无需处理");
                    }
                    return Item.warn("wifi_encryption", "Wi-Fi 加密", "当前 Wi-Fi 未使用加密（开放网络）",
                            "避免在开放网络处理敏感信息");
                }
            }
        } catch (SecurityException se) {
            return Item.unknown("wifi_encryption", "Wi-Fi 加密", "缺少定位/Wi-Fi 权限，无法读取扫描结果",
                    "授予权限或升级系统后重试");
        }
        // Reached when there are no scan results or none matches the connected network.
        return Item.unknown("wifi_encryption", "Wi-Fi 加密", "无法获取当前 Wi-Fi 的加密能力信息", "可忽略该项或重试");
    }

    /** 8. 明文流量：NetworkSecurityPolicy.isCleartextTrafficPermitted()。 */
    private static Item checkCleartext() {
        // Reflects this app's own network security policy, not the state of the network.
        boolean permitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        if (permitted) {
            return Item.warn("cleartext", "明文流量", "应用当前允许明文 HTTP 流量，可能被窃听或篡改",
                    "关闭明文流量，仅允许 HTTPS");
        }
        return Item.safe("cleartext", "明文流量", "应用已禁止明文 HTTP 流量", "无需处理");
    }

    // ========================== 评分 / 工具 ==========================

    /** 评分：100 - risk*35 - warn*15 - unknown*3，限制在 0~100。 */
    public static int computeScore(int risk, int warn, int unknown) {
        // Worked example: one risk and two warnings give 100 - 35 - 30 = 35, while three risks
        // give -5, clamped to 0.
        int s = 100 - risk * 35 - warn * 15 - unknown * 3;
        return Math.max(0, Math.min(100, s));
    }

    /**
     * Scores of 90 or more are safe, 70 to 89 caution, lower risk; e.g. a single warning gives 85
     * and caution, three unknowns give 91 and safe.
     */
    public static String levelForScore(int score) {
        if (score >= 90) {
            return "safe";
        }
        if (score >= 70) {
            return "caution";
        }
        return "risk";
    }

    private static String summaryOf(int risk, int warn, int unknown, int score) {
        // The all-clear text only appears when no item is risk, warn or unknown.
        if (risk == 0 && warn == 0 && unknown == 0) {
            return "网络环境正常：" + ITEM_IDS.length + " 项检查全部通过（" + score + " 分）";
        }
        List<String> parts = new ArrayList<>();
        if (risk > 0) {
            parts.add(risk + " 项风险");
        }
        if (warn > 0) {
            parts.add(warn + " 项警告");
        }
        if (unknown > 0) {
            parts.add(unknown + " 项未知");
        }
        String advice;
        // The advice follows the most severe level present: risk, then warn, then unknown only.
        if (risk > 0) {
            advice = "建议优先处理风险项";
        } else if (warn > 0) {
            advice = "建议核查警告项";
        } else {
            advice = "可重试以获得更完整结果";
        }
        return "综合评分 " + score + " 分：" + join(parts) + "，" + advice;
    }

    /** 出错兜底：构造 8 项全部 unknown 的 JSON。 */
    private static String fallback() {
        // Builds the same shape as doCheck with every item unknown, giving a score of 100 - 8 * 3.
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < ITEM_IDS.length; i++) {
                arr.put(Item.unknown(ITEM_IDS[i], ITEM_TITLES[i], "检测模块异常，未能完成该项检查", "可重试检测")
                        .toJson());
            }
            int score = computeScore(0, 0, ITEM_IDS.length); // 76
            JSONObject out = new JSONObject();
            out.put("score", score);
            out.put("level", levelForScore(score));
            out.put("summary", "检测异常：" + ITEM_IDS.length + " 项检查未完成，可重试");
            out.put("items", arr);
            out.put("checkedAt", System.currentTimeMillis());
            return out.toString();
        } catch (Throwable t) {
            // Last resort when even building the JSON throws: fixed text with the same score and
            // level but an empty item list.
            return "{\"score\":76,\"level\":\"caution\",\"summary\":\"检测异常\",\"items\":[],\"checkedAt\":"
                    + System.currentTimeMillis() + "}";
        }
    }

    /**
     * Joins with the Chinese enumeration comma; null or empty input gives an empty string.
     */
    private static String join(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append('、');
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * WifiInfo reports SSIDs wrapped in double quotes while ScanResult.SSID is bare, so the quotes
     * are removed before the two are compared.
     */
    private static String stripQuotes(String ssid) {
        if (ssid == null) {
            return null;
        }
        String s = ssid.trim();
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Builds a platform-style User-Agent from the release and model, falling back to a fixed
     * string when either is missing or empty.
     */
    private static String userAgent() {
        try {
            String rel = Build.VERSION.RELEASE;
            String model = Build.MODEL;
            if (rel != null && model != null && model.length() > 0) {
                return "Dalvik/2.1.0 (Linux; U; Android " + rel + "; " + model + ")";
            }
        } catch (Throwable ignored) {
            // 忽略，使用默认 UA。
        }
        return "Dalvik/2.1.0 (Linux; U; Android 14)";
    }

    /**
     * Uses the exception's message, or its simple class name when the message is null or empty.
     */
    private static String message(Throwable t) {
        if (t == null) {
            return "未知错误";
        }
        String m = t.getMessage();
        return m == null || m.length() == 0 ? t.getClass().getSimpleName() : m;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /** 单个检测项。 */
    public static final class Item {
        /**
         * Fields are final and package-visible; doCheck reads level directly to tally results.
         */
        final String id;
        final String title;
        final String level; // safe|warn|risk|unknown
        final String detail;
        final String suggestion;

        /**
         * level is normally set through the four factory methods below, which supply one of the
         * four strings doCheck counts.
         */
        public Item(String id, String title, String level, String detail, String suggestion) {
            this.id = id;
            this.title = title;
            this.level = level;
            this.detail = detail;
            this.suggestion = suggestion;
        }

        public static Item safe(String id, String title, String detail, String suggestion) {
            return new Item(id, title, "safe", detail, suggestion);
        }

        public static Item warn(String id, String title, String detail, String suggestion) {
            return new Item(id, title, "warn", detail, suggestion);
        }

        public static Item risk(String id, String title, String detail, String suggestion) {
            return new Item(id, title, "risk", detail, suggestion);
        }

        public static Item unknown(String id, String title, String detail, String suggestion) {
            return new Item(id, title, "unknown", detail, suggestion);
        }

        /**
         * Null detail or suggestion is written as an empty string, so every item object carries
         * all five keys.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("title", title);
            o.put("level", level);
            o.put("detail", detail == null ? "" : detail);
            o.put("suggestion", suggestion == null ? "" : suggestion);
            return o;
        }
    }
}
