#!/usr/bin/env bash
# Run by Maven in generate-sources: android-prep.sh <build dir>
#  1. fetches every artifact of tools/deps.txt (g:a:v:type:scope, c = main, t = test) on its own,
#     through a generated throwaway pom, since Maven can't follow the AndroidX POMs;
#  2. merges their classes (an AAR's classes.jar and libs) into target/classes or target/test-classes;
#  3. runs Debian's aapt over src/main/res and the AARs' res: R for the app and, through
#     --extra-packages, for each library package, and the resource apk that Robolectric loads.
set -euo pipefail
T=$1 D=$1/deps
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
if [ ! -f $D/.done ] || [ tools/deps.txt -nt $D/.done ]; then
  rm -rf $D; mkdir -p $D/lib
  { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    while IFS=: read g a v t s; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < tools/deps.txt
    echo '</dependencies></project>'; } > $D/pom.xml
  mvn -B -q -f $D/pom.xml dependency:copy-dependencies -DoutputDirectory=$D/lib -Dmdep.prependGroupId=true
  rm -rf $T/classes $T/test-classes
  touch $D/.done
fi
PKGS=() RES=(-S src/main/res)
while IFS=: read g a v t s; do
  f=$D/lib/$g.$a-$v.$t out=$T/classes; [ $s = t ] && out=$T/test-classes
  mkdir -p $out
  if [ $t = aar ]; then
    x=${f%.aar}
    if [ ! -d $x ]; then
      mkdir -p $x; unzip -qq -o $f classes.jar 'libs/*.jar' AndroidManifest.xml R.txt 'res/*' -d $x 2>/dev/null || [ $? -eq 11 ]
      # Debian's aapt (v1, API 29) rejects <id name="x"/> and android:lStar
      [ -d $x/res ] && find $x/res -name '*.xml' -exec sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's# android:lStar="[^"]*"##g' {} +
      for j in $x/classes.jar $x/libs/*.jar; do [ -f $j ] && unzip -qq -o $j -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' -d $out >/dev/null 2>&1 || true; done
    fi
    if [ -s $x/R.txt ]; then PKGS+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $x/AndroidManifest.xml | head -1)); [ -d $x/res ] && RES+=(-S $x/res); fi
  elif [ ! -f $f.done ]; then unzip -qq -o $f -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 'module-info.class' -d $out >/dev/null 2>&1 || true; touch $f.done; fi
done < tools/deps.txt
G=$T/generated-sources/r; rm -rf $G; mkdir -p $G
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${RES[@]}" -I $FW \
  -F $T/resources.ap_ -J $G --extra-packages $(IFS=:; echo "${PKGS[*]}")
