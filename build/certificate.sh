#!/usr/bin/env bash
# The backend stand-in's key pair, and a trust store that holds its certificate.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f server-trust.p12 ] && exit 0
rm -f server-key.p12 server.cer
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext SAN=dns:backend.example,dns:videoapi.example,dns:api.example,dns:videoapp.example,dns:localhost \
  -keystore server-key.p12 -storetype PKCS12 -storepass "$1" -keypass "$1"
keytool -exportcert -alias server -keystore server-key.p12 -storetype PKCS12 -storepass "$1" -file server.cer
keytool -importcert -noprompt -alias server -file server.cer -keystore server-trust.p12 -storetype PKCS12 -storepass "$1"
