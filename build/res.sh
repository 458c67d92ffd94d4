#!/bin/bash
# Trae los AAR de AndroidX/Compose sin sus dependencias (sus POM no se resuelven en Maven), pone sus
# clases en target/classes y da sus recursos a aapt, que genera los R.java y target/app.ap_.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target c=1.7.0 l=2.8.3
if [ ! -d "$T/aar" ]; then
  mkdir -p "$T"
  { echo "<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<outputDirectory>$T/aar</outputDirectory><artifactItems>"
    for a in activity:activity{,-compose}:1.9.3 arch.core:core-runtime:2.2.0 compose.animation:animation{,-core}-android:$c \
      compose.foundation:foundation{,-layout}-android:$c compose.material:material-ripple-android:$c \
      compose.runtime:runtime{,-saveable}-android:$c compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:$c \
      compose.material3:material3-android:1.3.1 core:core:1.13.1 customview:customview-poolingcontainer:1.0.0 emoji2:emoji2:1.3.0 \
      lifecycle:lifecycle-{runtime,runtime-compose,viewmodel}-android:$l lifecycle:lifecycle-viewmodel-savedstate:$l \
      savedstate:savedstate:1.2.1 test:monitor:1.8.0; do
      IFS=: read -r g n v <<<"$a"
      echo "<artifactItem><groupId>androidx.$g</groupId><artifactId>$n</artifactId><version>$v</version><type>aar</type></artifactItem>"
    done
    echo "</artifactItems></configuration></plugin></plugins></build></project>"; } > "$T/aar.xml"
  mvn -q -B -f "$T/aar.xml" dependency:copy
fi
rm -rf "$T/aar-x" "$T/gen"; mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
S=(); P=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt1 no entiende <id name="x"/> ni el atributo android:lStar (API 31)
  find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g; /android:lStar/d' {} +
  S+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$T/app.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velvavex.instaladorvega\n' \
  "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
# Para las pruebas: certificado y hosts del servidor de descargas falso
[ -f "$T/tls.p12" ] || keytool -genkeypair -keystore "$T/tls.p12" -storepass vegalan -keyalg EC \
  -dname CN=descargas.example -ext san=dns:descargas.example
echo '127.0.0.1 localhost descargas.example' > "$T/hosts"
