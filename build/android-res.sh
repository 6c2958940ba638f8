#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied and compiles the Android resources with aapt.
#   main: target/aars      -> classes into target/classes, res with src/main/res -> R sources + resources apk
#   test: target/test-aars -> classes of the test-only AARs into target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
mode=$1
out=target/aar
mkdir -p "$out"

unpack() { # aar file, classes folder
    local name dir
    name=$(basename "$1" .aar); dir=$out/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "../../../$1")
        # aapt v1 refuses three idioms of these libraries' resources
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" \(name="android:\)#<attr \1#g' {} +
            find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && jar xf "../../$jar" && rm -rf META-INF)
    done
    return 0
}

if [ "$mode" = test ]; then
    mkdir -p target/test-classes
    for aar in target/test-aars/*.aar; do
        [ -f "target/aars/$(basename "$aar")" ] || unpack "$aar" target/test-classes
    done
    exit 0
fi

mkdir -p target/classes target/generated-sources/r
args=()
extra=()
for aar in target/aars/*.aar; do
    unpack "$aar" target/classes
    dir=$out/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview.R is a source of this project
    if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.cardview ]; then extra+=("$pkg"); fi
done
extras=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --custom-package com.caldazo.officecommon --extra-packages "$extras" -F target/bioffice.ap_
