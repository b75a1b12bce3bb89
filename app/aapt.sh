#!/usr/bin/env bash
# aapt.sh MAIN_DIR AARS_AAR_DIR GEN_DIR RESOURCE_APK
# Merges MAIN_DIR/res (and MAIN_DIR/assets) with the res/ of every AAR (unpacked by ../aars) and writes
# R.java for yo.app and every library package, plus the binary resource APK Robolectric loads.
set -euo pipefail
B="$1"; A="$2"; GEN="$3"; APK="$4"
rm -rf "$GEN"; mkdir -p "$GEN" "$(dirname "$APK")" "$B/res"
res_args=(); while read -r r; do res_args+=(-S "$r"); done < "$A/res-dirs.txt"
extra=$(paste -sd: "$A/packages.txt")
assets=(); [ -d "$B/assets" ] && assets=(-A "$B/assets")
cmd=(aapt package -f -m --auto-add-overlay
     -M "$B/AndroidManifest.xml"
     -I /usr/share/android-framework-res/framework-res.apk
     -S "$B/res" "${res_args[@]}" "${assets[@]+"${assets[@]}"}"
     -J "$GEN" --extra-packages "$extra" -F "$APK")
echo "[aapt] ${cmd[*]}" | cut -c1-300
"${cmd[@]}"
