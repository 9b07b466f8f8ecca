#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class paths (androidx.test ones for the tests) and runs aapt, which makes R for
# the app and for each library that reads its own R, and the resource APK that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=() pkgs=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar) dir="$target/aar/$name"
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    case "$name" in androidx.test*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I "$framework" -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
