#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path and makes
# the libraries' R classes and the resource package Robolectric loads, with Debian's aapt.
set -euo pipefail
out="$1"; root="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/aapt"
res=(); pkgs=()
for aar in "$out"/aar/*/; do
  # Maven puts no AAR on a class path: its classes go beside the app's own, once.
  if [ -f "$aar/classes.jar" ] && [ ! -f "$aar/.unpacked" ]; then
    unzip -qo "$aar/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$out/classes" && touch "$aar/.unpacked"
  fi
  if [ -d "$aar/res" ]; then
    res+=(-S "$aar/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$out/generated-sources/aapt" -F "$out/app.ap_"
# The project's own R.java stays; public.xml gives its resources the ids it names.
rm -f "$out/generated-sources/aapt/site/fendetro/R.java"
mkdir -p "$out/classes/com/android/tools"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/app.ap_
android_custom_package=site.fendetro
PROPS
