#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt, as the Android build would, for Robolectric:
#  - each AAR's classes.jar goes into the class folders (main AARs into classes, test AARs into
#    test-classes), since Maven puts no AAR's classes on a class path;
#  - the AARs' res folders are merged with src/main/res, and R classes are made for every library
#    package; aapt (v1) can't read two of aapt2's forms, so <id name=".."/> is rewritten as an
#    <item type="id"> and android:lStar (an API 31 attribute missing from the API 29
#    framework-res.apk) is dropped;
#  - the build fails when an id that aapt gives differs from the one in the app's own R.java;
#  - the manifest gets its ${packageName} placeholder filled; dataExtractionRules (API 31) is left
#    out of the copy that aapt reads only;
#  - the package is signed as a release is, with the stand-in release key in stubs/release, so
#    that the update check (UpdateManager) can be served this very package;
#  - Robolectric is pointed at the packaged apk, the manifest and the assets.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
package=com.lanvirio.athlos
aars=$target/aars
gen=$target/generated-sources/aapt
out=$target/aapt
rm -rf "$gen" "$out"
mkdir -p "$gen" "$out" "$target/classes" "$target/test-classes/com/android/tools"

for scope in main test; do
  dest=$target/classes
  [ "$scope" = test ] && dest=$target/test-classes
  for aar in "$aars/$scope"/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
    unzip -qo "${aar%.aar}/classes.jar" -d "$dest"
  done
done

resources=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/main/*.aar; do
  aar=${aar%.aar}
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
  [ -d "$aar/res" ] || continue
  { grep -rlE '<id |android:lStar' "$aar/res" || true; } | xargs -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr [^>]*name="android:lStar"[^>]*\/>/d'
  resources+=(-S "$aar/res")
done

sed "s/\${packageName}/$package/g" "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.merged.xml"
sed '/dataExtractionRules/d' "$out/AndroidManifest.merged.xml" > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$out/AndroidManifest.xml" "${resources[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/athlos.apk"
apksigner sign --ks "$base/stubs/release/signing.p12" --ks-pass pass:changeit "$out/athlos.apk"

ids() { awk '/class [a-z]+ /{for(i=1;i<=NF;i++)if($i=="class")c=$(i+1)} match($0,/int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+/){s=substr($0,RSTART+4,RLENGTH-4);gsub(/ /,"",s);print c"."s}' "$1" | sort; }
app_r=$base/src/main/java/${package//.//}/R.java
gen_r=$gen/${package//.//}/R.java
missing=$(comm -23 <(ids "$app_r") <(ids "$gen_r"))
if [ -n "$missing" ]; then
  echo "R.java ids that aapt does not give (see src/main/res/values/public.xml):" >&2
  echo "$missing" >&2
  exit 1
fi
# The app's own R.java is the one compiled.
rm "$gen_r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.merged.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/athlos.apk
android_custom_package=$package
PROPS
