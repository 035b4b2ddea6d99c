#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the classes
# of the app's AARs into target/classes (test-only AARs into target/test-classes) and makes R with
# Debian's aapt from src/main/res and the AARs' res. It also writes the Robolectric test config.
set -euo pipefail
t=target
main=$(tr ':' '\n' < $t/aars-main.txt)
test_only=$(tr ':' '\n' < $t/aars-test.txt | grep -vxF "$main" || true)
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

unpack() { # unpack AAR INTO
    local d=$t/aar/$(basename "$1" .aar)
    rm -rf "$d"; unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
}

res=() packages=()
for aar in $main; do
    unpack "$aar" $t/classes
    d=$t/aar/$(basename "$aar" .aar)
    if [ -d "$d/res" ]; then
        # aapt 1 takes an id only in the <item type="id"> form.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for aar in $test_only; do unpack "$aar" $t/test-classes; done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=jp.evtetro.mixingcolors
PROPS
