#!/bin/bash
# Stands in for: the vendor's XMPP service. Starts Debian's prosody (apt-get install prosody) with
# this folder's config as a background daemon of the calling user, data in a temp folder, and
# creates the test users test/secret and peer/secret. Usage: stubs/prosody/start.sh [dir]  (default /tmp/prosody-test)
# Stop: kill "$(cat <dir>/prosody.pid)"
set -e
DIR=${1:-/tmp/prosody-test}
HERE=$(cd "$(dirname "$0")" && pwd)
if [ -f "$DIR/prosody.pid" ] && kill -0 "$(cat "$DIR/prosody.pid")" 2>/dev/null; then
    echo "prosody already running (pid $(cat "$DIR/prosody.pid"))"; exit 0
fi
mkdir -p "$DIR/data" "$DIR/certs"
sed "s#@DIR@#$DIR#g" "$HERE/prosody.cfg.lua" > "$DIR/prosody.cfg.lua"
prosodyctl --config "$DIR/prosody.cfg.lua" register test ya.ru secret
prosodyctl --config "$DIR/prosody.cfg.lua" register peer ya.ru secret
# test and peer have each other in their contact lists (group "Friends"), in prosody's file store
mkdir -p "$DIR/data/ya%2eru/roster"
for u in test:peer peer:test; do
    cat > "$DIR/data/ya%2eru/roster/${u%%:*}.dat" <<ROSTER
return {
	[false] = { ["version"] = 1; };
	["${u#*:}@ya.ru"] = { ["subscription"] = "both"; ["name"] = "${u#*:}"; ["groups"] = { ["Friends"] = true; }; };
};
ROSTER
done
prosody --config "$DIR/prosody.cfg.lua" -D </dev/null >>"$DIR/prosody.out" 2>&1
# wait until c2s listens and the pid file is written
i=0
while [ ! -s "$DIR/prosody.pid" ] || ! (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do
    i=$((i+1)); [ $i -gt 100 ] && { echo "prosody did not start, see $DIR/prosody.log"; exit 1; }
    sleep 0.1
done
echo "prosody running (pid $(cat "$DIR/prosody.pid"))"
