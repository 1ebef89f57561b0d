#!/usr/bin/env bash
# Resource step of the Maven build (run by exec-maven-plugin in generate-sources; arg 1 = project basedir).
# Needs bash, unzip, and Debian's packages aapt + android-framework-res.
#
# In : target/aar-main.path  AAR files (':'-separated) of compile+runtime scope  } written by
#      target/aar-test.path  AAR files of test scope only (androidx.test:monitor) } dependency:build-classpath
# Out: target/classes/                 classes.jar (+ libs/*.jar) of every main AAR, unzipped
#      target/test-classes/            classes.jar of every test-only AAR (test compile + test run)
#      target/generated-sources/aapt/  R.java for the app package and for every library package
#      target/resources.ap_            compiled resources + binary manifest (Robolectric binary mode)
#      target/test-classes/com/android/tools/test_config.properties   (read by Robolectric)
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t="$base/target"
fw="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
manifest="$base/src/main/AndroidManifest.xml"
apk="$t/resources.ap_"
props="$t/test-classes/com/android/tools/test_config.properties"

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "aapt.sh: '$tool' not found (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$fw" ] || { echo "aapt.sh: $fw not found (apt-get install -y android-framework-res)" >&2; exit 1; }

# Up to date? (nothing that feeds this step is newer than its outputs)
if [ -f "$apk" ] && [ -f "$props" ] && [ -d "$t/generated-sources/aapt" ] && \
   [ -z "$(find "$manifest" "$base/src/main/res" "$base/src/main/assets" "$base/aapt.sh" "$t"/aar-*.path -newer "$apk" 2>/dev/null | head -1)" ]; then
  echo "aapt.sh: resources up to date"
  exit 0
fi

rm -rf "$t/aar-x" "$t/generated-sources/aapt"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt" "$(dirname "$props")"

aars() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | grep -v '^$' || true; fi; }

unpack_classes() { # $1 = exploded AAR, $2 = class output dir
  if [ -f "$1/classes.jar" ]; then unzip -q -o "$1/classes.jar" -d "$2"; fi
  for j in "$1"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi; done
}

# AAR resources are written for aapt2; rewrite the aapt2-only forms that aapt v1 rejects.
aapt1_fixups() { # $1 = res dir of an exploded AAR
  find "$1" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$1" -path '*/res/*/*.xml' ! -path '*/res/values*' -type f -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

res_args=()
pkgs=()
while read -r aar; do
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$t/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt1_fixups "$d/res"
    res_args+=(-S "$d/res")
  fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done < <(aars "$t/aar-main.path")

while read -r aar; do
  d="$t/aar-x/test-$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  unpack_classes "$d" "$t/test-classes"
done < <(aars "$t/aar-test.path")

app_pkg=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
opt=()
if [ -d "$base/src/main/res" ]; then opt+=(-S "$base/src/main/res"); fi
opt+=("${res_args[@]}")
if [ -d "$base/src/main/assets" ]; then opt+=(-A "$base/src/main/assets"); fi

cmd=(aapt package -f -m --auto-add-overlay -M "$manifest" -I "$fw" "${opt[@]}"
     --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$apk.tmp")
echo "aapt.sh: ${cmd[*]}"
"${cmd[@]}"
mv -f "$apk.tmp" "$apk"

cat > "$props" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$app_pkg
PROPS
echo "aapt.sh: wrote $apk, R classes for $app_pkg + ${#pkgs[@]} library packages, $props"
