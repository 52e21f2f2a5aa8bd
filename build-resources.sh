#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes
# on the class path (target/classes) and merges their res/ with src/main/res through Debian's
# aapt into R.java (target/generated-sources/r) and the resource APK (target/resources.ap_).
set -e
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target/generated-sources/r
mkdir -p $out target/classes
res=()
pkgs=()
for f in target/aar/*.aar; do
  d=${f%.aar}
  if [ ! -f $d/.unpacked ]; then
    mkdir -p $d
    (cd $d && jar xf ../$(basename $f) classes.jar AndroidManifest.xml res)
    [ -f $d/classes.jar ] && (cd target/classes && jar xf ../../$d/classes.jar)
    touch $d/.unpacked
  fi
  [ -d $d/res ] || continue
  res+=(-S $d/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Written aside, then moved in place, so that a build running beside this one never reads half a file.
tmp=target/aapt.$$
rm -rf $tmp && mkdir -p $tmp/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I "$framework" -F $tmp/resources.ap_ -J $tmp/r
for r in $(cd $tmp/r && find . -name R.java); do
  if ! cmp -s $tmp/r/$r $out/$r; then mkdir -p $(dirname $out/$r) && mv -f $tmp/r/$r $out/$r; fi
done
mv -f $tmp/resources.ap_ target/resources.ap_
rm -rf $tmp
