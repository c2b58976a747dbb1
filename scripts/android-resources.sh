#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and runs Debian's aapt: R classes and the resources apk
# that Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar) d="$T/aar/$(basename "$a" .aar)" out="$T/classes"
  unzip -qo "$a" -d "$d"
  case "$n" in androidx.test.*) out="$T/test-classes" ;; esac
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; }
  done
  if [ "$out" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
