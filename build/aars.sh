#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go to
# target/classes (test-only AARs to target/test-classes), and their resources, with the
# project's manifest, go through Debian's aapt into R sources and a resource apk for Robolectric.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-res" "$target/generated-sources/r"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
resources=()
packages=()
for aar in "$target"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$target/test-classes
    [ -e "$target/aars/main/$name.aar" ] && dest=$target/classes
    unzip -o -q "$aar" classes.jar -d "$target/aar-res/$name"
    unzip -o -q "$target/aar-res/$name/classes.jar" -d "$dest"
    # lifecycle-runtime's res does not parse with this framework and is not needed.
    if [ "$dest" = "$target/test-classes" ] || [[ $name == lifecycle-runtime-* ]] \
        || ! unzip -l "$aar" 'res/*' > /dev/null; then
        continue
    fi
    unzip -o -q "$aar" 'res/*' AndroidManifest.xml -d "$target/aar-res/$name"
    resources+=(-S "$target/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar-res/$name/AndroidManifest.xml")")
done
# The API 29 framework lacks android:lStar, which androidx.core declares.
sed -i '/<attr name="android:lStar"\/>/d' "$target"/aar-res/core-*/res/values/values.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${resources[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
