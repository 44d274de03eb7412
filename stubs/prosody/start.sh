#!/bin/bash
# Starts Prosody, the app's XMPP server, with the config beside this script, and returns once
# port 82 answers. Does nothing when the port already answers. Data (accounts, logs) go to
# $FOOCHAT_PROSODY_DATA, by default /tmp/foochat-prosody.
export FOOCHAT_PROSODY_DIR="$(cd "$(dirname "$0")" && pwd)"
export FOOCHAT_PROSODY_DATA="${FOOCHAT_PROSODY_DATA:-/tmp/foochat-prosody}"
up() { (exec 3<>/dev/tcp/localhost/82) 2>/dev/null; }
up && exit 0
mkdir -p "$FOOCHAT_PROSODY_DATA"
prosody --config "$FOOCHAT_PROSODY_DIR/prosody.cfg.lua" -D || exit 1
for i in $(seq 100); do up && exit 0; sleep 0.1; done
echo "Prosody did not answer on port 82; see $FOOCHAT_PROSODY_DATA/prosody.log" >&2
exit 1
