#!/usr/bin/env bash
# Stand-in for the TV's home Wi-Fi and the store; run as root.
# Makes the network namespace tvhome joined to this machine by a veth pair (this machine
# 192.168.77.1/24), starts a TV stand-in (stubs/tv.py) inside it at 192.168.77.20 and one at
# 192.168.77.21, and the store stand-in (python3 -m http.server) on 127.0.0.1:8765, which serves the
# package zipped from stubs/package at /dl/tizen. Then it runs the command it is given with the
# store setting (installer.packageUrl, through JAVA_TOOL_OPTIONS) pointed at that store, and removes
# all of it afterwards, also after a failure.
#     stubs/homenet.sh COMMAND [ARG...]
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
ns=tvhome
tvs="192.168.77.20 192.168.77.21"
store=127.0.0.1:8765
work=$(mktemp -d)
pids=()

cleanup() {
    kill "${pids[@]}" 2>/dev/null || true
    wait 2>/dev/null || true
    ip netns del $ns 2>/dev/null || true
    rm -rf "$work"
}
trap cleanup EXIT

ip netns del $ns 2>/dev/null || true
ip netns add $ns
ip link add tvhome0 type veth peer name tv0 netns $ns
ip addr add 192.168.77.1/24 dev tvhome0
ip link set tvhome0 up
ip -n $ns link set lo up
ip -n $ns link set tv0 up
for tv in $tvs; do
    ip -n $ns addr add $tv/24 dev tv0
    ip netns exec $ns python3 "$stubs/tv.py" $tv &
    pids+=($!)
done

mkdir "$work/dl"
(cd "$stubs/package" && python3 -m zipfile -c "$work/dl/tizen" config.xml index.html icon.png)
python3 -m http.server --bind ${store%:*} --directory "$work" ${store#*:} >/dev/null 2>&1 &
pids+=($!)

for address in ${tvs// /:26101 }:26101 $store; do
    for try in $(seq 50); do
        (exec 3<>/dev/tcp/${address%:*}/${address#*:}) 2>/dev/null && continue 2
        sleep 0.1
    done
    echo "homenet.sh: nothing listens at $address" >&2
    exit 1
done

JAVA_TOOL_OPTIONS="${JAVA_TOOL_OPTIONS:-} -Dinstaller.packageUrl=http://$store/dl/tizen" "$@"
