#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# every AAR (transitive ones too) to target/aars/{main,test}/<group>.<artifact>-<version>.aar.
#  1. unpacks them (target/aars/{main,test}/<name>/) and puts each AAR's classes.jar and
#     libs/*.jar on the class path: unzipped into target/classes (test-scope AARs such as
#     androidx.test:monitor into target/test-classes);
#  2. runs aapt (aapt1, Debian package "aapt") against the API-29 framework-res.apk
#     (Debian package "android-framework-res") to make
#       - R.java for the app package, io.snappy.common and every AAR package that has resources
#         (app ones in target/generated-sources/r-app, library ones in .../r-lib),
#       - target/resources.ap_ (compiled resources + manifest + assets) for Robolectric;
#     aapt1 merges no manifests, so the one part of the AARs' manifests that matters under test,
#     Firebase's ComponentDiscoveryService registrars, is copied into target/AndroidManifest.xml.
set -euo pipefail
base=${1:?project basedir}
out=${2:?project build directory}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
extra_pkgs=io.snappy.common   # packages of the project's own R classes other than the manifest's
manifest=$base/src/main/AndroidManifest.xml

command -v aapt >/dev/null || { echo "android-res.sh: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "android-res.sh: $fw not found (apt-get install android-framework-res)" >&2; exit 1; }

# 1. classes
for a in "$out"/aars/*/*.aar; do
  [ -e "$a" ] || continue
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done
unpack_classes() { # $1 = unpacked-AAR root, $2 = destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  find "$1" \( -name classes.jar -o -path '*/libs/*.jar' \) -print0 | sort -z |
    while IFS= read -r -d '' j; do unzip -qo "$j" -d "$2"; done
}
unpack_classes "$out/aars/main" "$out/classes"
unpack_classes "$out/aars/test" "$out/test-classes"

# 2. resources
res_args=(-S "$base/src/main/res")   # first -S wins on a clash: the app's own resources first
assets=$out/merged-assets
rm -rf "$assets" "$out/generated-sources/r" "$out/generated-sources/r-app" "$out/generated-sources/r-lib"
mkdir -p "$assets" "$out/generated-sources/r" "$out/generated-sources/r-app/io" "$out/generated-sources/r-lib"
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$assets/"; fi
pkgs=$extra_pkgs
while IFS= read -r m; do
  d=$(dirname "$m")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
    pkgs=$pkgs:$p
  fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$assets/"; fi   # e.g. libphonenumber metadata
done < <(find "$out/aars/main" -name AndroidManifest.xml -not -path '*/res/*' | sort)

# Firebase finds its components through meta-data of ComponentDiscoveryService in the merged manifest
merged=$out/AndroidManifest.xml
regs=$(grep -ho 'android:name="com.google.firebase.components:[^"]*"' "$out"/aars/main/*/AndroidManifest.xml | sort -u |
  sed 's#.*#<meta-data & android:value="com.google.firebase.components.ComponentRegistrar"/>#' | tr '\n' ' ')
if [ -n "$regs" ] && ! grep -q ComponentDiscoveryService "$manifest"; then
  svc="<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$regs</service>"
  awk -v s="$svc" '/<\/application>/ { print "        " s } { print }' "$manifest" > "$merged"
else
  cp "$manifest" "$merged"
fi

aapt package -f -m --auto-add-overlay \
  -M "$merged" -I "$fw" "${res_args[@]}" -A "$assets" \
  --extra-packages "$pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"

# the app's R classes go where kotlinc looks too; the libraries' (large, many) only to javac
mv "$out/generated-sources/r/io/snappy" "$out/generated-sources/r-app/io/"
mv "$out/generated-sources/r/"* "$out/generated-sources/r-lib/" 2>/dev/null || true
