#!/bin/sh
# Maven runs this in generate-sources, after dependency:copy-dependencies put every AAR in target/aar/.
# Each AAR is unzipped; its classes.jar (+ libs/*.jar) goes into target/classes (on the compile and test class
# paths). Debian's aapt compiles src/main/res + every AAR's res/ into target/resources.ap_ and writes R.java
# for the app and every library package; javac puts the R classes into target/classes.
set -eu
T=$PWD/target
mkdir -p "$T/classes" "$T/gen"
S=""; P=""
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then S="$S -S $d/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then P="$P:$pkg"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn --release 8 -d "$T/classes" $(find "$T/gen" -name R.java)
