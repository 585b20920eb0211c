#!/usr/bin/env bash
# STAND-IN for the model hub that ModelDownloader fetches from: writes a small made-up model file
# (random bytes, not a model) where the 2b-int4 variant is asked for, and serves the folder with
# the JDK's plain file server on this machine. Point ai.sentinel.model.hub.url at it.
# Usage: stubs/model-hub.sh [dir] [port]   (defaults: /tmp/model-hub 8090)
set -euo pipefail
dir="$(realpath -m "${1:-/tmp/model-hub}")"; port="${2:-8090}"
mkdir -p "$dir/google/gemma-2-2b-it/resolve/main"
head -c 1048576 /dev/urandom > "$dir/google/gemma-2-2b-it/resolve/main/model.safetensors"
exec "${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}/bin/jwebserver" -b 127.0.0.1 -p "$port" -d "$dir"
