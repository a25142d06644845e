#!/usr/bin/env bash
# Run by Maven before compiling: the AARs' classes go into target/classes, their res/ into aapt,
# which writes target/resources.ap_ for Robolectric and the AARs' R classes. The app's R is
# src/main/java's R.java, its ids pinned by res/values/public.xml.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD t=$PWD/target
rm -rf "$t/aars" "$t/gen"
mkdir -p "$t/classes" "$t/gen"
res=() pkgs=()
for aar in "$t"/dependency/*.aar; do
    d=$t/aars/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$t/classes" && jar xf "$j")
    done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$pkg" = androidx.appcompat ] || pkgs+=("$pkg")
    if [ -d "$d/res" ]; then
        # aapt v1 does not know <id name=".."/> in values.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay --custom-package androidx.appcompat \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M "$top/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$top/src/main/res" "${res[@]}" \
    -J "$t/gen" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name '*.java')
