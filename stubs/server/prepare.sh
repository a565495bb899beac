#!/usr/bin/env bash
# Makes the stand-in server's build-time material in <outdir>: the TLS key store (tls.p12) and the
# trust store holding its certificate (trust.p12), the app's release signing key (release.p12) and
# certificate (release.der), and the newer APKs that the update stand-in serves, signed with that
# key (teltetor-0.3.2.apk, teltetor-0.3.3.apk). Idempotent: anything already present is kept, and
# each file is made under a temporary name first so an interrupted run leaves nothing half-made.
set -euo pipefail
out=${1:?usage: prepare.sh <outdir>}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
cd "$out"
pass=changeit
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

if [ ! -f tls.p12 ]; then
  keytool -genkeypair -keystore "$tmp/tls.p12" -storetype PKCS12 -storepass $pass -keypass $pass \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service.example, O=Teltetor stand-in" \
    -ext "SAN=dns:service.example,dns:portal.example,dns:api.ipify.org,dns:www.google.com,ip:127.0.0.1"
  mv "$tmp/tls.p12" tls.p12
  rm -f trust.p12  # a new certificate needs a new trust store
fi
if [ ! -f trust.p12 ]; then
  keytool -exportcert -keystore tls.p12 -storepass $pass -alias standin -file "$tmp/tls.crt"
  keytool -importcert -noprompt -keystore "$tmp/trust.p12" -storetype PKCS12 -storepass $pass \
    -alias standin -file "$tmp/tls.crt"
  mv "$tmp/trust.p12" trust.p12
fi
if [ ! -f release.p12 ]; then
  keytool -genkeypair -keystore "$tmp/release.p12" -storetype PKCS12 -storepass $pass -keypass $pass \
    -alias release -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Teltetor Release, O=Teltetor stand-in"
  mv "$tmp/release.p12" release.p12
  rm -f release.der teltetor-*.apk  # all depend on the release key
fi
if [ ! -f release.der ]; then
  keytool -exportcert -keystore release.p12 -storepass $pass -alias release -file "$tmp/release.der"
  mv "$tmp/release.der" release.der
fi
# The release that stable.json names, and a later one that tests publish over it.
for release in 0.3.2:14 0.3.3:15; do
  name=${release%:*} code=${release#*:}
  if [ ! -f teltetor-$name.apk ]; then
    aapt package -f -M "$here/update/AndroidManifest.xml" --version-code $code --version-name $name --replace-version \
      -I /usr/share/android-framework-res/framework-res.apk -F "$tmp/unsigned.apk"
    apksigner sign --ks release.p12 --ks-pass pass:$pass --ks-key-alias release \
      --v1-signing-enabled true --v2-signing-enabled true --v4-signing-enabled false --out "$tmp/signed.apk" "$tmp/unsigned.apk"
    mv "$tmp/signed.apk" teltetor-$name.apk
  fi
done
