#!/bin/bash
# Android pre-build step, run by Maven (antrun) in generate-sources:
#  1. unzip every AAR copied by maven-dependency-plugin (target/aar/files/{main,test}/*.aar)
#     into target/aar/{main,test}/<name>/;
#  2. extract each AAR's classes.jar and libs/*.jar into target/classes (main) or
#     target/test-classes (test-only), renaming META-INF/*.kotlin_module so that two
#     libraries with the same Kotlin module name do not overwrite each other;
#  3. run Debian's aapt (v1) on the app's manifest + res and every AAR's res to produce
#     R.java for the app and every library package (--extra-packages) and the binary resource APK;
#  4. write Robolectric's com/android/tools/test_config.properties.
# usage: tools/android-prep.sh <basedir> <app-package> [<build dir>]
set -euo pipefail
B=$(cd "${1:-.}" && pwd); APP_PKG=${2:?app package}
T=${3:-$B/target}; A=$T/aar
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# Always start from empty class dirs: kapt sees target/classes, and Hilt skips generating the
# component of a root whose 'processed root sentinel' class is left there from a previous build.
rm -rf "$T/classes" "$T/test-classes" "$T/generated-sources/kapt" "$T/generated-sources/kaptKotlin" "$T/kaptStubs" "$T/kapt-output"

extract() { # scope outdir
  local scope=$1 out=$2 f n d j
  mkdir -p "$out/META-INF" "$A/$scope"
  for f in "$A/files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$A/$scope/$n
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -q -o "$j" -d "$out" -x 'META-INF/*.kotlin_module' || [ $? -eq 11 ]  # 11: nothing excluded
      # keep kotlin_module files (needed for top-level functions) under a unique name
      unzip -Z1 "$j" 2>/dev/null | { grep -E '^META-INF/[^/]+\.kotlin_module$' || true; } | while read -r m; do
        unzip -q -p "$j" "$m" > "$out/META-INF/${n}__$(basename "$m")"
      done
    done
  done
}
extract main "$T/classes"
extract test "$T/test-classes"

# aapt v1 cannot read some aapt2-era constructs in AAR value files: rewrite them
find "$A"/main/*/res "$A"/test/*/res -path '*/values*/*.xml' -type f 2>/dev/null | while read -r x; do
  sed -i -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
         -e '/<attr name="android:lStar"\/>/d' "$x"   # API 31 attr, unknown to the API 29 framework-res
done
res=(); pkgs=()
for d in "$A"/main/* "$A"/test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$p" ] && [ "$p" != "$APP_PKG" ]; then pkgs+=("$p"); fi
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: ${#res[@]} res args, R for $APP_PKG + $(echo "$extra" | tr ':' '\n' | grep -c .) library packages"
