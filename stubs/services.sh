#!/bin/bash
# Starts the services the app talks to: the backend replacement (stubs/backend.py, :80 and :443) and the chat
# server (Debian's prosody with stubs/prosody.cfg.lua, public.chat.example on :5222), all on 127.0.0.1.
# Usage: stubs/services.sh run CMD...   start both, run CMD, stop both (also on failure or interrupt), exit with CMD's status
#        stubs/services.sh start|stop   for a person trying the app
# Generated things (certificate, trust store, prosody data, uploads, SMS outbox, logs) go to target/services/.
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
DIR=$ROOT/target/services
CFG=$DIR/prosody.cfg.lua

install_missing() {
    local pkgs=()
    command -v prosody >/dev/null || pkgs+=(prosody)
    command -v openssl >/dev/null || pkgs+=(openssl)
    command -v python3 >/dev/null || pkgs+=(python3)
    [ ${#pkgs[@]} -eq 0 ] && return
    echo "services: installing ${pkgs[*]}" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${pkgs[@]}" >/dev/null
    # Debian may start its own prosody on 5222 after the install; ours runs from its own config.
    if [[ " ${pkgs[*]} " == *" prosody "* ]] && command -v systemctl >/dev/null; then
        systemctl disable --now prosody >/dev/null 2>&1 || true
    fi
}

make_certs() {
    mkdir -p "$DIR"
    [ -f "$DIR/truststore.jks" ] && [ "$DIR/truststore.jks" -nt "$ROOT/stubs/hosts" ] && return
    local san
    san=$(awk '!/^#/ && NF >= 2 {printf "%sDNS:%s", (n++ ? "," : ""), $2}' "$ROOT/stubs/hosts")
    openssl req -x509 -newkey rsa:2048 -sha256 -nodes -days 3650 -subj "/CN=public.chat.example" \
        -addext "subjectAltName=$san" -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
    rm -f "$DIR/truststore.jks"
    keytool -importcert -noprompt -alias services -file "$DIR/cert.pem" -keystore "$DIR/truststore.jks" \
        -storetype JKS -storepass changeit >/dev/null 2>&1
}

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

stop() {
    local f pid
    for f in "$DIR/backend.pid" "$DIR/prosody.pid"; do
        [ -f "$f" ] || continue
        pid=$(cat "$f")
        # only the process this script started (a stale pid file may name a reused pid)
        if tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q "$DIR" && kill "$pid" 2>/dev/null; then
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$f"
    done
}

start() {
    install_missing
    make_certs
    stop
    local port
    for port in 80 443 5222; do
        if answers $port; then echo "services: port $port is already taken by another program" >&2; return 1; fi
    done
    rm -rf "$DIR/prosody" "$DIR/uploads" "$DIR/sms_outbox.txt" "$DIR/cleartext.txt"
    mkdir -p "$DIR/prosody" "$DIR/uploads"
    touch "$DIR/sms_outbox.txt"
    sed "s#@DIR@#$DIR#g" "$ROOT/stubs/prosody.cfg.lua" > "$CFG"
    prosody --config "$CFG" -D
    PROSODY_CFG=$CFG setsid python3 "$ROOT/stubs/backend.py" "$DIR" >"$DIR/backend.log" 2>&1 < /dev/null &
    echo $! > "$DIR/backend.pid"
    for port in 80 443 5222; do
        for _ in $(seq 300); do answers $port && break; sleep 0.1; done
        if ! answers $port; then
            echo "services: nothing answers on port $port; see $DIR/backend.log and $DIR/prosody.log" >&2
            tail -n 20 "$DIR/backend.log" "$DIR/prosody.log" >&2 || true
            return 1
        fi
    done
    echo "services: backend on 127.0.0.1:80/:443, chat on :5222; SMS codes in $DIR/sms_outbox.txt" >&2
}

case "$1" in
    run)
        shift
        trap stop EXIT
        trap 'exit 130' INT
        trap 'exit 143' TERM
        start
        status=0
        "$@" || status=$?
        exit $status ;;
    start) trap stop EXIT; start; trap - EXIT ;;
    stop) stop ;;
    *) echo "usage: $0 run CMD... | start | stop" >&2; exit 2 ;;
esac
