#!/usr/bin/env bash
# Build step run by maven-antrun: makes the support library's AARs usable by javac and
# Robolectric, generates R with Debian's aapt, and makes the test server's TLS certificate.
#   resources  unpack target/aars, put their classes in target/classes, run aapt
#   test       unpack target/test-aars into target/test-classes, make target/tls
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar folder, $2 where classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d" "$2"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
  true
}

case "$1" in
resources)
  unpack $T/aars $T/classes
  res=(-S src/main/res) pkgs=com.briveto.swirl
  for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=":$p"
  done
  gen=$T/generated-sources/r
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
    --extra-packages "$pkgs" -F $T/resources.ap_
  ;;
test)
  unpack $T/test-aars $T/test-classes
  tls=$T/tls
  rm -rf "$tls"; mkdir -p "$tls"
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.test \
    -ext SAN=dns:api.test,dns:cdn-api.test,dns:localhost -storetype PKCS12 \
    -storepass changeit -keypass changeit -keystore $tls/server.p12 2>/dev/null
  keytool -exportcert -alias api -storetype PKCS12 -storepass changeit -keystore $tls/server.p12 \
    -file $tls/api.cer 2>/dev/null
  keytool -importcert -noprompt -alias api -file $tls/api.cer -storetype PKCS12 -storepass changeit \
    -keystore $tls/trust.p12 2>/dev/null
  ;;
esac
