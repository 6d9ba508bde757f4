#!/usr/bin/env bash
# Build step run by the pom (generate-sources): copies the compile list into <build>/app-src (a line
# "!path" drops a file a glob took), unpacks the AARs
# (classes into <build>/classes, res for aapt), runs Debian's aapt for R and the resources file, and writes the
# test_config.properties Robolectric reads.
set -euo pipefail
base=$1; out=$2
cd "$base"
src=src/main/java
rm -rf "$out/app-src"; mkdir -p "$out/app-src" "$out/classes" "$out/test-classes/com/android/tools"
shopt -s nullglob globstar
for list in build/compile/*.txt; do
  while IFS= read -r line || [ -n "$line" ]; do
    line=${line%%#*}; line=$(echo "$line" | xargs)
    [ -z "$line" ] && continue
    if [ "${line:0:1}" = "!" ]; then rm -f "$out/app-src/${line:1}"; continue; fi
    found=0
    for f in $src/$line; do
      [ -f "$f" ] || continue
      found=1; mkdir -p "$out/app-src/$(dirname "${f#$src/}")"; cp "$f" "$out/app-src/${f#$src/}"
    done
    [ $found = 1 ] || { echo "res.sh: $list names $line, which matches no file" >&2; exit 1; }
  done < "$list"
done

resdirs=(); pkgs=(com.torrodor.ui com.galnovio.wonderfiebook com.galnovio.wonderfiehome com.galnovio.wonderfiegraph
  com.galnovio.wonderfiemember com.galnovio.pictureselector com.galnovio.wonderfiebasic com.galnovio.wonderfiesource
  com.galnovio.wonderfiemsg com.galnovio.wonderfiedock com.galnovio.wonderfiepayment com.galnovio.wonderfieapn
  com.galnovio.wonderfie.teleprompter com.galnovio.wonderfie.ns com.galnovio.wonderfie.gwbrand com.galnovio.emoji com.zbar.lib)
for aar in "$out"/aar/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar-x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do (cd "$out/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done

mkdir -p "$out/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

pkg=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
{
  echo "android_resource_apk=$out/resources.ap_"
  echo "android_merged_manifest=$base/src/main/AndroidManifest.xml"
  echo "android_custom_package=$pkg"
  [ -d src/main/assets ] && echo "android_merged_assets=$base/src/main/assets"
} > "$out/test-classes/com/android/tools/test_config.properties"
