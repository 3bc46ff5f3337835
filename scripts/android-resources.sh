#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and runs aapt over the app's and the
# AARs' resources: R for every package that needs one, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, classes dir
    local dir="$t/aar-res/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$2/META-INF"
}
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$t/test-classes"; done

res=(-S src/main/res)
packages=com.pelvitia.library
for dir in "$t"/aar-res/*/; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        case ",$packages," in *",$pkg,"*) ;; *) packages="$packages,$pkg" ;; esac
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A src/main/assets --extra-packages "${packages//,/:}" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
