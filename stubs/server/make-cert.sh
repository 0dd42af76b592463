#!/bin/sh
# Stand-in: makes the self-signed certificate that the stand-in server (StandInServer) serves over
# https, for the host names in ./hosts: DIR/standin-key.p12 holds the key, DIR/standin-trust.p12
# the certificate that the test JVM trusts (see pom.xml, surefire argLine).
dir="$1"
[ -f "$dir/standin-trust.p12" ] && exit 0
set -e
mkdir -p "$dir"
sans=$(awk '!/^#/ && NF > 1 { printf "%sdns:%s", sep, $2; sep = "," }' "$(dirname "$0")/hosts")
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
    -ext "SAN=$sans" -storetype PKCS12 -keystore "$dir/standin-key.p12" -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$dir/standin-key.p12" -storepass standin -file "$dir/standin.crt"
keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -storetype PKCS12 \
    -keystore "$dir/standin-trust.p12" -storepass standin
