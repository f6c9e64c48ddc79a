#!/usr/bin/env bash
# Resources and AAR classes for the Maven build (run at generate-sources; see pom.xml):
# unpacks every AAR, puts its classes in target/classes, runs Debian's aapt over the app's
# and the AARs' resources (R classes for every package, and the resources apk Robolectric loads).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)

target=$root/target
unpacked=$target/aars-unpacked
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$target/classes" "$target/generated-res/values" "$target/test-classes/com/android/tools"
rm -rf "$gen" && mkdir -p "$gen"

res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        res_dirs+=(-S "$dir/res")
        # what aapt v1 can't read
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
            s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
            s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g;
            s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="$1"/g' {} +
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

# every id named anywhere, declared once, so an @id/x used before its @+id/x resolves
{
    echo '<resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_]+' "$root/src/main/res" "$unpacked"/*/res 2>/dev/null \
        | sed -E 's/@\+?id\///' | sort -u | sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > "$target/generated-res/values/ids.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" -S "$target/generated-res" "${res_dirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

javac -nowarn -encoding UTF-8 -d "$target/classes" $(find "$gen" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.ixvavik.android
PROPS
