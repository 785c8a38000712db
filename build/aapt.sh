#!/bin/bash
# Unpacks the support library's AARs (classes into target/classes, test AARs into
# target/test-classes) and compiles the app's resources with aapt into R and resources.ap_.
# Arguments: target folder, framework-res.apk, the AARs, the test-scope AARs.
set -e
target=$1 framework=$2
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack() { # aar, classes folder
    local dir="$target/aar/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)"
    rm -rf "$dir"; unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
res=() packages=()
for aar in $3; do unpack "$aar" "$target/classes"; done
for aar in $4; do unpack "$aar" "$target/test-classes"; done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
