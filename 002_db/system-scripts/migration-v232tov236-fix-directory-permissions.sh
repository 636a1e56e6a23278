#!/bin/sh
# Stand-in for the PBX host's system script of the same name, which the version 236 converter runs
# through sudo before it writes the new certificate folders: it makes those folders and hands them
# to the user who called sudo.
set -e
mkdir -p /var/starface/security/trust/customer /var/starface/security/trust/siptrunk \
    /var/starface/security/keystore/certificates
chown -R "${SUDO_USER:-root}" /var/starface/security
