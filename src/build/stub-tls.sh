#!/usr/bin/env bash
# Makes the stand-in backend's key and a trust store holding its certificate (once; kept in target/).
set -euo pipefail
dir=${1:?output directory}
[ -f "$dir/truststore.jks" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext SAN=dns:backend.example,dns:api.rewards.example -storetype PKCS12 \
  -keystore "$dir/keystore.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias stub -keystore "$dir/keystore.p12" -storepass changeit -file "$dir/stub.pem"
keytool -importcert -noprompt -alias stub -file "$dir/stub.pem" -storetype JKS -keystore "$dir/truststore.jks" -storepass changeit
