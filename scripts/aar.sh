#!/usr/bin/env bash
# Maven puts no AAR on a class path. For each AAR that maven-dependency-plugin copied into
# TARGET/aar: unpack it, put its classes.jar's classes into TARGET/classes (so they are on the
# compile and test class paths), then link the manifest and every AAR's res/ with Debian's aapt
# into TARGET/resources.apk and the R sources under TARGET/generated-sources/r.
# Usage: scripts/aar.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d "$target/classes"
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.apk"
