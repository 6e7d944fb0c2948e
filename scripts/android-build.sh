#!/bin/bash
# Does the Android build steps Maven cannot: explodes each aar library copied to target/aars, puts
# its classes on the classpath (Robolectric's own aars on the test classpath), runs aapt over the
# app's and the libraries' resources (R classes with constant ids, resources.ap_), and writes the
# test_config.properties through which Robolectric finds the manifest and resources.
set -euo pipefail
base="$1"
target="$base/target"
mkdir -p "$target/exploded" "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r" "$target/tmp"
res=()
packages="com.dquicklos.driver"
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/exploded/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    fi
    case "$name" in
        monitor-*|espresso-idling-resource-*) dest="$target/test-classes" ;;
        *) dest="$target/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        (cd "$dest" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
    -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obvalin
PROPS
