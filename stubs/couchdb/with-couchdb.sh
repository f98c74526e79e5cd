#!/bin/bash
# Installs the CouchDB stand-in, starts it at 127.0.0.1 (this node) and 127.0.0.2 (its root
# server), runs the command given, and stops both by their process ids after.
dir=$(dirname "$0")
npm ci --prefix "$dir" --no-audit --no-fund >/dev/null || exit 1
node "$dir/server.js" 127.0.0.1 & pids=$!
node "$dir/server.js" 127.0.0.2 & pids="$pids $!"
trap 'kill $pids' EXIT
for host in 127.0.0.1 127.0.0.2; do
    for i in $(seq 100); do
        (echo > /dev/tcp/$host/5984) 2>/dev/null && break
        sleep 0.2
    done
done
"$@"
