#!/usr/bin/env bash
# Build step for the Maven build (called by pom.xml in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, makes R.java and the resource APK with Debian's aapt, and merges
# each AAR's classes.jar into target/classes (Maven puts no AAR on a class path).
set -euo pipefail
T=$1; BASE=$(cd "$(dirname "$0")/.." && pwd)
X=$T/aars/x; rm -rf "$X"; mkdir -p "$X" "$T/classes" "$T/generated-sources/r"
for aar in "$T"/aars/*.aar; do
  d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
# aapt 10 reads neither <id name=".."/>, a format on an android: attribute, nor @id/ before its +id.
find "$X" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
find "$X" -path '*/res/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$X"/*/AndroidManifest.xml | sort -u | paste -sd:)
res=(); for r in "$X"/*/res; do res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
