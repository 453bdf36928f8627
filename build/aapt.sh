#!/usr/bin/env bash
# Unpacks the AndroidX / Material / Billing AARs that Maven copied into target/aars, puts their
# classes on javac's and the tests' class path, and runs Debian's aapt over the app's resources
# and theirs: it writes the R classes and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/aapt
mkdir -p $T/aar-unpacked $T/generated-sources/aapt $T/robolectric $T/classes $T/test-classes

res_args=()
packages=()
for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # aapt 1 rejects some forms that newer tools accept: rewrite them in the unpacked copy
        if [ -d "$dir/res/values" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"( )?/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
            { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
              awk '$2 == "id" { print "    <item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt"
              echo '</resources>'; } > "$dir/res/values/aapt_ids.xml"
        fi
        res_args+=(-S "$dir/res")
        case "$package" in
            androidx.lifecycle.runtime|androidx.lifecycle.viewmodel.savedstate) ;;  # committed in src/main/java
            *) packages+=("$package") ;;
        esac
    fi
done

# AARs that only the tests use (androidx.test)
for aar in $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -f "$T/aars/main/$name.aar" ] && continue
    dir=$T/aar-unpacked/test-$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/test-classes
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I $FRAMEWORK \
    -J $T/generated-sources/aapt --extra-packages "$extra" \
    -F $T/robolectric/resources.ap_
