#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): puts the unpacked AARs' classes on the class paths and
# makes R for the app and every AAR package, plus the resources apk that Robolectric loads, with aapt.
set -euo pipefail
base=$1; target=$2
aars=$target/aars; res=$target/aar-res; gen=$target/generated-sources/r
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-test-classes/com/android/tools" "$gen" "$res"
sargs=(); pkgs=()
for a in "$aars"/*.aar; do
  name=$(basename "$a" .aar); d=$target/aar-unpacked/$name
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" 'classes.jar' 'AndroidManifest.xml' 'res/*' -d "$d" || true; }
  if [ -f "$d/classes.jar" ]; then
    case "$name" in monitor*|espresso*) out=$target/aar-test-classes ;; *) out=$target/classes ;; esac
    unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt (v1) reads neither <id name=".."/> nor attrs newer than its platform res.
    rm -rf "${res:?}/$name"; cp -r "$d/res" "$res/$name"
    find "$res/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    sargs+=(-S "$res/$name")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${sargs[@]}" ${extra:+--extra-packages "$extra"} "${assets[@]}" \
  -I "$fw" -F "$target/carcosts-res.apk"
printf 'android_resource_apk=%s\nandroid_custom_package=com.garbenia.carcosts\n' "$target/carcosts-res.apk" \
  > "$target/aar-test-classes/com/android/tools/test_config.properties"
