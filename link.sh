#!/bin/bash
# Maven calls this in generate-sources, after copying the AARs to target/aar: their classes go
# to target/classes; their res, Capacitor's and the app's are compiled and linked by aapt2 into
# target/app.apk, with R for the library packages in target/generated-sources/r. The app's own
# resources keep the ids of the hand-written il.co.quavevan.app.R.
set -e
T=target/aapt CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T target/generated-sources/r target/assets
mkdir -p $T target/classes target/generated-sources/r target/assets
RES=() PKGS=com.getcapacitor.android
for a in target/aar/*.aar; do
  d=$T/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d target/classes; done
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  # API 29's framework-res has no android:lStar (API 31).
  [ -f $d/res/values/values.xml ] && sed -i '/<attr name="android:lStar"\/>/d' $d/res/values/values.xml
  aapt2 compile --dir $d/res -o $d.zip
  RES+=(-R $d.zip) PKGS=$PKGS:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt2 compile --dir $CAP/res -o $T/cap.zip
aapt2 compile --dir src/main/res -o $T/app.zip
awk '/class [a-z]+ \{/ { t = $5 } /int [A-Za-z_]+ =/ { n = $4; if (t == "style") gsub("_", ".", n);
  printf "il.co.quavevan.app:%s/%s = 0x%08x\n", t, n, $6 }' src/main/java/il/co/quavevan/app/R.java > $T/ids.txt
cp -r $CAP/assets/. src/main/assets/. target/assets
aapt2 link -o target/app.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $T/ids.txt -A target/assets \
  --java target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages $PKGS \
  "${RES[@]}" -R $T/cap.zip -R $T/app.zip
