#!/bin/sh
# Run by Maven (generate-sources) with the build directory B: unpacks the AARs that
# maven-dependency-plugin copied to B/aar, puts their classes into B/classes, compiles all
# resources with aapt into B/resources.ap_ (read by Robolectric) and the R classes into B/classes.
set -e
T=${1:-$PWD/target}; X=$T/aar-x; C=$T/classes
rm -rf "$X" "$T/r"; mkdir -p "$X" "$C" "$T/r"
for f in "$T"/aar/*.aar; do
  d=$X/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$f")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then (cd "$C" && jar xf "$j"); fi; done
done
# API-29 aapt: no <id name=".."/> shorthand, no android:lStar (API 31) attribute
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e '/name="android:lStar"/d' "$X"/*/res/values*/*.xml
PKGS=$(for d in "$X"/*; do if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"; fi; done | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in "$X"/*/res; do echo "-S $r"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/r" -F "$T/resources.ap_" --extra-packages "$PKGS"
javac -nowarn -d "$C" $(find "$T/r" -name R.java)
