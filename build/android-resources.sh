#!/usr/bin/env bash
# Called by the pom at generate-sources: unpacks the AARs that maven-dependency-plugin copied, puts their classes on
# the class path, builds R and the resource table with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
T=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # unpack <scope> <classes dir>
  local aar dir
  for aar in "$T/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar-unpacked/$1/$(basename "$aar" .aar)"
    [ -e "$dir/.done" ] && continue
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/*.EC' \
        'META-INF/versions/*' 'module-info.class' -d "$2"
    done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g'
    fi
    touch "$dir/.done"
  done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res_args=() packages=()
for dir in "$T"/aar-unpacked/main/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$BASE/src/main/res" "${res_args[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.example.comiexhibitionhelper
EOF
