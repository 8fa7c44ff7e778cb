#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars, puts their classes on the class
# path (target/classes, test AARs in target/test-classes) and links all resources with aapt into
# target/resources.ap_ and R sources in target/generated-sources/r.
# Usage: build/resources.sh [target-dir]   (default: target beside this script's parent)
# With R_OUT (and APK_OUT) set, only links the resources there (used by build/check.py).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
framework=/usr/share/android-framework-res/framework-res.apk
exploded=$target/aars/exploded
r_out=${R_OUT:-$target/generated-sources/r}
apk_out=${APK_OUT:-$target/resources.ap_}
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-classes" "$target/aar-test-classes" "$r_out" "$exploded"

res_args=()
packages=()
for scope in main test; do
    dest=$target/aar-classes
    [ "$scope" = test ] && dest=$target/aar-test-classes
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        # Test scope lists the main AARs again: those are unpacked once, for main.
        [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
        dir=$exploded/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
            # aapt1 does not read <id name=".."/> in values: write it the long way.
            find "$dir/res" -name '*.xml' -path '*values*' -exec \
                sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
        fi
        [ -f "$dir/classes.jar" ] && [ -z "${R_OUT:-}" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            res_args+=(-S "$dir/res")
            if [ -s "$dir/R.txt" ]; then
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
            fi
        fi
    done
done

if [ -z "${R_OUT:-}" ]; then
    cp -r "$target/aar-classes/." "$target/classes/"
    cp -r "$target/aar-test-classes/." "$target/test-classes/"
fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
    -I "$framework" \
    -J "$r_out" \
    -F "$apk_out" \
    ${extra:+--extra-packages "$extra"}
