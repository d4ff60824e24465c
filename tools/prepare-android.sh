#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, links the
# app's and the libraries' resources with Debian's aapt (R.java and target/resources.ap_), and writes
# the file through which Robolectric finds the manifest and resources.
set -euo pipefail
base=$(cd "$1" && pwd)
t=$base/target
out=$t/aar
rm -rf "$out" "$t/generated-sources/r"
mkdir -p "$out" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=()
pkgs=()
while IFS= read -r aar; do
    rel=${aar#"$t/aars/"}
    d=$out/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    # Robolectric's own AARs (androidx.test) belong on the test class path only.
    case $rel in
        androidx/test/*) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$dest"
    done
    [ "$dest" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # Old aapt rejects some library resources as shipped; these three rewrites fix them.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        find "$d/res" -path '*/values*/*.xml' -exec sed -i '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
        find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_args+=(-S "$d/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview.R is a source file of the project and keeps its ids.
    if [ -n "$pkg" ] && [ "$pkg" != androidx.recyclerview ]; then
        pkgs+=("$pkg")
    fi
done < <(find "$t/aars" -name '*.aar' | sort)

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res_args[@]}" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" \
    --custom-package com.galvenia.app \
    --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.galvenia.app
PROPS
