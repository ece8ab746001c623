#!/bin/bash
# Starts the app from its launcher in its host, Robolectric: ./start.sh [image ...]
set -e
cd "$(dirname "$0")"
images=(); for f in "$@"; do images+=("$(realpath "$f")"); done
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch.images="$(IFS=,; echo "${images[*]}")"
