#!/usr/bin/env bash
# Runs COMMAND... from the project root while the SNS/SQS stand-in (sns-sqs.mjs) listens on 127.0.0.1:4566.
set -u
stubs=$(cd "$(dirname "$0")" && pwd)
[ -d "$stubs/node_modules" ] || (cd "$stubs" && npm ci --no-audit --no-fund) || exit 1
node "$stubs/sns-sqs.mjs" &
pid=$!
trap 'kill $pid 2>/dev/null' EXIT
until curl -sf http://127.0.0.1:4566/health >/dev/null; do
    kill -0 $pid 2>/dev/null || { echo "the SNS/SQS stand-in did not start" >&2; exit 1; }
    sleep 0.2
done
cd "$stubs/.."
"$@"
