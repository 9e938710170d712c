// LD rule set LD21-v1, read by LdYaraEngine.parseRules.
// Rules match the scan corpus: "permission:<name>" lines, "entry:<zip entry>" lines,
// "asset:<name>" lines and dex strings ("str:<text>" lines plus their UTF-16LE form).

rule Sms_Stealer
{
    meta:
        description = "Reads SMS and sends text messages"
        severity = "high"
        confidence = "high"
        family = "SmsSpy"
    strings:
        $read = "permission:android.permission.READ_SMS"
        $send = "permission:android.permission.SEND_SMS"
        $api = "sendTextMessage"
    condition:
        $read and ($send or $api)
}

rule Accessibility_Overlay
{
    meta:
        description = "Accessibility service with screen overlays"
        severity = "medium"
        confidence = "medium"
        family = "Overlay"
    strings:
        $acc = "permission:android.permission.BIND_ACCESSIBILITY_SERVICE"
        $overlay = "permission:android.permission.SYSTEM_ALERT_WINDOW"
        $global = "performGlobalAction"
    condition:
        2 of them
}

rule Dynamic_Code_Loading
{
    meta:
        description = "Loads code at run time"
        severity = "medium"
        confidence = "low"
    strings:
        $dex_loader = "dalvik/system/DexClassLoader"
        $memory_loader = "InMemoryDexClassLoader"
        $asset_dex = "asset:assets/"
    condition:
        any of them
}

rule Root_Probe
{
    meta:
        description = "Looks for root tools"
        severity = "low"
        confidence = "low"
    strings:
        $su = "/system/xbin/su" wide
        $magisk = "magisk" nocase
        $busybox = "busybox" nocase
    condition:
        any of them
}

rule Hidden_Launcher
{
    meta:
        description = "Hides its launcher icon without a visible activity"
        severity = "low"
    strings:
        $hide = "setComponentEnabledSetting"
        $launcher = "android.intent.category.LAUNCHER"
    condition:
        $hide and not $launcher
}
