/*
 * Scans an installed Android app against a small YARA-like rule language and reports the result as
 * a JSON string. Rules are read once from an asset, parsed line by line into Rule objects whose
 * conditions become Node trees, and cached in a static RuleSet behind a lock. For each scan,
 * CorpusBuilder flattens the app's requested permissions, zip entry names and dex string constants
 * into one capped byte buffer (Corpus) as tagged text lines plus UTF-16LE copies. scanCorpus then
 * evaluates each rule's condition tree against that buffer with substring searches, and ScanResult
 * turns the hit counts into a risk level and score that fillScanJson serialises.
 */
package com.belvaro.hd;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LdYaraEngine {
    private static final String TAG = "LdYaraEngine";
    /**
     * Written into every JSON reply; the hard-coded fallback strings in scanApp and statusJson
     * repeat the same value, so a change here has to be made there too.
     */
    private static final String ENGINE = "LD-YARA/2.1";
    private static final String RULE_ASSET = "ld_rules.yar";
    /**
     * A fixed label reported in status and scan replies whatever the rule file contains.
     */
    private static final String RULE_VERSION = "LD21-v1";
    /**
     * Size of the searchable buffer; Corpus allocates all 12 * 1024 * 1024 = 12,582,912 bytes up
     * front, and content past it is dropped with truncated set.
     */
    private static final int MAX_CORPUS_BYTES = 12 * 1024 * 1024;
    /**
     * Per dex entry read limit; a larger dex is cut at 8 MiB, and string ids or string data lying
     * past the cut are then skipped by addDexStrings.
     */
    private static final int MAX_DEX_BYTES = 8 * 1024 * 1024;
    /**
     * Dex strings longer than this are not added; decodeMutf8 also stops decoding shortly after
     * passing this length.
     */
    private static final int MAX_STRING_CHARS = 512;
    /**
     * Caps both the string_ids count accepted from one dex header and the total distinct strings
     * collected across all dex files of one scan.
     */
    private static final int MAX_STRINGS = 200_000;

    /**
     * LOCK serialises the first load; sRules is volatile so the lock-free read in ensureRules sees
     * a fully built RuleSet, and sLoadedAt is written before sRules so a reader that sees the
     * rules also sees the load time.
     */
    private static final Object LOCK = new Object();
    private static volatile RuleSet sRules;
    private static volatile long sLoadedAt;

    /** 根据包名解析 sourceDir/splitSourceDirs 并扫描，返回 JSON 字符串。 */
    public static String scanApp(Context ctx, String pkg) {
        // Timing starts before the rules are ensured, so the first scan's elapsedMs includes
        // reading and parsing the rule file.
        long t0 = System.nanoTime();
        JSONObject out = new JSONObject();
        // Null becomes empty and surrounding blanks are removed, so the error reply still carries
        // a pkg field and a padded package name is looked up without its spaces.
        String safePkg = pkg == null ? "" : pkg.trim();
        // The whole pipeline sits inside one catch of Throwable, so a missing package, unreadable
        // asset or parse problem never escapes; the caller always gets JSON whose error field is
        // null on success or a 'Type: message' string on failure.
        try {
            if (ctx == null) throw new IllegalArgumentException("ctx == null");
            if (safePkg.isEmpty()) throw new IllegalArgumentException("pkg 不能为空");
            // Rules load lazily on the first scan; later scans reuse the cached set.
            RuleSet rules = ensureRules(ctx);
            Corpus corpus = CorpusBuilder.fromPackage(ctx, safePkg);
            ScanResult result = scanCorpus(corpus, rules);
            fillScanJson(out, safePkg, null, result, elapsedMs(t0));
            // error is set explicitly to JSON null so a successful reply always contains the key.
            out.put("error", JSONObject.NULL);
        } catch (Throwable e) {
            Log.w(TAG, "scanApp 失败 pkg=" + safePkg + " : " + e);
            // The fallback reply mirrors the success shape with zeroed counts and an empty
            // features object, but leaves out the per-confidence counts, confidence, ruleVersion
            // and warnings.
            try {
                out.put("engine", ENGINE);
                out.put("pkg", safePkg);
                out.put("hitCount", 0);
                out.put("risk", "NONE");
                out.put("score", 0);
                out.put("hits", new JSONArray());
                out.put("features", emptyFeatures());
                out.put("elapsedMs", elapsedMs(t0));
                out.put("error", msg(e));
            } catch (Throwable ignored) {
                // Reached only if building the fallback JSON itself throws.
                return "{\"engine\":\"LD-YARA/2.1\",\"error\":\"json_build_failed\"}";
            }
        }
        return out.toString();
    }

    /** 预加载/检查 assets/ld_rules.yar，返回 JSON 字符串。 */
    public static String getRulesStatus(Context ctx) {
        // Forces a load if none has happened yet, so the reply lists parse messages from the rule
        // file as well as any exception from reading it; after an exception rules stays null and
        // loaded is reported false.
        List<String> errors = new ArrayList<>();
        RuleSet rules = null;
        try {
            if (ctx == null) throw new IllegalArgumentException("ctx == null");
            rules = ensureRules(ctx);
            errors.addAll(rules.errors);
        } catch (Throwable e) {
            errors.add(msg(e));
        }
        return statusJson(rules, errors);
    }

    /**
     * Context-free variant: it never loads anything and only reports the cached state, returning
     * an explanatory error until a Context-based call has loaded the rules.
     */
    public static String getRulesStatus() {
        RuleSet rules = sRules;
        List<String> errors = new ArrayList<>();
        if (rules == null) {
            errors.add("rules_not_loaded：尚未通过 Context 触发加载");
        } else {
            errors.addAll(rules.errors);
        }
        return statusJson(rules, errors);
    }

    /**
     * Double-checked lazy load: the first check skips the lock once rules exist, and the second,
     * inside the lock, stops two threads that both passed the first from parsing twice. A RuleSet
     * is cached even when it holds errors or no rules at all; only an exception from readAsset
     * leaves sRules null, so the next call tries again.
     */
    private static RuleSet ensureRules(Context ctx) throws IOException {
        RuleSet local = sRules;
        if (local != null) return local;
        synchronized (LOCK) {
            if (sRules != null) return sRules;
            // The rule file is read up to 2 MiB; anything beyond is cut off, which normally shows
            // up as a rule reported as missing its closing brace.
            String text = readAsset(ctx, RULE_ASSET, 2 * 1024 * 1024);
            RuleSet parsed = parseRules(text);
            sLoadedAt = System.currentTimeMillis();
            sRules = parsed;
            Log.i(TAG, "规则加载完成: " + parsed.rules.size() + " 条, 错误 " + parsed.errors.size() + " 条");
            return parsed;
        }
    }

    /**
     * Copies the asset in 8 KiB chunks until end of stream or maxBytes. A chunk that would cross
     * the limit is trimmed, e.g. with total 2,095,000, r 8192 and max 2,097,152 only 2,152 bytes
     * are written and the loop stops; the bytes are then decoded as UTF-8.
     */
    private static String readAsset(Context ctx, String name, int maxBytes) throws IOException {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64 * 1024);
            byte[] buf = new byte[8192];
            int r;
            int total = 0;
            while ((r = in.read(buf)) > 0) {
                if (total + r > maxBytes) r = maxBytes - total;
                bos.write(buf, 0, r);
                total += r;
                if (total >= maxBytes) break;
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static String statusJson(RuleSet rules, List<String> errors) {
        JSONObject o = new JSONObject();
        try {
            o.put("engine", ENGINE);
            o.put("ruleCount", rules == null ? 0 : rules.rules.size());
            o.put("version", RULE_VERSION);
            o.put("source", "assets/" + RULE_ASSET);
            o.put("loaded", rules != null);
            // loadedAt is reported only when rules exist, so a null RuleSet always pairs with 0.
            o.put("loadedAt", rules == null ? 0L : sLoadedAt);
            o.put("errors", toJsonArray(errors));
        } catch (Exception ignored) {
            return "{\"engine\":\"LD-YARA/2.1\",\"ruleCount\":0,\"loaded\":false}";
        }
        return o.toString();
    }

    /**
     * path is optional and scanApp passes null, so its replies have no path key. Each hit lists
     * the rule id, its description (which falls back to the rule name), severity and confidence,
     * and family only when non-empty.
     */
    private static void fillScanJson(JSONObject out, String pkg, String path, ScanResult r, long ms) throws JSONException {
        out.put("engine", ENGINE);
        out.put("pkg", pkg == null ? "" : pkg);
        if (path != null) out.put("path", path);
        out.put("hitCount", r.hits.size());
        out.put("risk", r.risk);
        out.put("score", r.score);
        out.put("maliciousCount", r.maliciousCount);
        out.put("mediumCount", r.mediumCount);
        out.put("lowCount", r.lowCount);
        out.put("confidence", r.confidence);
        out.put("ruleVersion", RULE_VERSION);

        JSONArray arr = new JSONArray();
        for (HitInfo h : r.hits) {
            JSONObject o = new JSONObject();
            o.put("id", h.rule.id);
            o.put("name", h.rule.description);
            o.put("severity", h.rule.severity);
            o.put("confidence", h.rule.confidence);
            if (h.rule.family != null && !h.rule.family.isEmpty()) o.put("family", h.rule.family);
            o.put("evidence", h.evidence);
            arr.put(o);
        }
        out.put("hits", arr);

        // features are counts taken from the Corpus: distinct permissions, distinct dex strings,
        // distinct zip entry names, and scannedBytes, which adds bytes read from dex entries to
        // bytes copied into the search buffer.
        JSONObject f = new JSONObject();
        f.put("permissions", r.permissions);
        f.put("strings", r.strings);
        f.put("entries", r.entries);
        f.put("scannedBytes", r.scannedBytes);
        out.put("features", f);
        // Warnings are the per-APK read or parse failures gathered while building the corpus.
        out.put("warnings", toJsonArray(r.warnings));
        out.put("elapsedMs", ms);
    }

    private static JSONObject emptyFeatures() throws JSONException {
        JSONObject f = new JSONObject();
        f.put("permissions", 0);
        f.put("strings", 0);
        f.put("entries", 0);
        f.put("scannedBytes", 0);
        return f;
    }

    private static JSONArray toJsonArray(List<String> list) {
        JSONArray arr = new JSONArray();
        if (list != null) {
            // Null elements become empty strings so the array holds only strings.
            for (String s : list) arr.put(s == null ? "" : s);
        }
        return arr;
    }

    private static long elapsedMs(long t0) {
        // Based on System.nanoTime and clamped so a negative duration is never reported.
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        return ms < 0 ? 0 : ms;
    }

    /**
     * Produces 'Type: message', using the simple class name as the message when there is none,
     * e.g. 'IOException: IOException'.
     */
    private static String msg(Throwable t) {
        if (t == null) return "unknown";
        String m = t.getMessage();
        if (m == null || m.isEmpty()) m = t.getClass().getSimpleName();
        return t.getClass().getSimpleName() + ": " + m;
    }

    // -----------------------------
    // 规则解析
    // -----------------------------

    public static RuleSet parseRules(String text) {
        // Line-oriented parser for a subset of YARA: top-level 'rule NAME {' blocks with meta:,
        // strings: and condition: sections. Problems in the text become messages in set.errors
        // instead of exceptions, and the offending rule is skipped while parsing resumes after it.
        // A closing brace is recognised only when it stands alone on its line, because each '}'
        // test compares the whole trimmed line.
        RuleSet set = new RuleSet();
        if (text == null) {
            set.errors.add("规则文本为空");
            return set;
        }
        // CRLF and lone CR are both turned into LF first, and split with limit -1 keeps every
        // physical line, so lineNo = index + 1 matches the file in error messages.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        String[] lines = normalized.split("\n", -1);
        int i = 0;
        while (i < lines.length) {
            String line = lines[i].trim();
            int lineNo = i + 1;
            i++;
            // Blank lines and lines starting with // or # are ignored here and inside rule bodies;
            // block comments and comments after code on the same line are not recognised.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("#")) continue;
            // import and include are reported but do not stop parsing of later rules.
            if (line.startsWith("import ") || line.startsWith("include ")) {
                set.errors.add("第" + lineNo + "行: 不支持 " + abbreviate(line, 60));
                continue;
            }
            String header = line;
            boolean ignoredModifier = false;
            // A private or global prefix is stripped so the header can still be parsed and its
            // body consumed, but the rule is later rejected through unsupported.
            if (header.startsWith("private ")) {
                ignoredModifier = true;
                header = header.substring("private ".length()).trim();
            } else if (header.startsWith("global ")) {
                ignoredModifier = true;
                header = header.substring("global ".length()).trim();
            }
            if (!header.startsWith("rule ")) {
                set.errors.add("第" + lineNo + "行: 无法识别的顶层语句 " + abbreviate(line, 60));
                continue;
            }
            String rest = header.substring("rule ".length()).trim();
            // Accepts both 'rule a {' and 'rule a' followed by a line holding only '{'; 'rule a{'
            // also works because the test looks only at the last character.
            boolean braceOnSame = rest.endsWith("{");
            if (braceOnSame) rest = rest.substring(0, rest.length() - 1).trim();
            // On a bad name the body is skipped up to the next standalone '}' so its inner lines
            // are not taken for top-level statements.
            if (rest.isEmpty() || !isIdentifier(rest)) {
                set.errors.add("第" + lineNo + "行: 非法规则名 " + abbreviate(rest, 40));
                i = skipRuleBody(lines, i);
                continue;
            }
            String ruleName = rest;
            if (!braceOnSame) {
                // Blank lines may separate the header from the brace, but a comment line between
                // them counts as a missing '{'.
                int j = i;
                while (j < lines.length && lines[j].trim().isEmpty()) j++;
                if (j >= lines.length || !"{".equals(lines[j].trim())) {
                    set.errors.add("第" + lineNo + "行: 规则 " + ruleName + " 缺少 {");
                    i = skipRuleBody(lines, i);
                    continue;
                }
                i = j + 1;
            }

            RuleBuilder b = new RuleBuilder(ruleName);
            if (ignoredModifier) b.unsupported = "不支持 private/global 修饰";
            boolean closed = false;
            while (i < lines.length) {
                String raw = lines[i];
                String t = raw.trim();
                i++;
                if (t.isEmpty() || t.startsWith("//") || t.startsWith("#")) continue;
                if ("}".equals(t)) {
                    closed = true;
                    break;
                }
                // A section keyword switches b.section, and text after its colon on the same line
                // is handled as that section's first entry, e.g. 'condition: $a' appends '$a '.
                if (t.startsWith("meta:")) {
                    b.section = "meta";
                    String remain = t.substring("meta:".length()).trim();
                    if (!remain.isEmpty()) b.parseMeta(remain);
                } else if (t.startsWith("strings:")) {
                    b.section = "strings";
                    String remain = t.substring("strings:".length()).trim();
                    if (!remain.isEmpty()) b.parseString(remain);
                } else if (t.startsWith("condition:")) {
                    b.section = "condition";
                    String remain = t.substring("condition:".length()).trim();
                    // Condition lines are joined with single spaces and parsed as one expression
                    // in build, so a condition may span several lines.
                    if (!remain.isEmpty()) b.cond.append(remain).append(' ');
                } else {
                    if ("meta".equals(b.section)) {
                        b.parseMeta(t);
                    } else if ("strings".equals(b.section)) {
                        b.parseString(t);
                    } else if ("condition".equals(b.section)) {
                        b.cond.append(t).append(' ');
                    } else {
                        // Content that appears before any section keyword makes the rule
                        // unsupported.
                        b.unsupported = "规则体内出现未知内容: " + abbreviate(t, 40);
                    }
                    // This check covers only continuation lines; a failure in an entry written on
                    // the same line as meta: or strings: is still caught by the unsupported test
                    // after the loop.
                    if (b.unsupported != null) {
                        // 不支持的结构：跳过整条规则的剩余部分。
                        while (i < lines.length && !"}".equals(lines[i].trim())) i++;
                        if (i < lines.length) {
                            closed = true;
                            i++;
                        }
                        break;
                    }
                }
            }
            // Without a closing brace the inner loop has consumed the rest of the file, so this
            // continue also ends the outer loop.
            if (!closed) {
                set.errors.add("规则 " + ruleName + " 缺少 }");
                continue;
            }
            if (b.unsupported != null) {
                set.errors.add("跳过规则 " + ruleName + ": " + b.unsupported);
                continue;
            }
            // build performs the semantic checks and adds its own messages to the same error list.
            Rule rule = b.build(set.errors);
            if (rule != null) set.rules.add(rule);
        }
        return set;
    }

    /**
     * Returns the index just after the first line that is exactly '}', or lines.length if there is
     * none; nested braces are not counted.
     */
    private static int skipRuleBody(String[] lines, int start) {
        int i = start;
        while (i < lines.length) {
            String t = lines[i].trim();
            i++;
            if ("}".equals(t)) break;
        }
        return i;
    }

    /** 支持：$name = "text"，可带 nocase / wide / ascii 修饰符。 */
    public static StringDef parseStringDef(String line) {
        // Parses one text-string entry, e.g. $a = "ab\x41" nocase gives name '$a', value 'abA' and
        // nocase true. Hex strings written in braces have no opening quote and are rejected.
        // Problems are thrown as IllegalArgumentException, which RuleBuilder.parseString turns
        // into the reason to skip the whole rule.
        if (!line.startsWith("$")) throw new IllegalArgumentException("strings 条目必须以 $ 开头");
        int eq = line.indexOf('=');
        // Rejects both a missing '=' and '$=' with no name; the text between '$' and '=' is
        // trimmed and must be an identifier.
        if (eq < 2) throw new IllegalArgumentException("strings 条目缺少 =");
        String var = line.substring(1, eq).trim();
        if (!isIdentifier(var)) throw new IllegalArgumentException("非法字符串标识 $" + var);
        // Only the first quoted string after '=' is read; it ends at the first unescaped double
        // quote.
        int q1 = line.indexOf('"', eq + 1);
        if (q1 < 0) throw new IllegalArgumentException("缺少字符串开引号");
        StringBuilder sb = new StringBuilder();
        int p = q1 + 1;
        boolean closed = false;
        while (p < line.length()) {
            char ch = line.charAt(p);
            if (ch == '"') {
                closed = true;
                p++;
                break;
            }
            if (ch == '\\') {
                p++;
                if (p >= line.length()) throw new IllegalArgumentException("字符串转义不完整");
                char e = line.charAt(p);
                if (e == '\\') sb.append('\\');
                else if (e == '"') sb.append('"');
                else if (e == 'n') sb.append('\n');
                else if (e == 'r') sb.append('\r');
                else if (e == 't') sb.append('\t');
                else if (e == 'x') {
                    // Needs two hex digits plus at least one following character, so an entry that
                    // ends right after the digits fails like a short escape. \xE9 yields char
                    // U+00E9, which the non-wide search later encodes as two UTF-8 bytes rather
                    // than one byte.
                    if (p + 2 >= line.length()) throw new IllegalArgumentException("\\x 转义不完整");
                    try {
                        int code = Integer.parseInt(line.substring(p + 1, p + 3), 16);
                        sb.append((char) code);
                        p += 2;
                    } catch (NumberFormatException nfe) {
                        throw new IllegalArgumentException("非法 \\x 转义");
                    }
                } else {
                    throw new IllegalArgumentException("不支持的转义 \\" + e);
                }
                p++;
            } else {
                sb.append(ch);
                p++;
            }
        }
        if (!closed) throw new IllegalArgumentException("字符串缺少闭合引号");
        // An empty value is refused because contains treats an empty needle as never found.
        if (sb.length() == 0) throw new IllegalArgumentException("字符串不能为空");
        // Everything after the closing quote is the modifier list, split on whitespace and matched
        // case-insensitively.
        String mods = line.substring(p).trim();
        boolean nocase = false;
        boolean wide = false;
        if (!mods.isEmpty()) {
            String[] parts = mods.split("\\s+");
            for (String part : parts) {
                String k = part.toLowerCase(Locale.ROOT);
                // ascii is accepted but changes nothing: a string marked both wide and ascii is
                // searched only in its UTF-16LE form.
                if ("nocase".equals(k)) nocase = true;
                else if ("wide".equals(k)) wide = true;
                else if ("ascii".equals(k)) {
                    // 默认即 ASCII。
                } else if ("fullword".equals(k) || "xor".equals(k) || "base64".equals(k)) {
                    throw new IllegalArgumentException("不支持修饰符 " + part);
                } else {
                    throw new IllegalArgumentException("未知修饰符 " + part);
                }
            }
        }
        return new StringDef("$" + var, sb.toString(), nocase, wide);
    }

    // -----------------------------
    // 条件表达式
    // -----------------------------

    public static Node parseCondition(String text, Set<String> names) {
        // Tokenises, then runs a recursive-descent parse that has to consume every token, so '$a
        // $b' fails at '$b'. names holds the rule's declared string names in declaration order and
        // serves both to reject undefined references and as the member list for quantifiers.
        List<String> tokens = tokenize(text);
        if (tokens.isEmpty()) throw new IllegalArgumentException("condition 为空");
        CondParser parser = new CondParser(tokens, names);
        Node root = parser.parseOr();
        if (parser.pos != tokens.size()) {
            throw new IllegalArgumentException("无法解析的 condition 片段: " + tokens.get(parser.pos));
        }
        return root;
    }

    public static List<String> tokenize(String s) {
        // Yields parentheses, $names, digit runs and words; any other character, such as '#', '@',
        // '>' or '=', makes the condition unsupported. Keywords are not told apart here, so 'and'
        // and an ordinary word look the same until CondParser reads them.
        List<String> out = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (c == '(' || c == ')') {
                out.add(String.valueOf(c));
                i++;
                continue;
            }
            if (c == '$') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                // A bare '$' with no identifier after it is an error.
                if (j == i + 1) throw new IllegalArgumentException("$ 后缺少标识符");
                out.add(s.substring(i, j));
                i = j;
                continue;
            }
            if (Character.isDigit(c)) {
                int j = i + 1;
                while (j < n && Character.isDigit(s.charAt(j))) j++;
                out.add(s.substring(i, j));
                i = j;
                continue;
            }
            if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_')) j++;
                out.add(s.substring(i, j));
                i = j;
                continue;
            }
            throw new IllegalArgumentException("不支持的 condition 符号: " + c);
        }
        return out;
    }

    // -----------------------------
    // 内存扫描
    // -----------------------------

    public static byte[] utf16le(String s) {
        // Two bytes per char, low byte first, e.g. "ab" becomes 61 00 62 00; chars outside the BMP
        // are already surrogate pairs in the String and are written unit by unit.
        byte[] out = new byte[s.length() * 2];
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            out[i * 2] = (byte) (ch & 0xff);
            out[i * 2 + 1] = (byte) ((ch >>> 8) & 0xff);
        }
        return out;
    }

    public static int indexOf(byte[] hay, int hayLen, byte[] needle) {
        // Naive forward search over the first hayLen bytes that returns the first match offset; an
        // empty needle matches at 0, and a needle longer than hayLen makes last negative so the
        // result is -1.
        int m = needle.length;
        if (m == 0) return 0;
        int last = hayLen - m;
        byte first = needle[0];
        for (int i = 0; i <= last; i++) {
            if (hay[i] != first) continue;
            int j = 1;
            while (j < m && hay[i + j] == needle[j]) j++;
            if (j == m) return i;
        }
        return -1;
    }

    public static boolean indexOfWide(byte[] hay, int hayLen, byte[] units, boolean nocase) {
        // Compares 16-bit units starting at every byte offset, odd ones included, since the buffer
        // mixes UTF-8 and UTF-16LE text with no alignment. With nocase, only ASCII A–Z units are
        // folded on both sides. A needle needs at least one whole unit of two bytes.
        int m = units.length;
        if (m < 2) return false;
        int last = hayLen - m;
        for (int i = 0; i <= last; i++) {
            if (!unitEquals(hay, i, units, 0, nocase)) continue;
            boolean ok = true;
            for (int j = 2; j < m; j += 2) {
                if (!unitEquals(hay, i + j, units, j, nocase)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    private static boolean unitEquals(byte[] hay, int ho, byte[] units, int no, boolean nocase) {
        // Rebuilds each little-endian unit from two bytes, e.g. 41 00 gives 0x0041.
        int a = (hay[ho] & 0xff) | ((hay[ho + 1] & 0xff) << 8);
        int b = (units[no] & 0xff) | ((units[no + 1] & 0xff) << 8);
        if (!nocase) return a == b;
        return foldUnit(a) == foldUnit(b);
    }

    private static int foldUnit(int u) {
        if (u >= 'A' && u <= 'Z') return u + ('a' - 'A');
        return u;
    }

    // -----------------------------
    // 内嵌数据结构
    // -----------------------------

    public static final class RuleSet {
        /**
         * Accepted rules in file order plus every parse message; scanCorpus evaluates rules in
         * this order, which is also the order of hits in the reply.
         */
        final List<Rule> rules = new ArrayList<>();
        final List<String> errors = new ArrayList<>();
    }

    public static final class StringDef {
        /**
         * Includes the leading '$' so it equals condition tokens directly.
         */
        final String name;
        final String value;
        final boolean nocase;
        final boolean wide;

        public StringDef(String name, String value, boolean nocase, boolean wide) {
            this.name = name;
            this.value = value;
            this.nocase = nocase;
            this.wide = wide;
        }
    }

    public static final class Rule {
        /**
         * id is the rule name; byName maps each '$' name to its definition for atom lookup during
         * evaluation, while strings keeps declaration order.
         */
        final String id;
        final String description;
        final String severity;
        final String confidence;
        final String family;
        final String reference;
        final List<StringDef> strings;
        final Map<String, StringDef> byName;
        final Node condition;

        public Rule(String id, String description, String severity, String confidence, String family,
                    String reference, List<StringDef> strings, Map<String, StringDef> byName,
                    Node condition) {
            this.id = id;
            this.description = description;
            this.severity = severity;
            this.confidence = confidence;
            this.family = family;
            this.reference = reference;
            this.strings = strings;
            this.byName = byName;
            this.condition = condition;
        }
    }

    public static final class RuleBuilder {
        /**
         * Mutable accumulator for one rule body; section records whether meta, strings or
         * condition is current, and unsupported, once set, causes the whole rule to be skipped.
         */
        final String name;
        String section = "";
        String description = "";
        /**
         * severity defaults to medium when meta gives none; confidence stays empty here and later
         * defaults to severity.
         */
        String severity = "medium";
        String confidence = "";
        String family = "";
        String reference = "";
        final List<StringDef> strings = new ArrayList<>();
        final StringBuilder cond = new StringBuilder();
        String unsupported;

        public RuleBuilder(String name) {
            this.name = name;
        }

        public void parseMeta(String line) {
            // Splits on the first '=', so '=' inside a quoted value is kept. Surrounding double
            // quotes are removed and escapes resolved, while unquoted values such as numbers stay
            // as written. Keys other than the five known ones are ignored, and a repeated key
            // overwrites the earlier value.
            int eq = line.indexOf('=');
            if (eq <= 0) {
                unsupported = "meta 行缺少 =";
                return;
            }
            String key = line.substring(0, eq).trim();
            String val = line.substring(eq + 1).trim();
            if (val.length() >= 2 && val.startsWith("\"") && val.endsWith("\"")) {
                val = unescapeQuoted(val.substring(1, val.length() - 1));
            }
            if ("description".equals(key)) description = val;
            else if ("severity".equals(key)) severity = val.toLowerCase(Locale.ROOT);
            else if ("confidence".equals(key)) confidence = val.toLowerCase(Locale.ROOT);
            else if ("family".equals(key)) family = val;
            else if ("reference".equals(key)) reference = val;
        }

        public void parseString(String line) {
            // Records the problem as the reason to skip this rule instead of failing the whole
            // file.
            try {
                strings.add(parseStringDef(line));
            } catch (IllegalArgumentException e) {
                unsupported = e.getMessage();
            }
        }

        public Rule build(List<String> errors) {
            // Checks in a fixed order and reports only the first problem: at least one string, a
            // severity of high, medium or low, a valid confidence (defaulting to severity, so
            // 'severity = "HIGH"' alone gives high and high after lowercasing), a non-empty
            // condition, and finally a parsable one.
            if (strings.isEmpty()) {
                errors.add("跳过规则 " + name + ": strings 为空");
                return null;
            }
            if (!"high".equals(severity) && !"medium".equals(severity) && !"low".equals(severity)) {
                errors.add("跳过规则 " + name + ": 非法 severity=" + severity);
                return null;
            }
            String conf = confidence == null ? "" : confidence.trim();
            if (conf.isEmpty()) conf = severity;
            if (!"high".equals(conf) && !"medium".equals(conf) && !"low".equals(conf)) {
                errors.add("跳过规则 " + name + ": 非法 confidence=" + confidence);
                return null;
            }
            String condText = cond.toString().trim();
            if (condText.isEmpty()) {
                errors.add("跳过规则 " + name + ": condition 为空");
                return null;
            }
            // A duplicate string name keeps the last definition in byName while both copies stay
            // in strings; names, being a set, lists the name once.
            Map<String, StringDef> map = new HashMap<>();
            Set<String> names = new LinkedHashSet<>();
            for (StringDef sd : strings) {
                map.put(sd.name, sd);
                names.add(sd.name);
            }
            Node node;
            try {
                node = parseCondition(condText, names);
            } catch (IllegalArgumentException e) {
                errors.add("跳过规则 " + name + ": " + e.getMessage());
                return null;
            }
            String desc = description == null || description.isEmpty() ? name : description;
            return new Rule(name, desc, severity, conf, family == null ? "" : family,
                    reference == null ? "" : reference, strings, map, node);
        }
    }

    public static final class Node {
        /**
         * op selects which fields are used: ATOM reads atom, AND, OR and NOT read kids (NOT has
         * exactly one), and ANY, ALL, NONE and N_OF read atoms, with n only for N_OF.
         */
        private static final int ATOM = 1;
        private static final int AND = 2;
        private static final int OR = 3;
        private static final int NOT = 4;
        private static final int ANY = 5;
        private static final int ALL = 6;
        private static final int NONE = 7;
        private static final int N_OF = 8;

        final int op;
        final String atom;
        final int n;
        final List<Node> kids;
        final List<String> atoms;

        private Node(int op, String atom, int n, List<Node> kids, List<String> atoms) {
            this.op = op;
            this.atom = atom;
            this.n = n;
            this.kids = kids;
            this.atoms = atoms;
        }

        public static Node atom(String name) {
            return new Node(ATOM, name, 0, null, null);
        }

        public static Node op(int op, List<Node> kids) {
            return new Node(op, null, 0, kids, null);
        }

        public static Node quant(int op, int n, Set<String> names) {
            // Copies the rule's names so a quantifier such as 'any of them' covers every string
            // defined in the rule, in declaration order.
            return new Node(op, null, n, null, new ArrayList<>(names));
        }
    }

    public static final class CorpusBuilder {
        public static Corpus fromPackage(Context ctx, String pkg) throws PackageManager.NameNotFoundException, IOException {
            // Fills the buffer with permissions first, then the base APK, then each split, so a
            // very large base APK can leave no room for split contents.
            Corpus corpus = new Corpus(MAX_CORPUS_BYTES);
            PackageManager pm = ctx.getPackageManager();
            // GET_PERMISSIONS is required for requestedPermissions to be filled in.
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            if (pi == null) throw new IOException("应用未安装: " + pkg);
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if (p != null && !p.isEmpty()) corpus.addPermission(p);
                }
            }
            ApplicationInfo ai = pi.applicationInfo;
            List<String> paths = new ArrayList<>();
            if (ai != null) {
                // Base and split paths are deduplicated by exact string equality.
                if (ai.sourceDir != null && !ai.sourceDir.isEmpty()) paths.add(ai.sourceDir);
                if (ai.splitSourceDirs != null) {
                    for (String split : ai.splitSourceDirs) {
                        if (split != null && !split.isEmpty() && !paths.contains(split)) paths.add(split);
                    }
                }
            }
            // An unreadable or unparsable APK becomes an entry of the output's warnings; the scan
            // fails only when there is no path at all.
            if (paths.isEmpty()) throw new IOException("未找到 APK 路径: " + pkg);
            for (String p : paths) addApk(corpus, new File(p));
            return corpus;
        }

        public static void addApk(Corpus corpus, File apk) {
            // Does not throw: missing, unreadable or broken files are recorded as warnings so the
            // remaining APKs are still scanned.
            if (apk == null || !apk.isFile() || !apk.canRead()) {
                corpus.warnings.add("APK 不可读: " + (apk == null ? "null" : apk.getAbsolutePath()));
                return;
            }
            try {
                addZip(apk, corpus);
            } catch (Throwable e) {
                corpus.warnings.add("APK 解析失败: " + apk.getName() + " " + msg(e));
            }
        }

        private static void addZip(File file, Corpus corpus) throws IOException {
            ZipFile zf = null;
            try {
                zf = new ZipFile(file);
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    // Stops once the buffer is full; later entries are neither listed nor read,
                    // and truncated marks the cut.
                    if (corpus.isFull()) {
                        corpus.truncated = true;
                        break;
                    }
                    ZipEntry e = en.nextElement();
                    String name = e.getName();
                    if (name == null || name.isEmpty()) continue;
                    corpus.addEntry(name);
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("assets/") && (lower.endsWith(".dex") || lower.endsWith(".apk"))) {
                        corpus.addAsset(name);
                    }
                    if (isRootDexName(lower) || (lower.startsWith("assets/") && lower.endsWith(".dex"))) {
                        byte[] dex = readEntry(zf, e, MAX_DEX_BYTES);
                        if (dex != null && dex.length > 0) {
                            // Counts raw dex bytes read; addRaw separately counts bytes copied
                            // into the buffer, and both go into scannedBytes.
                            corpus.scannedBytes += dex.length;
                            addDexStrings(corpus, dex, dex.length);
                        }
                    }
                }
            } finally {
                if (zf != null) {
                    try { zf.close(); } catch (Exception ignored) {}
                }
            }
        }

        private static boolean isRootDexName(String lower) {
            // Accepts classes.dex and classes followed only by digits, at the zip root:
            // 'classes2.dex' and 'classes10.dex' pass, while 'classesx.dex' and 'lib/classes.dex'
            // fail.
            if (!lower.endsWith(".dex")) return false;
            if (lower.indexOf('/') >= 0) return false;
            String stem = lower.substring(0, lower.length() - 4);
            if ("classes".equals(stem)) return true;
            if (!stem.startsWith("classes")) return false;
            for (int i = 7; i < stem.length(); i++) {
                if (!Character.isDigit(stem.charAt(i))) return false;
            }
            return stem.length() > 7;
        }

        private static byte[] readEntry(ZipFile zf, ZipEntry e, int maxBytes) {
            InputStream in = null;
            try {
                // Reads at most min(declared size, maxBytes); an unknown size of -1 falls back to
                // maxBytes, so a 20 MiB entry yields its first 8 MiB. Any read error returns null,
                // which addZip treats like an empty entry.
                long size = e.getSize();
                int cap = size > 0 ? (int) Math.min(size, maxBytes) : maxBytes;
                in = zf.getInputStream(e);
                // Initial capacity is at most 256 KiB and the stream grows as needed.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(cap, 256 * 1024));
                byte[] buf = new byte[8192];
                int r;
                int total = 0;
                while ((r = in.read(buf)) > 0) {
                    int take = Math.min(r, cap - total);
                    bos.write(buf, 0, take);
                    total += take;
                    if (total >= cap) break;
                }
                return bos.toByteArray();
            } catch (Exception e0) {
                return null;
            } finally {
                if (in != null) {
                    try { in.close(); } catch (Exception ignored) {}
                }
            }
        }
    }

    public static final class Corpus {
        /**
         * buf[0..len) is the search text; permissions, strings and entries count distinct items,
         * and the Seen sets make each permission, entry name and dex string appear once even
         * across base and split APKs.
         */
        final int cap;
        final byte[] buf;
        int len;
        int permissions;
        int strings;
        int entries;
        long scannedBytes;
        boolean truncated;
        final List<String> warnings = new ArrayList<>();

        private final Set<String> permSeen = new HashSet<>();
        private final Set<String> entrySeen = new HashSet<>();
        private final Set<String> stringSeen = new HashSet<>();
        /**
         * matchCache and lowerCache are filled on first lookup and never cleared, so all content
         * has to be added before the first contains call; scanCorpus runs only after CorpusBuilder
         * has finished.
         */
        private final Map<String, Boolean> matchCache = new HashMap<>();
        private byte[] lowerCache;

        public Corpus(int cap) {
            this.cap = cap;
            this.buf = new byte[cap];
        }

        public boolean isFull() {
            return len >= cap;
        }

        public boolean addRaw(byte[] b, int n) {
            // Copies as much as fits, e.g. with len 12,582,900 and n 20 only 12 bytes are taken
            // and truncated is set, so a line can be cut mid-way at the end of the buffer.
            if (b == null || n <= 0) return false;
            if (len >= cap) {
                truncated = true;
                return false;
            }
            int take = Math.min(n, cap - len);
            System.arraycopy(b, 0, buf, len, take);
            len += take;
            scannedBytes += take;
            if (take < n) truncated = true;
            return take > 0;
        }

        public void addUtf8(String s) {
            if (s == null || s.isEmpty()) return;
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            addRaw(b, b.length);
        }

        public void addLine(String kind, String value) {
            // Writes tag, value and a newline with no separator, e.g.
            // 'permission:android.permission.INTERNET' plus '\n', so rules can anchor on the tag
            // text.
            if (value == null) return;
            addUtf8(kind);
            addUtf8(value);
            addUtf8("\n");
        }

        public void addPermission(String perm) {
            if (perm == null || perm.isEmpty() || !permSeen.add(perm)) return;
            permissions++;
            addLine("permission:", perm);
        }

        public void addEntry(String name) {
            if (name == null || name.isEmpty() || !entrySeen.add(name)) return;
            entries++;
            addLine("entry:", name);
        }

        public void addAsset(String name) {
            if (name == null || name.isEmpty()) return;
            addLine("asset:", name);
        }

        public void addUtf16View(String s) {
            // Stores the UTF-16LE bytes of s so wide strings can find it, followed by a UTF-8
            // newline.
            byte[] w = utf16le(s);
            addRaw(w, w.length);
            addUtf8("\n");
        }

        public boolean addDexString(String s) {
            // Strings shorter than three or longer than MAX_STRING_CHARS chars, and repeats, are
            // dropped before counting. Each kept string goes in twice, as a 'str:' UTF-8 line and
            // as UTF-16LE, so an ASCII string of n chars costs 3n + 6 bytes, e.g. 15 for "abc".
            if (s == null || s.length() < 3 || s.length() > MAX_STRING_CHARS) return false;
            if (!stringSeen.add(s)) return false;
            strings++;
            addUtf8("str:");
            addUtf8(s);
            addUtf8("\n");
            addUtf16View(s);
            return true;
        }

        public byte[] lower() {
            // ASCII-only lowercase copy of buf[0..len), built once; bytes other than A–Z,
            // including multi-byte UTF-8 and UTF-16 text, are left unchanged.
            if (lowerCache == null) {
                byte[] l = new byte[len];
                for (int i = 0; i < len; i++) {
                    int b = buf[i] & 0xff;
                    if (b >= 'A' && b <= 'Z') b += ('a' - 'A');
                    l[i] = (byte) b;
                }
                lowerCache = l;
            }
            return lowerCache;
        }

        public boolean contains(String s, boolean nocase, boolean wide) {
            // Answers whether s appears anywhere in the buffer. Results are memoised per corpus
            // under a key of mode flags and text, e.g. 'wi|Foo' for wide nocase, so a string used
            // by several rules is searched once. Non-wide nocase search lowercases the needle with
            // Locale.ROOT and searches the ASCII-lowered copy; wide search encodes s as UTF-16LE
            // and folds units while comparing. An empty corpus or needle gives false.
            if (s == null || s.isEmpty() || len <= 0) return false;
            String key = (wide ? "w" : "n") + (nocase ? "i" : "s") + "|" + s;
            Boolean cached = matchCache.get(key);
            if (cached != null) return cached;
            boolean found;
            if (wide) {
                byte[] units = utf16le(s);
                found = indexOfWide(buf, len, units, nocase);
            } else {
                byte[] needle = (nocase ? s.toLowerCase(Locale.ROOT) : s).getBytes(StandardCharsets.UTF_8);
                found = nocase ? indexOf(lower(), len, needle) >= 0 : indexOf(buf, len, needle) >= 0;
            }
            matchCache.put(key, found);
            return found;
        }
    }

    public static final class HitInfo {
        final Rule rule;
        final String evidence;

        public HitInfo(Rule rule, String evidence) {
            this.rule = rule;
            // Null evidence is stored as an empty string.
            this.evidence = evidence == null ? "" : evidence;
        }
    }

    public static final class ScanResult {
        final List<HitInfo> hits;
        final int maliciousCount;
        final int mediumCount;
        final int lowCount;
        final String confidence;
        final String risk;
        final int score;
        final int permissions;
        final int strings;
        final int entries;
        final long scannedBytes;
        final boolean truncated;
        final List<String> warnings;

        public ScanResult(List<HitInfo> hits, Corpus corpus) {
            this.hits = hits;
            int high = 0;
            int medium = 0;
            int low = 0;
            // Counts hits by each rule's confidence, not its severity; any value other than high
            // or low counts as medium, though build lets only the three valid values through.
            for (HitInfo h : hits) {
                if ("high".equals(h.rule.confidence)) high++;
                else if ("low".equals(h.rule.confidence)) low++;
                else medium++;
            }
            this.maliciousCount = high;
            this.mediumCount = medium;
            this.lowCount = low;
            this.confidence = high > 0 ? "high" : medium > 0 ? "medium" : low > 0 ? "low" : "none";
            // HIGH needs two high hits or one high plus a medium; MEDIUM is one high alone or two
            // or more medium; LOW is one medium or any low. e.g. 1 high and 2 low gives MEDIUM,
            // with score 40 + 16 = 56.
            this.risk = (high >= 2 || high >= 1 && medium >= 1) ? "HIGH"
                    : high == 1 || medium >= 2 ? "MEDIUM"
                    : (medium == 1 || low >= 1) ? "LOW" : "NONE";
            // Weighted sum capped at 100, so three high hits (120) report 100.
            this.score = Math.min(100, high * 40 + medium * 20 + low * 8);
            this.permissions = corpus.permissions;
            this.strings = corpus.strings;
            this.entries = corpus.entries;
            this.scannedBytes = corpus.scannedBytes;
            this.truncated = corpus.truncated;
            // The warnings list is copied into a new ArrayList, so later additions to the corpus
            // list do not show up here.
            this.warnings = new ArrayList<>(corpus.warnings);
        }
    }

    public static final class CondParser {
        /**
         * Recursive descent with precedence not over and over or; both binary operators are
         * left-associative and build two-child nodes, so 'a or b or c' becomes OR(OR(a, b), c).
         * Keywords are case-insensitive.
         */
        final List<String> tokens;
        final Set<String> names;
        int pos;

        public CondParser(List<String> tokens, Set<String> names) {
            this.tokens = tokens;
            this.names = names;
        }

        public Node parseOr() {
            Node left = parseAnd();
            while (matchKeyword("or")) {
                List<Node> kids = new ArrayList<>();
                kids.add(left);
                kids.add(parseAnd());
                left = Node.op(Node.OR, kids);
            }
            return left;
        }

        public Node parseAnd() {
            Node left = parseUnary();
            while (matchKeyword("and")) {
                List<Node> kids = new ArrayList<>();
                kids.add(left);
                kids.add(parseUnary());
                left = Node.op(Node.AND, kids);
            }
            return left;
        }

        public Node parseUnary() {
            if (matchKeyword("not")) {
                List<Node> kids = new ArrayList<>();
                kids.add(parseUnary());
                return Node.op(Node.NOT, kids);
            }
            return parsePrimary();
        }

        public Node parsePrimary() {
            // Accepts a parenthesised expression, a defined $name, any/all/none of them, or N of
            // them. Named sets such as 'any of ($a*)' fail because expect requires the word
            // 'them'.
            if (pos >= tokens.size()) throw new IllegalArgumentException("condition 意外结束");
            String t = tokens.get(pos);
            if ("(".equals(t)) {
                pos++;
                Node node = parseOr();
                expect(")");
                return node;
            }
            if (t.startsWith("$")) {
                pos++;
                if (!names.contains(t)) throw new IllegalArgumentException("condition 引用未定义字符串 " + t);
                return Node.atom(t);
            }
            String low = t.toLowerCase(Locale.ROOT);
            if ("any".equals(low) || "all".equals(low) || "none".equals(low)) {
                pos++;
                expect("of");
                expect("them");
                int op = "any".equals(low) ? Node.ANY : "all".equals(low) ? Node.ALL : Node.NONE;
                return Node.quant(op, 0, names);
            }
            // A digit run too long for an int is reported as an illegal count. N larger than the
            // number of strings can never hold, e.g. '3 of them' in a rule with two strings.
            if (isNumber(t)) {
                int n;
                try {
                    n = Integer.parseInt(t);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("非法的数量 " + t);
                }
                pos++;
                expect("of");
                expect("them");
                return Node.quant(Node.N_OF, n, names);
            }
            throw new IllegalArgumentException("不支持的 condition 片段 " + t);
        }

        public boolean matchKeyword(String kw) {
            // Consumes the token only on a case-insensitive match, so 'AND' and 'Not' work.
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        public void expect(String value) {
            if (pos >= tokens.size()) throw new IllegalArgumentException("condition 缺少 " + value);
            String got = tokens.get(pos);
            // ')' is compared exactly; words ignore case.
            boolean ok = ")".equals(value) ? ")".equals(got) : got.equalsIgnoreCase(value);
            if (!ok) throw new IllegalArgumentException("condition 期望 " + value + " 实际 " + got);
            pos++;
        }
    }

    /**
     * Pulls the string constant pool out of one dex image without a full parser: reads
     * string_ids_size and string_ids_off from the 112-byte dex header (little-endian at offsets 56
     * and 60), then follows each 4-byte id to its string_data_item. A malformed header returns 0,
     * bad individual ids are skipped, and the result is the number of new distinct strings added.
     */
    public static int addDexStrings(Corpus corpus, byte[] dex, int dexLen) {
        if (dex == null || dexLen < 112) return 0;
        // 校验 dex 文件魔数 "dex\n"。
        if (!(dex[0] == 'd' && dex[1] == 'e' && dex[2] == 'x' && dex[3] == '\n')) return 0;
        long stringIdsSize = readU4(dex, 56);
        long stringIdsOff = readU4(dex, 60);
        // Rejects an empty or oversized pool, and an id table that starts inside the header or
        // runs past the bytes read, e.g. offset 112 with 1000 ids needs dexLen of at least 4112.
        if (stringIdsSize <= 0 || stringIdsSize > MAX_STRINGS) return 0;
        if (stringIdsOff < 112 || stringIdsOff + stringIdsSize * 4L > dexLen) return 0;
        int added = 0;
        // Stops early once the scan-wide string count reaches MAX_STRINGS.
        for (int i = 0; i < stringIdsSize && corpus.strings < MAX_STRINGS; i++) {
            long rel = stringIdsOff + i * 4L;
            long dataOffL = readU4(dex, (int) rel);
            // readU4 returns -1 when out of range, and that value is skipped by this check as
            // well.
            if (dataOffL <= 0 || dataOffL >= dexLen) continue;
            int dataOff = (int) dataOffL;
            // A string_data_item starts with its ULEB128 length, which is skipped.
            while (dataOff < dexLen && (dex[dataOff] & 0x80) != 0) dataOff++;
            // The loop stops on the last length byte, whose high bit is clear, so one more step
            // reaches the character data; length 200 is encoded C8 01 and data begins two bytes
            // on.
            dataOff++;
            String s = decodeMutf8(dex, dataOff, dexLen);
            if (s != null && corpus.addDexString(s)) added++;
        }
        return added;
    }

    /**
     * Little-endian unsigned 32-bit read into a long so values at or above 2^31 stay positive; -1
     * signals an offset out of range.
     */
    public static long readU4(byte[] b, int off) {
        if (b == null || off < 0 || off + 4 > b.length) return -1;
        return (b[off] & 0xffL)
                | ((b[off + 1] & 0xffL) << 8)
                | ((b[off + 2] & 0xffL) << 16)
                | ((b[off + 3] & 0xffL) << 24);
    }

    /**
     * Decodes dex Modified UTF-8 up to its zero terminator or dexLen. One-, two- and three-byte
     * forms are handled; four-byte lead bytes, broken continuation bytes and overlong forms other
     * than the C0 80 null return null, so the string is skipped. Supplementary characters arrive
     * as two three-byte surrogates and are appended unit by unit, giving a normal Java surrogate
     * pair.
     */
    public static String decodeMutf8(byte[] b, int off, int dexLen) {
        if (b == null || off < 0 || off >= dexLen) return null;
        StringBuilder sb = new StringBuilder(32);
        int p = off;
        // Stops once the builder passes MAX_STRING_CHARS; the returned 513-char prefix is then
        // rejected by addDexString's length check.
        while (p < dexLen && sb.length() <= MAX_STRING_CHARS) {
            int a = b[p] & 0xff;
            if (a == 0) return sb.toString();
            if (a < 0x80) {
                sb.append((char) a);
                p++;
            } else if ((a & 0xe0) == 0xc0) {
                if (p + 1 >= dexLen) return null;
                int b1 = b[p + 1] & 0xff;
                if ((b1 & 0xc0) != 0x80) return null;
                int cp = ((a & 0x1f) << 6) | (b1 & 0x3f);
                // Dex MUTF-8 用 0xC0 0x80 表示空字符。
                if (cp == 0) sb.append('\0');
                else if (cp < 0x80) return null;
                else sb.append((char) cp);
                p += 2;
            } else if ((a & 0xf0) == 0xe0) {
                if (p + 2 >= dexLen) return null;
                int b1 = b[p + 1] & 0xff;
                int b2 = b[p + 2] & 0xff;
                if ((b1 & 0xc0) != 0x80 || (b2 & 0xc0) != 0x80) return null;
                // e.g. E4 B8 AD gives 0x4E2D.
                int cp = ((a & 0x0f) << 12) | ((b1 & 0x3f) << 6) | (b2 & 0x3f);
                if (cp < 0x800) return null;
                sb.append((char) cp);
                p += 3;
            } else {
                return null;
            }
        }
        return sb.toString();
    }

    public static ScanResult scanCorpus(Corpus corpus, RuleSet set) {
        // Evaluates each rule independently against one corpus; every rule gets a fresh memo and
        // match list, while contains results are shared through the corpus cache. An exception
        // inside one rule's evaluation only makes that rule a non-hit. Null arguments yield an
        // empty result, with a one-byte dummy corpus supplying zero features.
        List<HitInfo> hits = new ArrayList<>();
        if (corpus == null || set == null) return new ScanResult(hits, corpus == null ? new Corpus(1) : corpus);
        for (Rule rule : set.rules) {
            Map<String, Boolean> memo = new HashMap<>();
            List<StringDef> matched = new ArrayList<>();
            boolean ok = false;
            try {
                ok = eval(rule.condition, corpus, rule, memo, matched);
            } catch (Throwable ignored) {
                ok = false;
            }
            if (ok) hits.add(new HitInfo(rule, evidence(matched)));
        }
        return new ScanResult(hits, corpus);
    }

    private static boolean eval(Node node, Corpus corpus, Rule rule, Map<String, Boolean> memo, List<StringDef> matched) {
        // Short-circuits: AND stops at the first false child, OR at the first true one, and
        // quantifiers as soon as the outcome is settled. matched therefore holds only strings that
        // were actually looked up and found before the decision, in lookup order.
        switch (node.op) {
            case Node.ATOM: {
                Boolean cached = memo.get(node.atom);
                if (cached != null) return cached;
                StringDef sd = rule.byName.get(node.atom);
                // A name missing from byName counts as not found; parseCondition already rejects
                // undefined names when the rule is built.
                boolean ok = sd != null && corpus.contains(sd.value, sd.nocase, sd.wide);
                memo.put(node.atom, ok);
                // Runs only on the first evaluation of a name, because later ones return from
                // memo, so matched has no duplicates.
                if (ok) matched.add(sd);
                return ok;
            }
            case Node.AND:
                for (Node k : node.kids) if (!eval(k, corpus, rule, memo, matched)) return false;
                return true;
            case Node.OR:
                for (Node k : node.kids) if (eval(k, corpus, rule, memo, matched)) return true;
                return false;
            case Node.NOT:
                return !eval(node.kids.get(0), corpus, rule, memo, matched);
            case Node.ANY:
                for (String name : node.atoms) if (evalAtom(name, corpus, rule, memo, matched)) return true;
                return false;
            case Node.ALL:
                for (String name : node.atoms) if (!evalAtom(name, corpus, rule, memo, matched)) return false;
                return true;
            case Node.NONE:
                for (String name : node.atoms) if (evalAtom(name, corpus, rule, memo, matched)) return false;
                return true;
            case Node.N_OF: {
                int count = 0;
                for (String name : node.atoms) {
                    if (evalAtom(name, corpus, rule, memo, matched)) {
                        count++;
                        // e.g. '2 of them' over $a, $b and $c with $a and $b present returns true
                        // after $b without looking up $c.
                        if (count >= node.n) return true;
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    private static boolean evalAtom(String name, Corpus corpus, Rule rule, Map<String, Boolean> memo, List<StringDef> matched) {
        // Wraps a quantifier member as a temporary atom so it shares the rule's memo and match
        // list.
        return eval(Node.atom(name), corpus, rule, memo, matched);
    }

    private static String evidence(List<StringDef> matched) {
        // Formats at most the first three matched strings as name="value", each value cut to 60
        // chars plus an ellipsis. When a condition holds with nothing matched, as with 'none of
        // them' or 'not $a', a fixed message is returned instead.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (StringDef sd : matched) {
            if (count >= 3) break;
            String v = sd.value;
            if (v.length() > 60) v = v.substring(0, 60) + "…";
            if (sb.length() > 0) sb.append("；");
            sb.append(sd.name).append("=\"").append(v).append('"');
            count++;
        }
        return sb.length() == 0 ? "condition 成立（未命中规则内任何字符串）" : sb.toString();
    }

    // -----------------------------
    // 通用工具
    // -----------------------------

    public static boolean isIdentifier(String s) {
        // Uses Character.isLetter, so non-ASCII letters are allowed; the first char may not be a
        // digit.
        if (s == null || s.isEmpty()) return false;
        char c = s.charAt(0);
        if (!(Character.isLetter(c) || c == '_')) return false;
        for (int i = 1; i < s.length(); i++) {
            char x = s.charAt(i);
            if (!(Character.isLetterOrDigit(x) || x == '_')) return false;
        }
        return true;
    }

    public static boolean isNumber(String s) {
        // Digits only, with no sign, so the parser accepts no negative counts.
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    private static String abbreviate(String s, int max) {
        // Keeps error messages short by cutting at max chars and adding an ellipsis.
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "…";
    }

    private static String unescapeQuoted(String raw) {
        // Looser than parseStringDef: \n, \t and \r are translated, any other escaped char (quote
        // and backslash included) stands for itself, and a trailing lone backslash is kept as is.
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else if (n == 'r') sb.append('\r');
                else sb.append(n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
