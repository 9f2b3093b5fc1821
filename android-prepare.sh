#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) with the project directory as CWD.
# In : target/aar/compile/*.aar, target/aar/test/*.aar   (copied by maven-dependency-plugin)
# Out: AAR classes unpacked into target/classes (compile scope) / target/test-classes (test scope),
#      R.java for the app and for every library package in target/generated-sources/r,
#      binary resource package target/resources.ap_ (read by Robolectric, see test_config.properties).
set -e
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r
RES= PKGS=
for aar in $T/aar/compile/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && RES="$RES -S $d/res"
  # non-empty R.txt: the library was built with an R class in its own package, which classes.jar lacks
  [ -s "$d/R.txt" ] && PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
for aar in $T/aar/test/*.aar; do   # androidx.test:monitor etc., brought by Robolectric
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/aar/x/tmp.jar && unzip -qo $T/aar/x/tmp.jar -d $T/test-classes
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo $PKGS | tr ' ' '\n' | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/resources.ap_
