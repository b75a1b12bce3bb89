#!/usr/bin/env bash
# sources.sh SRC_DIR PARTS_DIR OUT_DIR
# Copies the parts of SRC_DIR that the build compiles into OUT_DIR. Each PARTS_DIR/*.txt lists, one a line,
# paths relative to SRC_DIR: 'dir/' takes the files directly in dir, 'dir/**' takes dir and all below it,
# a file path takes that file, and a line starting with '-' leaves that path (file or 'dir/**') out. '#' starts a comment.
set -euo pipefail
S="$1"; P="$2"; O="$3"
rm -rf "$O"; mkdir -p "$O"
take=(); drop=()
for f in "$P"/*.txt; do
  while read -r l; do
    l="${l%%#*}"; l="$(echo "$l" | xargs)"; [ -n "$l" ] || continue
    if [ "${l:0:1}" = "-" ]; then drop+=("${l:1}"); else take+=("$l"); fi
  done < "$f"
done
list() {
  case "$1" in
    */\*\*) [ -d "$S/${1%/\*\*}" ] && (cd "$S" && find "${1%/\*\*}" -type f \( -name '*.java' -o -name '*.kt' \)) ;;
    */) [ -d "$S/${1%/}" ] && (cd "$S" && find "${1%/}" -maxdepth 1 -type f \( -name '*.java' -o -name '*.kt' \)) ;;
    *) [ -f "$S/$1" ] && echo "$1" ;;
  esac || true
}
{ for t in "${take[@]+"${take[@]}"}"; do list "$t"; done; } | sort -u > "$O.take"
{ for d in "${drop[@]+"${drop[@]}"}"; do list "$d"; done; } | sort -u > "$O.drop"
comm -23 "$O.take" "$O.drop" | while read -r f; do mkdir -p "$O/$(dirname "$f")"; cp "$S/$f" "$O/$f"; done
echo "[sources] $(comm -23 "$O.take" "$O.drop" | wc -l) files of $S -> $O"
