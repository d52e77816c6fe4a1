#!/usr/bin/env bash
# Packages the app's Android resources with those of its AAR libraries, the way the Android build
# would, for Robolectric's binary resource mode. Run by Maven (see pom.xml) from the project root:
#   build/android-resources.sh TARGET_DIR
# - unpacks every AAR from TARGET/aars into TARGET/aar/NAME and merges their classes into
#   TARGET/aar-classes, where the compilers and the tests find them;
# - links src/main/res with the libraries' res/ through Debian's aapt against framework-res.apk,
#   writing TARGET/resources.ap_ and the library R classes under TARGET/generated-sources/aapt;
# - fails when the ids aapt gave differ from the checked-in R.java, then drops aapt's app R;
# - writes the test_config.properties through which Robolectric finds the packaged resources.
set -euo pipefail

target=$(realpath "$1")
manifest=$(realpath src/main/AndroidManifest.xml)
gen="$target/generated-sources/aapt"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/aar-classes" "$gen"
mkdir -p "$target/aar" "$target/aar-classes" "$gen" "$target/assets"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/aar-classes"; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt (API 29) reads neither <id name="x"/> nor core's android:lStar attribute.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
            -e 's#<id name="([^"]+)"/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$manifest" "${res_args[@]}" -I "$framework" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

# res/values/public.xml pins the ids of the checked-in R.java; every one must come out unchanged.
checked_in=src/main/java/com/calnetra/android/R.java
generated="$gen/com/calnetra/android/R.java"
sed -nE 's/.*int ([A-Za-z0-9_]+) = (0x[0-9a-f]+);.*/\1=\2/p' "$checked_in" | while read -r id; do
    if ! grep -q "int ${id};" "$generated"; then
        echo "Resource id ${id} of $checked_in differs from what aapt assigned" >&2
        exit 1
    fi
done
rm "$generated"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.calnetra.android
EOF
