#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes) and runs aapt over the app's,
# androidx's and uCrop's resources, giving R.java for every package and the resource apk
# Robolectric loads.
set -euo pipefail
target=$1
framework=$2
cd "$(dirname "$0")/.."

mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
res=()
packages=com.teltavik.gallerylib
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    # uCrop 2.2.0 is built on the old support library: as a jetifier would, its classes and
    # layouts are pointed at androidx's appcompat. The support library's own resources clash
    # with appcompat's and stay unlinked; androidx's and uCrop's link.
    name=$(basename "$aar")
    if [[ $name == com.yalantis.ucrop-* ]]; then
        find "$target/classes/com/yalantis/ucrop" -name '*.class' \
            -exec perl -0777 -pi -e 's#android/support/v7/(app|widget)/#androidx/appcompat/$1/#g' {} +
        sed -i 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g' "$dir"/res/layout/*.xml
    fi
    if [[ ($name == androidx.* || $name == com.yalantis.ucrop-*) && -d "$dir/res" ]]; then
        # aapt 1 refuses <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
        packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I "$framework" --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
