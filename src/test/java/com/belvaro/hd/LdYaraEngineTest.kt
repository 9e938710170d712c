/*
 * Checks the rule engine both end to end and piece by piece. A package backed by a hand-built APK
 * is installed into Robolectric's package manager, scanned, and its JSON result read back.
 * Separate tests drive the dex string reader, the rule and string-definition parser, condition
 * evaluation on a small corpus, and the risk and score arithmetic. Helpers build the inputs: dex
 * makes a minimal dex image, install wraps it in a zip and registers it, and matches turns one
 * condition into a one-rule set. Loaded rules live in a static field, so the first test clears it
 * before relying on the unloaded state.
 */
package com.belvaro.hd

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class LdYaraEngineTest {
    /** A dex file holding just a header and a string table with these strings. */
    private fun dex(vararg strings: String): ByteArray {
        // String data starts right after the 112-byte header and the offset table of 4 bytes per
        // string, so each offset is that base plus what has been written so far; for a single
        // string abc it is 112 + 4 + 0 = 116.
        val data = ByteArrayOutputStream()
        val offsets = strings.map { s ->
            val off = 112 + strings.size * 4 + data.size()
            var n = s.length // ULEB128 length
            // Seven bits per byte, with the high bit set on all but the last: a 130-character
            // string writes 0x82 and then 0x01.
            while (n >= 0x80) { data.write(n and 0x7f or 0x80); n = n ushr 7 }
            data.write(n)
            data.write(s.toByteArray())
            // Each string's bytes end in a zero byte.
            data.write(0)
            off
        }
        val header = ByteBuffer.allocate(112 + strings.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        header.put("dex\n035\u0000".toByteArray())
        // Offset 56 gets the string count and offset 60 the table's start, placed at 112 directly
        // after the header; the other header bytes stay zero.
        header.putInt(56, strings.size).putInt(60, 112)
        offsets.forEachIndexed { i, off -> header.putInt(112 + i * 4, off) }
        // The buffer already spans the header plus the table, so appending the data puts every
        // string where its recorded offset points.
        return header.array() + data.toByteArray()
    }

    /**
     * Writes a temp APK holding the dex entry and an empty manifest entry, then registers a
     * PackageInfo whose sourceDir points at it, so the engine reaches the file through the package
     * manager.
     */
    private fun install(pkg: String, permissions: Array<String>, vararg dexStrings: String) {
        val apk = File.createTempFile("app", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex")); zip.write(dex(*dexStrings)); zip.closeEntry()
            zip.putNextEntry(ZipEntry("AndroidManifest.xml")); zip.closeEntry()
        }
        val info = PackageInfo().apply {
            packageName = pkg
            requestedPermissions = permissions
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
        }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().packageManager).installPackage(info)
    }

    @Test
    fun scanAppHitsTheRulesOfAnInstalledPackage() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // rules outlive a test in this JVM: start from none loaded
        LdYaraEngine::class.java.getDeclaredField("sRules").apply { isAccessible = true }.set(null, null)
        // The no-argument status call is read before any scan and must report nothing loaded.
        val before = JSONObject(LdYaraEngine.getRulesStatus())
        assertFalse(before.getBoolean("loaded"))
        // The requested permission and the three dex strings are what the rules below are matched
        // against.
        install("com.example.sms", arrayOf("android.permission.READ_SMS", "android.permission.INTERNET"),
            "sendTextMessage", "Ldalvik/system/DexClassLoader;", "/system/xbin/su")
        val out = JSONObject(LdYaraEngine.scanApp(ctx, "com.example.sms"))
        assertTrue(out.isNull("error"))
        val hits = out.getJSONArray("hits")
        val ids = (0 until hits.length()).map { hits.getJSONObject(it).getString("id") }
        // Hits come back in this order, and only these three of the five loaded rules fire.
        assertEquals(listOf("Sms_Stealer", "Dynamic_Code_Loading", "Root_Probe"), ids)
        // Evidence lists each matched string as name="text", joined by a full-width semicolon,
        // with the permission appearing behind a permission: prefix.
        assertEquals("\$read=\"permission:android.permission.READ_SMS\"；\$api=\"sendTextMessage\"", hits.getJSONObject(0).getString("evidence"))
        // one high, one low-confidence medium rule, one low: HIGH is kept for two highs or high + medium
        assertEquals("MEDIUM", out.getString("risk"))
        // 40 for the high hit plus 8 each for the other two.
        assertEquals(40 + 8 + 8, out.getInt("score"))
        // Counts the three strings written into the dex.
        assertEquals(3, out.getJSONObject("features").getInt("strings"))
        assertEquals(0, out.getJSONArray("warnings").length())

        // With the context, the status reports the rules now loaded: five, with no parse errors.
        // The no-argument call then returns the very same JSON.
        val status = JSONObject(LdYaraEngine.getRulesStatus(ctx))
        assertTrue(status.getBoolean("loaded"))
        assertEquals(5, status.getInt("ruleCount"))
        assertEquals(0, status.getJSONArray("errors").length())
        assertEquals(status.toString(), LdYaraEngine.getRulesStatus())

        // A blank name is rejected inside scanApp and comes back as an error field naming the
        // exception, with risk NONE, instead of being thrown.
        val empty = JSONObject(LdYaraEngine.scanApp(ctx, "  "))
        assertEquals("IllegalArgumentException: pkg 不能为空", empty.getString("error"))
        assertEquals("NONE", empty.getString("risk"))

        // an APK that is no zip is scanned as a warning, not as a clean result
        val broken = File.createTempFile("broken", ".apk").apply { writeText("not a zip") }
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.broken"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.broken"; sourceDir = broken.path }
        })
        val warning = JSONObject(LdYaraEngine.scanApp(ctx, "com.example.broken")).getJSONArray("warnings").getString(0)
        // The warning begins with the engine's fixed parse-failure text followed by the temp
        // file's name.
        assertTrue(warning, warning.startsWith("APK 解析失败: ${broken.name}"))
    }

    @Test
    fun dexStringsAreReadWithoutTheirLengthPrefix() {
        val corpus = LdYaraEngine.Corpus(1024)
        val long = "a".repeat(130) // a two-byte length
        val bytes = dex("abc", "x", "hello", long)
        // Four strings are written but only three are counted; the three looked for below leave
        // the one-character x as the one not added.
        assertEquals(3, LdYaraEngine.addDexStrings(corpus, bytes, bytes.size))
        // Each string is stored as a line with a str: prefix and a trailing newline, with no
        // length byte in front.
        assertTrue(corpus.contains("str:abc\n", false, false))
        assertTrue(corpus.contains("str:$long\n", false, false))
        assertTrue(corpus.contains("hello", false, true))
        // A length of 111 is shorter than the 112-byte header, so nothing is read.
        assertEquals(0, LdYaraEngine.addDexStrings(corpus, bytes, 111))
    }

    private fun errorsOf(text: String) = LdYaraEngine.parseRules(text).errors

    @Test
    fun parseRulesReportsWhatItCannotRead() {
        // A valid rule body; each case below either appends it to a rule header or breaks it on
        // purpose.
        val body = "\n{\n strings:\n  \$a = \"abc\"\n condition:\n  \$a\n}\n"
        // Each broken input yields a first error holding the marker text for its problem: an
        // import, a name starting with a digit, a missing brace, an unclosed body, a private
        // modifier, the fullword modifier, an unknown severity value.
        assertTrue(errorsOf("import \"pe\"\nrule ok$body")[0].contains("不支持 import"))
        assertTrue(errorsOf("rule 9bad$body")[0].contains("非法规则名"))
        assertTrue(errorsOf("rule nobrace\n strings:\n}\n")[0].contains("缺少 {"))
        assertTrue(errorsOf("rule open\n{\n strings:\n  \$a = \"abc\"\n")[0].contains("缺少 }"))
        assertTrue(errorsOf("private rule hidden$body")[0].contains("private/global"))
        assertTrue(errorsOf("rule fw\n{\n strings:\n  \$a = \"abc\" fullword\n condition:\n  \$a\n}\n")[0].contains("不支持修饰符 fullword"))
        assertTrue(errorsOf("rule sev\n{\n meta:\n  severity = \"critical\"\n strings:\n  \$a = \"abc\"\n condition:\n  \$a\n}\n")[0].contains("severity"))
        // One bad rule sits between two good ones: parsing goes on past it, keeping ok and ok2 and
        // reporting a single error.
        val ok = LdYaraEngine.parseRules("rule ok$body\nrule 9bad$body\nrule ok2 {\n strings: \$b = \"xyz\"\n condition: \$b\n}\n")
        assertEquals(listOf("ok", "ok2"), ok.rules.map { it.id })
        assertEquals(1, ok.errors.size)
    }

    @Test
    fun parseStringDefHandlesEscapesAndModifiers() {
        // Escapes for a quote, a backslash, a two-digit hex byte and a newline all become their
        // characters, and both trailing modifiers are recorded.
        val d = LdYaraEngine.parseStringDef("\$s = \"a\\\"b\\\\c\\x41\\n\" nocase wide")
        assertEquals("\$s", d.name)
        assertEquals("a\"b\\cA\n", d.value)
        assertTrue(d.nocase && d.wide)
        // Rejected in turn: no closing quote, an empty string, an unknown escape, a one-digit hex
        // escape, a name without $, and the xor modifier.
        for (bad in listOf("\$s = \"abc", "\$s = \"\"", "\$s = \"a\\q\"", "\$s = \"a\\x4\"", "s = \"abc\"", "\$s = \"abc\" xor")) {
            try {
                // AssertionError is not an IllegalArgumentException, so it escapes the catch and
                // fails the test whenever a bad definition is accepted.
                LdYaraEngine.parseStringDef(bad); throw AssertionError("accepted $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }

    /**
     * Builds a rule whose $a, $b and $c match w_a, w_b and w_c, adds a str: line for each letter
     * in present, and reports whether scanning gives any hit.
     */
    private fun matches(condition: String, present: Set<String>): Boolean {
        val names = listOf("\$a", "\$b", "\$c")
        val rule = "rule r\n{\n strings:\n" + names.joinToString("") { "  $it = \"w_${it.drop(1)}\"\n" } + " condition:\n  $condition\n}\n"
        val set = LdYaraEngine.parseRules(rule)
        // A condition that fails to parse drops the rule, so this makes sure only matching is
        // under test.
        assertEquals(set.errors.toString(), 1, set.rules.size)
        val corpus = LdYaraEngine.Corpus(1024)
        present.forEach { corpus.addLine("str:", "w_$it") }
        return LdYaraEngine.scanCorpus(corpus, set).hits.isNotEmpty()
    }

    @Test
    fun conditionsFollowPrecedenceAndQuantifiers() {
        // not > and > or: "$a or $b and $c" is $a or ($b and $c)
        assertTrue(matches("\$a or \$b and \$c", setOf("a")))
        // With the parentheses, $c becomes required, and it is absent.
        assertFalse(matches("(\$a or \$b) and \$c", setOf("a")))
        assertTrue(matches("not \$a and \$b", setOf("b")))
        // not binds to $a alone, so having $a makes the whole condition false even though $b is
        // present.
        assertFalse(matches("not \$a and \$b", setOf("a", "b")))
        // 2 of them needs any two of the three strings, in any combination.
        assertTrue(matches("2 of them", setOf("a", "c")))
        assertFalse(matches("2 of them", setOf("c")))
        assertTrue(matches("all of them", setOf("a", "b", "c")))
        assertFalse(matches("all of them", setOf("a", "b")))
        assertTrue(matches("none of them", setOf()))
        // Keywords are matched regardless of case.
        assertTrue(matches("ANY OF THEM", setOf("b")))
        // Each bad condition leaves the set with no rules: a dangling and, an undefined $d, two
        // strings with no operator between them, any of with a single name, and an unclosed
        // parenthesis.
        for (bad in listOf("\$a and", "\$d", "\$a \$b", "any of \$a", "(\$a")) {
            assertTrue(bad, LdYaraEngine.parseRules("rule r\n{\n strings:\n  \$a = \"x\"\n  \$b = \"y\"\n condition:\n  $bad\n}\n").rules.isEmpty())
        }
    }

    @Test
    fun scanResultRiskAndScore() {
        // Builds one rule per given confidence, all matching the same hit line, so every rule
        // fires.
        fun result(vararg confidences: String): LdYaraEngine.ScanResult {
            val rules = confidences.mapIndexed { i, c ->
                "rule r$i\n{\n meta:\n  confidence = \"$c\"\n strings:\n  \$a = \"hit\"\n condition:\n  \$a\n}\n"
            }.joinToString("")
            val corpus = LdYaraEngine.Corpus(64).apply { addLine("str:", "hit") }
            return LdYaraEngine.scanCorpus(corpus, LdYaraEngine.parseRules(rules))
        }
        fun riskScore(r: LdYaraEngine.ScanResult) = r.risk to r.score
        // As these sums show, high adds 40, medium 20 and low 8 per hit. Three highs would make
        // 120, but the score is held at 100.
        assertEquals("HIGH" to 60, riskScore(result("high", "medium")))
        assertEquals("HIGH" to 100, riskScore(result("high", "high", "high")))
        // A single high hit, or two mediums, rates only MEDIUM.
        assertEquals("MEDIUM" to 40, riskScore(result("high")))
        assertEquals("MEDIUM" to 40, riskScore(result("medium", "medium")))
        assertEquals("LOW" to 24, riskScore(result("low", "low", "low")))
        assertEquals("NONE" to 0, riskScore(result()))
        // A null corpus and a null rule set give an empty result rather than an exception.
        assertEquals("NONE" to 0, riskScore(LdYaraEngine.scanCorpus(null, null)))
    }
}
