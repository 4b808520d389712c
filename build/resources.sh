#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs that maven-dependency-plugin
# copied into target/aars, puts their classes on the class path, packages the app's
# resources beside the AARs' with Debian's aapt (ids from res/values/public.xml, R classes of the
# libraries only: the app's own R.java is hand-written) and points Robolectric at the result.
set -euo pipefail
target=$(realpath "$1")
root=$(pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$target/classes" && jar xf "$dir/classes.jar"); fi
    [ -d "$dir/res" ] || continue
    # This aapt reads neither <id name="x"/> in values files nor the lStar attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    overlays+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
rm "$target/generated-sources/r/hu/zenmerio/felmeres/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
PROPS
# Certificate of the central server stand-in (stubs/server) and a trust store for the test JVM.
if [ ! -f "$target/central-trust.p12" ]; then
    keytool -genkeypair -keystore "$target/central-server.p12" -storepass felmeres -alias central \
        -keyalg EC -groupname secp256r1 -validity 3650 -dname CN=survey-central.example \
        -ext SAN=dns:survey-central.example
    keytool -exportcert -keystore "$target/central-server.p12" -storepass felmeres -alias central -file "$target/central.crt"
    keytool -importcert -noprompt -keystore "$target/central-trust.p12" -storepass felmeres -alias central -file "$target/central.crt"
fi
