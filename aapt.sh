#!/bin/bash
# Unpacks each AAR (its classes into target/classes) and links all resources with aapt
# into R classes under target/gen and the resource apk target/app.ap_.
set -e
rm -rf target/unpacked target/gen target/test-classes
mkdir -p target/gen target/classes target/unpacked
S=; P=
for a in target/aar/*.aar; do
  d=target/unpacked/$(basename $a .aar)
  unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d target/classes; fi
  [ -d $d/res ] || continue
  # aapt v1 rejects <id name="x"/>
  sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' $d/res/values/*.xml 2>/dev/null || true
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $S \
  -J target/gen -F target/app.ap_ --extra-packages ${P#:}
