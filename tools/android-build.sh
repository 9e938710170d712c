#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs onto the class paths,
# compiles the .aidl interfaces with Debian's aidl, compiles src/main/res with Debian's aapt (v1) into the resource package that Robolectric loads,
# writes the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar/x $T/generated-sources/aapt $T/aapt

res_args=() pkgs=()
for aar in $T/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$name
  if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    # AAR res is written for aapt2; aapt v1 wants ids as <item type="id">
    if [ -d "$dir/res" ]; then
      grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
    fi
  fi
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Attributes newer than framework-res.apk (API 29), declared with their real ids in a stub "android" package.
stub=$T/aapt/stub-framework
if [ ! -f $stub.apk ]; then
  mkdir -p $stub/res/values
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' > $stub/AndroidManifest.xml
  cat > $stub/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="enableOnBackInvokedCallback" format="boolean"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="enableOnBackInvokedCallback" id="0x0101066c"/>
</resources>
XML
  aapt package -f -x -M $stub/AndroidManifest.xml -S $stub/res -I $FW -F $stub.apk
fi

gen=$T/aapt/gen
rm -rf $gen && mkdir -p $gen
extra=$(IFS=:; echo "roro.stellar.manager:${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -I $FW -I $stub.apk -J $gen \
  --extra-packages "$extra" -F $T/aapt/resources.ap_

# The committed R.java of roro.stellar.manager stays the app's R: every id aapt gave must equal it.
python3 - $gen/roro/stellar/manager/R.java src/main/java/roro/stellar/manager/R.java <<'PY'
import re, sys
def ids(p):
    out, cls = {}, None
    for line in open(p):
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 0)
    return out
got, want = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{c}.{n}: aapt {got[(c, n)]:#x}, R.java {v:#x}" for (c, n), v in want.items() if (c, n) in got and got[(c, n)] != v]
if bad: sys.exit("resource ids differ from the committed R.java (pin them in res/values/public.xml):\n" + "\n".join(bad))
PY
# The service's binder interfaces
find src/main/aidl -name '*.aidl' -print0 2>/dev/null | xargs -0 -r -n1 aidl --lang=java -I src/main/aidl -o $gen

app=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' src/main/AndroidManifest.xml | head -1)
rm -rf $gen/roro/stellar/manager/R.java $gen/${app//.//}/R.java
rm -rf $T/generated-sources/aapt && cp -r $gen $T/generated-sources/aapt

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_custom_package=roro.stellar.manager
PROPS
