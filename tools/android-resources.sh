#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (called by exec-maven-plugin at generate-sources).
#
#   android-resources.sh BASEDIR BUILD_DIR
#
# Reads two lists written by maven-dependency-plugin:build-classpath (includeTypes=aar):
#   BUILD_DIR/android/aars-main.txt  AARs of scope compile+runtime, in Maven's resolution order
#   BUILD_DIR/android/aars-all.txt   every AAR, test scope included
# and then:
#   1. unpacks every AAR into BUILD_DIR/android/aar/<n>-<file name>/
#   2. extracts its classes.jar and libs/*.jar into target/classes (main AARs) or
#      target/test-classes (test-only AARs), so javac and surefire see them
#   3. runs aapt over src/main/res plus every AAR's res/ (app first: aapt's first -S wins),
#      writing R.java for the app package and for every AAR package (--extra-packages)
#      into BUILD_DIR/generated-sources/r and the resource APK BUILD_DIR/android/resources.ap_
#   4. writes com/android/tools/test_config.properties into target/test-classes, which
#      Robolectric reads (android_merged_manifest, android_resource_apk, android_custom_package)
set -euo pipefail
trap 'echo "android-resources.sh: failed at line $LINENO: $BASH_COMMAND" >&2' ERR

base=$1
build=$2
work=$build/android
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=$base/src/main/AndroidManifest.xml
classes=$build/classes
testclasses=$build/test-classes
gen=$build/generated-sources/r

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

for list in aars-all aars-main; do
  [ -f "$work/$list.txt" ] || { echo "$work/$list.txt missing: run this through mvn (maven-dependency-plugin writes it)" >&2; exit 1; }
done
# build-classpath writes one line, entries separated by ':'
read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t all < <(read_list "$work/aars-all.txt")
mapfile -t main < <(read_list "$work/aars-main.txt")

# the package="..." attribute of an AndroidManifest.xml
manifest_package() { sed -n 's/\(^\|.*[[:space:]]\)package="\([^"]*\)".*/\2/p' "$1" | head -n 1; }

mkdir -p "$classes" "$testclasses"
res_args=()
asset_args=()
packages=()
rm -rf "$work/aar"
i=0
for aar in "${all[@]}"; do
  i=$((i + 1))
  dir=$work/aar/$i-$(basename "$aar" .aar)   # numbered: two groups may publish the same file name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$testclasses
  for m in "${main[@]}"; do if [ "$m" = "$aar" ]; then dest=$classes; break; fi; done
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ]; then
    # newer AARs (e.g. savedstate 1.1.0, lifecycle 2.3.x) declare ids as <id name="x"/>, which aapt 1 rejects
    { grep -rlZ --include='*.xml' '<id name=' "$dir/res" || true; } |
      xargs -0 -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g'
    res_args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then asset_args+=(-A "$dir/assets"); fi
  pkg=$(manifest_package "$dir/AndroidManifest.xml")
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done

app_res=()
if [ -d "$base/src/main/res" ]; then app_res=(-S "$base/src/main/res"); fi
if [ -d "$base/src/main/assets" ]; then asset_args=(-A "$base/src/main/assets" "${asset_args[@]}"); fi
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  "${app_res[@]}" "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" \
  -J "$gen" \
  ${extra:+--extra-packages "$extra"} \
  -F "$work/resources.ap_"

app_package=$(manifest_package "$manifest")
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$work/resources.ap_
android_custom_package=$app_package
PROPS
echo "android-resources: ${#all[@]} AARs (${#main[@]} main), ${#packages[@]} R packages, resources in $work/resources.ap_"
