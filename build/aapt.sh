#!/bin/sh
# Unpacks the aars that Maven copied into $1/aars (classes onto $1/classes, resources beside them)
# and generates R for the app and every aar package with Debian's aapt.
set -e
target=$1
framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aars-unpacked"
res=""
packages="com.example.ptnlib"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aars-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/classes" && jar xf "$dir/classes.jar")
        fi
        rm -rf "$target/classes/META-INF"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        res="$res -S $dir/res"
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res $res \
    -A src/main/assets \
    -I "$framework" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"
