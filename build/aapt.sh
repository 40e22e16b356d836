#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the classes of the AARs that Maven copied (Maven puts
# no AAR on a class path) and makes R and the resource apk with Debian's aapt, from the app's
# resources and each AAR's res/.
# Usage: aapt.sh AAR_DIR GEN_DIR CLASSES_DIR TEST_CLASSES_DIR RESOURCE_APK
set -euo pipefail
aars=$1 gen=$2 classes=$3 test_classes=$4 apk=$5
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$gen" "$classes" "$test_classes"

unpack() {
    local dir=${1%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    fi
}

res=()
packages=()
for aar in "$aars"/main/*.aar; do
    unpack "$aar" "$classes"
    dir=${aar%.aar}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$aars"/test/*.aar; do
    unpack "$aar" "$test_classes"
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$apk"
