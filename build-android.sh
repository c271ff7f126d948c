#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aars holds, puts their classes on
# the classpath (target/classes) and runs Debian's aapt to make the R classes and the resource apk
# that Robolectric loads.
set -euo pipefail

target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
unpacked="$target/aar"
gen="$target/generated-sources/r"

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects some newer resource forms; the unpacked copies are made readable to it.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec perl -pi -e \
            's/<id name=/<item type="id" name=/g;
             s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
             s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.ap_"
