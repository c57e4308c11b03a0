#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): opens the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), links the app's res with theirs through
# Debian's aapt (v1) and writes R plus the resources file and test config that Robolectric loads.
set -euo pipefail
FRAMEWORK=$1
T=target
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer $T/resources.ap_)" ]; then
  exit 0
fi
rm -rf $T/aar $T/gen $T/generated-sources/r-app $T/generated-sources/r-libs
mkdir -p $T/aar $T/classes $T/gen $T/generated-sources/r-app/com $T/generated-sources/r-libs $T/test-classes/com/android/tools
res=(); pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# AAPT2-only syntax in the libraries' res, rewritten for aapt v1.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
find $T/aar -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/gen -F $T/resources.ap_
mv $T/gen/com/telmelix $T/generated-sources/r-app/com/
mv $T/gen/* $T/generated-sources/r-libs/
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.telmelix.fishingpt
PROPS
