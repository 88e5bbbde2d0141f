#!/bin/bash
# Stand-in for SnapDrive for UNIX: installs the stand-in (its command /usr/sbin/snapdrive, its daemon snapdrived, the
# tester's snapdrive-layout, the password files .sdupw and .pwfile, and its state directory).
#
# usage: install.sh <stubs-jar> <dependency-jar-dir>
#   <stubs-jar>           the built stubs jar (holds standin.snapdrive and com.soltevo.common.encryption)
#   <dependency-jar-dir>  a directory of the jars the stubs need at run time (copied into lib/)
#
# Installs into /opt/snapdrive-standin (bin/snapdrive, bin/snapdrive-layout, bin/snapdrived, lib/, .sdupw, .pwfile)
# and links /usr/sbin/snapdrive to bin/snapdrive. The state directory is $SNAPDRIVE_STANDIN_STATE, else
# /var/lib/snapdrive-standin: it is created when missing, with a default configuration when that is missing, and its
# content is never removed. The daemon password is generated once and kept afterwards. Run it again at will.
set -euo pipefail

die() {
    echo "install.sh: $*" >&2
    exit 1
}

[ $# -eq 2 ] || die "usage: install.sh <stubs-jar> <dependency-jar-dir>"
STUBS_JAR=$1
DEPENDENCY_DIR=$2
[ -f "$STUBS_JAR" ] || die "no stubs jar at $STUBS_JAR"
[ -d "$DEPENDENCY_DIR" ] || die "no dependency directory at $DEPENDENCY_DIR"
[ "$(id -u)" -eq 0 ] || die "must run as root (it writes /opt, /usr/sbin and /var/lib)"

SOURCE_DIR=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
INSTALL_DIR=/opt/snapdrive-standin
STATE_DIR=${SNAPDRIVE_STANDIN_STATE:-/var/lib/snapdrive-standin}
COMMAND_LINK=/usr/sbin/snapdrive
JAVA_PATH=$(command -v java) || die "no java on the PATH"
JAVA_PATH=$(readlink -f "$JAVA_PATH")

if [ -e "$COMMAND_LINK" ] && [ ! -L "$COMMAND_LINK" ]; then
    die "$COMMAND_LINK exists and is not a link: not replacing it"
fi

mkdir -p "$INSTALL_DIR/bin"
chmod 755 "$INSTALL_DIR" "$INSTALL_DIR/bin"

# lib/: a fresh copy of the jars, swapped in whole
NEW_LIB=$(mktemp -d "$INSTALL_DIR/lib.new.XXXXXX")
trap 'rm -rf "$NEW_LIB"' EXIT
cp "$STUBS_JAR" "$NEW_LIB/snapfile-stubs.jar"
for jar in "$DEPENDENCY_DIR"/*.jar; do
    [ -e "$jar" ] || continue
    cp "$jar" "$NEW_LIB/"
done
chmod 755 "$NEW_LIB"
chmod 644 "$NEW_LIB"/*.jar
rm -rf "$INSTALL_DIR/lib.old"
if [ -d "$INSTALL_DIR/lib" ]; then
    mv "$INSTALL_DIR/lib" "$INSTALL_DIR/lib.old"
fi
mv "$NEW_LIB" "$INSTALL_DIR/lib"
trap - EXIT
rm -rf "$INSTALL_DIR/lib.old"

# bin/: the wrappers, with this install's paths
for tool in snapdrive snapdrive-layout snapdrived; do
    sed -e "s|@INSTALL_DIR@|$INSTALL_DIR|g" -e "s|@STATE_DIR@|$STATE_DIR|g" -e "s|@JAVA@|$JAVA_PATH|g" \
        "$SOURCE_DIR/$tool" > "$INSTALL_DIR/bin/$tool.new"
    chmod 755 "$INSTALL_DIR/bin/$tool.new"
    mv -f "$INSTALL_DIR/bin/$tool.new" "$INSTALL_DIR/bin/$tool"
done
ln -sfn "$INSTALL_DIR/bin/snapdrive" "$COMMAND_LINK"

# the state directory and its configuration, kept when present
mkdir -p "$STATE_DIR"
chmod 755 "$STATE_DIR"
if [ ! -f "$STATE_DIR/snapdrive-standin.conf" ]; then
    cp "$SOURCE_DIR/snapdrive-standin.conf" "$STATE_DIR/snapdrive-standin.conf"
    chmod 644 "$STATE_DIR/snapdrive-standin.conf"
fi
if [ ! -f "$STATE_DIR/protection-policies" ]; then
    cp "$SOURCE_DIR/protection-policies" "$STATE_DIR/protection-policies"
    chmod 644 "$STATE_DIR/protection-policies"
fi

# .sdupw (daemon password, generated once) and .pwfile
"$JAVA_PATH" -cp "$INSTALL_DIR/lib/snapfile-stubs.jar" standin.snapdrive.InstallTool "$INSTALL_DIR"

echo "SnapDrive stand-in installed in $INSTALL_DIR ($COMMAND_LINK -> $INSTALL_DIR/bin/snapdrive), state in $STATE_DIR"
