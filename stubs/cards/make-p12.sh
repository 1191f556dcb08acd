#!/bin/sh
# Makes a sample PKCS#12 from a config: a throwaway CA named by [ca_dn] issues a certificate,
# signed with sha1WithRSA, to [leaf_dn] with the extensions of [leaf_ext].
# Usage: make-p12.sh config.cnf out.p12 password
set -e
t=$(mktemp -d)
openssl req -x509 -new -newkey rsa:2048 -nodes -utf8 -config "$1" -section ca_req -days 7300 \
  -keyout "$t/ca.key" -out "$t/ca.crt"
openssl req -new -newkey rsa:2048 -nodes -utf8 -config "$1" -section leaf_req \
  -keyout "$t/leaf.key" -out "$t/leaf.csr"
openssl x509 -req -sha1 -days 7300 -CA "$t/ca.crt" -CAkey "$t/ca.key" -CAcreateserial \
  -extfile "$1" -extensions leaf_ext -in "$t/leaf.csr" -out "$t/leaf.crt"
openssl pkcs12 -export -name card -passout "pass:$3" -inkey "$t/leaf.key" -in "$t/leaf.crt" -out "$2"
rm -rf "$t"
