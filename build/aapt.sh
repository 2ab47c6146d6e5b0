#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class path, resources for aapt) and runs aapt,
# which makes R for the app and its libraries and the resource APK that Robolectric loads.
set -e
T="$1"; B="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/generated-sources/r"
RES=(); PKGS=()
for aar in "$T"/aars/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS+=("$p")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${RES[@]}" -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
