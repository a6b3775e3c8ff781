#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes in target/classes, and makes R and the
# resource table with Debian's aapt2 (the app's res and each AAR's, linked against
# Android's framework-res), and the test_config.properties through which Robolectric finds them.
set -e
target=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
out=$target/res
mkdir -p "$out/flat" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/classes"
for f in "$aars"/*.aar; do
    a=${f%.aar}
    if [ ! -f "$a/AndroidManifest.xml" ]; then
        mkdir -p "$a" && (cd "$a" && jar xf "$f")
        for j in "$a"/classes.jar "$a"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$target/classes" && jar xf "$j"); fi
        done
    fi
done
# Android 10's framework-res has no lStar: core keeps the attribute under a name of its own.
sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' "$aars/core/res/values/values.xml"
libs=()
pkgs=()
for a in "$aars"/*/; do
    n=$(basename "$a")
    if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
        aapt2 compile --dir "$a/res" -o "$out/flat/$n.zip"
        libs+=(-R "$out/flat/$n.zip")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -n 1)
    # androidx.cardview's R is kept in the sources with its own ids
    if [ -s "$a/R.txt" ] && [ "$p" != androidx.cardview ]; then
        pkgs+=("$p")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$out/flat/app.zip"
aapt2 link -o "$out/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$base/src/main/AndroidManifest.xml" "${libs[@]}" -R "$out/flat/app.zip" --auto-add-overlay \
    --java "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -A "$base/src/main/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$out/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.talnonix.infea
END
